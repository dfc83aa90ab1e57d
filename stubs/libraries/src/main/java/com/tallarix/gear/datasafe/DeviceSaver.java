/* Stand-in for the maker's data-safe library: writes cards and frames as XML (.ogd, .frame, the data in .tvc) and reads such files. */
package com.tallarix.gear.datasafe;

import com.tallarix.common.util.XMLUtils;
import com.tallarix.gear.device.Device;
import com.tallarix.gear.device.GearFrame;
import com.tallarix.gear.param.Param;
import com.tallarix.gear.param.ParamString;

import java.io.File;
import java.io.IOException;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Base64;
import java.util.Collection;
import java.util.Date;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

import javax.xml.parsers.ParserConfigurationException;
import javax.xml.transform.OutputKeys;
import javax.xml.transform.Transformer;
import javax.xml.transform.TransformerException;
import javax.xml.transform.TransformerFactory;
import javax.xml.transform.dom.DOMSource;
import javax.xml.transform.stream.StreamResult;

import org.w3c.dom.Document;
import org.w3c.dom.Element;
import org.w3c.dom.Node;
import org.xml.sax.SAXException;

/**
 * A card: {@code <card sourceid sourceframe frame slot name type compatible [datasafename] [baseurl] savedate>}
 * with {@code <param oid name type readonly max>value</param>} children and, when the cache is included,
 * {@code <cache url>base64</cache>} (the card's layout). A frame: {@code <frame sourceid name savedate>} with its cards.
 */
public class DeviceSaver {
	public static boolean dumpDevice(String path, Device device, boolean includeCache) throws IOException {
		Document doc = newDocument();
		doc.appendChild(dumpDevice(doc, doc.createElement("card"), device, null, includeCache));
		write(doc, new File(path));
		return true;
	}

	public static Element dumpDevice(Document doc, Element target, Device device, Collection<Object> dumpData, boolean includeCache) {
		String sourceId = device instanceof XMLDevice ? ((XMLDevice) device).getSourceID() : null;
		String sourceFrame = device instanceof XMLDevice ? ((XMLDevice) device).sourceFrame : null;
		set(target, "sourceid", sourceId != null ? sourceId : device.getPrimaryIdentifier());
		set(target, "sourceframe", sourceFrame != null || device.getFrame() == null ? sourceFrame : sourceId(device.getFrame()));
		set(target, "frame", device.getOwnerName());
		target.setAttribute("slot", Integer.toString(device.getSlot()));
		set(target, "name", device.getDeviceName());
		set(target, "type", device.getRealDeviceName());
		set(target, "compatible", device.getCompatibleVersion());
		set(target, "datasafename", device.getDataSafeName());
		set(target, "baseurl", device.getBaseURL());
		target.setAttribute("savedate", now());
		for (Param<?> p : device.getParams()) {
			Element e = doc.createElement("param");
			e.setAttribute("oid", p.getOid().toString());
			e.setAttribute("name", p.getName());
			e.setAttribute("type", Integer.toString(p.getType()));
			e.setAttribute("readonly", Boolean.toString(p.isReadOnly()));
			e.setAttribute("max", Integer.toString(p instanceof ParamString ? ((ParamString) p).getMaxLength() : 0));
			e.setTextContent(p.getValueAsString());
			target.appendChild(e);
		}
		if (includeCache) {
			for (Map.Entry<String, byte[]> c : cacheOf(device).entrySet()) {
				Element e = doc.createElement("cache");
				e.setAttribute("url", c.getKey());
				e.setTextContent(Base64.getEncoder().encodeToString(c.getValue()));
				target.appendChild(e);
			}
		}
		return target;
	}

	public static Element dumpFrame(Document doc, GearFrame frame, Collection<Object> dumpData, boolean includeCache) {
		Element e = doc.createElement("frame");
		set(e, "sourceid", sourceId(frame));
		set(e, "name", frame.getName());
		e.setAttribute("savedate", now());
		for (Device d : frame.getDevices()) {
			e.appendChild(dumpDevice(doc, doc.createElement("card"), d, dumpData, includeCache));
		}
		return e;
	}

	/** The card's resources kept for working offline: a file card's own, else the card's layout when it has one. */
	private static Map<String, byte[]> cacheOf(Device device) {
		if (device instanceof XMLDevice) {
			return ((XMLDevice) device).cached;
		}
		Map<String, byte[]> cache = new LinkedHashMap<>();
		String base = device.getBaseURL();
		if (base != null) {
			String url = base + "layout.xml";
			try {
				cache.put(url, device.getCache().getCacheableInfo(url).attemptConnection(true).getInputStream().readAllBytes());
			} catch (IOException e) {
				// the card has no layout
			}
		}
		return cache;
	}

	static String sourceId(GearFrame frame) {
		String id = frame instanceof FileGearFrame ? ((FileGearFrame) frame).getSourceID() : null;
		return id != null ? id : frame.getPrimaryIdentifier();
	}

	private static void set(Element e, String name, String value) {
		if (value != null) {
			e.setAttribute(name, value);
		}
	}

	static String attr(Element e, String name) {
		return e.hasAttribute(name) ? e.getAttribute(name) : null;
	}

	private static String now() {
		return new SimpleDateFormat("yyyy-MM-dd HH:mm:ss Z").format(new Date());
	}

	public static Document newDocument() {
		try {
			return XMLUtils.getSecuredDocumentBuilderFactoryImpl().newDocumentBuilder().newDocument();
		} catch (ParserConfigurationException e) {
			throw new IllegalStateException(e);
		}
	}

	/** The root element of an XML file; IOException when it is not XML or its root is not rootTag (any root when null). */
	static Element read(File file, String rootTag) throws IOException {
		Element root;
		try {
			root = XMLUtils.getSecuredDocumentBuilderFactoryImpl().newDocumentBuilder().parse(file).getDocumentElement();
		} catch (SAXException | ParserConfigurationException e) {
			throw new IOException(file.getName() + " is not a saved configuration: " + e.getMessage(), e);
		}
		if (rootTag != null && !rootTag.equals(root.getTagName())) {
			throw new IOException(file.getName() + " does not hold a " + rootTag);
		}
		return root;
	}

	static void write(Document doc, File file) throws IOException {
		try {
			Transformer t = TransformerFactory.newInstance().newTransformer();
			t.setOutputProperty(OutputKeys.INDENT, "yes");
			t.transform(new DOMSource(doc), new StreamResult(file));
		} catch (TransformerException e) {
			throw new IOException("Cannot write " + file, e);
		}
	}

	static List<Element> children(Element parent, String tag) {
		List<Element> list = new ArrayList<>();
		for (Node n = parent.getFirstChild(); n != null; n = n.getNextSibling()) {
			if (n instanceof Element && tag.equals(((Element) n).getTagName())) {
				list.add((Element) n);
			}
		}
		return list;
	}

	static Element child(Element parent, String tag) {
		List<Element> list = children(parent, tag);
		return list.isEmpty() ? null : list.get(0);
	}
}
