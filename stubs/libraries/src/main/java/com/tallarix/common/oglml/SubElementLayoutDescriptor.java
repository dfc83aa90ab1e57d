/* Stand-in for the maker's OGLML page library: the part of a layout under the element whose id is the target id. */
package com.tallarix.common.oglml;

import org.w3c.dom.Element;
import org.w3c.dom.NodeList;

public class SubElementLayoutDescriptor implements IXMLLayoutDescriptor {
	private final String targetId;
	private final IXMLLayoutDescriptor parent;

	public SubElementLayoutDescriptor(String targetId, IXMLLayoutDescriptor parent) {
		this.targetId = targetId;
		this.parent = parent;
	}

	public Element getLayoutElement() {
		Element root = parent.getLayoutElement();
		if (root == null || targetId.equals(root.getAttribute("id")))
			return root;
		NodeList all = root.getElementsByTagName("*");
		for (int i = 0; i < all.getLength(); i++) {
			Element e = (Element) all.item(i);
			if (targetId.equals(e.getAttribute("id")))
				return e;
		}
		return null;
	}
}
