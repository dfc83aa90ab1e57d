/* Stand-in for the maker's OGLML page library: a page layout given as an XML element tree. */
package com.tallarix.common.oglml;

import org.w3c.dom.Element;

public interface IXMLLayoutDescriptor extends ILayoutDescriptor {
	Element getLayoutElement();
}
