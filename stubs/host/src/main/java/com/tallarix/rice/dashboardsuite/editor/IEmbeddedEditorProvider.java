/* Stand-in for the maker's dashboard suite: an object whose editor can be embedded in a page. */
package com.tallarix.rice.dashboardsuite.editor;

public interface IEmbeddedEditorProvider {
}
