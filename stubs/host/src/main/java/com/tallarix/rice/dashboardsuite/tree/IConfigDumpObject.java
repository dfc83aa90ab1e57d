/* Stand-in for the maker's dashboard suite: a tree node that writes its configuration into an XML element. */
package com.tallarix.rice.dashboardsuite.tree;

import java.util.Collection;

import org.w3c.dom.Document;
import org.w3c.dom.Element;

public interface IConfigDumpObject {
	Element dumpToElement(Document document, Collection<Object> dumpData);

	boolean isXmlDumpEnabled();
}
