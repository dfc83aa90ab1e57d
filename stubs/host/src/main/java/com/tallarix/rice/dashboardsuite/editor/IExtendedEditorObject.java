/* Stand-in for the maker's dashboard suite: a tree node with several kinds of editor ("default", "wizard"). */
package com.tallarix.rice.dashboardsuite.editor;

import org.eclipse.ui.IEditorInput;

public interface IExtendedEditorObject {
	String getEditorID(String type);

	IEditorInput getEditorInput(String type);

	boolean isEditorEnabled(String type);

	default String getOGLMLUrl() {
		return null;
	}
}
