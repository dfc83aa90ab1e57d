/* Stand-in for the maker's OGLML page library: a layout read from an XML element or stream. */
package com.tallarix.common.oglml;

import com.tallarix.common.util.XMLUtils;

import java.io.IOException;
import java.io.InputStream;

import javax.xml.parsers.ParserConfigurationException;

import org.w3c.dom.Element;
import org.xml.sax.SAXException;

public class XMLLayoutDescriptor implements IXMLLayoutDescriptor {
	private final Element element;

	public XMLLayoutDescriptor(Element element) {
		this.element = element;
	}

	public XMLLayoutDescriptor(InputStream in) throws ParserConfigurationException, SAXException, IOException {
		try (in) {
			element = XMLUtils.getSecuredDocumentBuilderFactoryImpl().newDocumentBuilder().parse(in).getDocumentElement();
		}
	}

	public Element getLayoutElement() {
		return element;
	}
}
