/* Stand-in for the maker's dashboard suite: a tree node that takes its settings and children from an index XML element. */
package com.tallarix.rice.dashboardsuite.tree.xmlbased;

import com.tallarix.rice.dashboardsuite.tree.TreeObject;

import org.w3c.dom.Element;

public interface IAcceptsXMLChildren {
	boolean initFromXML(Element element);

	TreeObject addOrGetChild(Element childNode);
}
