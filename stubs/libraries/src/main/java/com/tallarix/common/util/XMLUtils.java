/* Stand-in for the maker's utility library: XML parser factories with external entities turned off. */
package com.tallarix.common.util;

import javax.xml.XMLConstants;
import javax.xml.parsers.DocumentBuilderFactory;
import javax.xml.parsers.ParserConfigurationException;

public class XMLUtils {
	public static DocumentBuilderFactory getSecuredDocumentBuilderFactoryImpl() {
		DocumentBuilderFactory f = DocumentBuilderFactory.newInstance();
		try {
			f.setFeature("http://apache.org/xml/features/disallow-doctype-decl", true);
			f.setFeature(XMLConstants.FEATURE_SECURE_PROCESSING, true);
		} catch (ParserConfigurationException e) {
			throw new IllegalStateException(e);
		}
		f.setXIncludeAware(false);
		f.setExpandEntityReferences(false);
		return f;
	}
}
