/* Stand-in for the maker's dashboard suite: a tree node that opens an editor. */
package com.tallarix.rice.dashboardsuite.editor;

import org.eclipse.ui.IEditorInput;

public interface IEditableObject {
	String getEditorID();

	IEditorInput getEditorInput();

	boolean isEditorEnabled();
}
