/* Stand-in for the maker's dashboard suite: an embeddable editor made of Swing components. */
package com.tallarix.rice.dashboardsuite.editor;

import java.awt.Component;

import org.w3c.dom.Element;

public interface IEmbeddedEditorProviderSwing extends IEmbeddedEditorProvider {
	Component[] createContents(Element memento);
}
