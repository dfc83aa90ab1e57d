/* Stand-in for the maker's style library: a named, reusable page element read from a *.widgetdescriptor file. */
package com.tallarix.gear.style.elementfactories;

import com.tallarix.common.util.XMLUtils;

import java.io.File;
import java.io.IOException;
import java.io.InputStream;
import java.net.URL;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import org.w3c.dom.Element;
import org.w3c.dom.NodeList;

/**
 * File format: <widgets><widget id="clock" name="Clock"> page elements </widget>...</widgets>. A page element
 * <widget id="clock"/> is built from the children of the registered descriptor.
 */
public class WidgetDescriptor {
	private final Element element;
	private final Map<String, Object> properties = new HashMap<>();

	public WidgetDescriptor(Element element) {
		this.element = element;
	}

	public static Iterable<WidgetDescriptor> getDescriptors(File file) throws IOException {
		return getDescriptors(file.toURI().toURL());
	}

	public static Iterable<WidgetDescriptor> getDescriptors(URL url) throws IOException {
		List<WidgetDescriptor> list = new ArrayList<>();
		try (InputStream in = url.openStream()) {
			NodeList widgets = XMLUtils.getSecuredDocumentBuilderFactoryImpl().newDocumentBuilder().parse(in).getDocumentElement().getElementsByTagName("widget");
			for (int i = 0; i < widgets.getLength(); i++)
				list.add(new WidgetDescriptor((Element) widgets.item(i)));
		} catch (IOException e) {
			throw e;
		} catch (Exception e) {
			throw new IOException("Bad widget descriptor " + url + ": " + e.getMessage(), e);
		}
		return list;
	}

	public String getId() {
		return element.getAttribute("id");
	}

	public String getName() {
		return element.getAttribute("name");
	}

	public Element getElement() {
		return element;
	}

	public Object getProperty(String key) {
		return properties.get(key);
	}

	public void putProperty(String key, Object value) {
		properties.put(key, value);
	}

	@Override
	public String toString() {
		return getId() + (getName().isEmpty() ? "" : " (" + getName() + ")");
	}
}
