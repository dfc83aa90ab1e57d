/* Stand-in for the maker's dashboard suite: an embeddable editor made of SWT controls. */
package com.tallarix.rice.dashboardsuite.editor;

import org.eclipse.swt.widgets.Composite;
import org.eclipse.ui.PartInitException;
import org.w3c.dom.Element;

public interface IEmbeddedEditorProviderSWT extends IEmbeddedEditorProvider {
	void createContents(Composite parent, Element memento) throws PartInitException;
}
