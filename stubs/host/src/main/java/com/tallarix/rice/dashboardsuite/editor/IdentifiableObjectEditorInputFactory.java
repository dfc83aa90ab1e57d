/* Stand-in for the maker's dashboard suite: element factory that restores IdentifiableObjectEditorInputs after a restart. */
package com.tallarix.rice.dashboardsuite.editor;

import org.eclipse.core.runtime.IAdaptable;
import org.eclipse.ui.IElementFactory;
import org.eclipse.ui.IMemento;

public class IdentifiableObjectEditorInputFactory implements IElementFactory {
	public IAdaptable createElement(IMemento memento) {
		return memento.getString("id") != null ? IdentifiableObjectEditorInput.restore(memento) : null;
	}
}
