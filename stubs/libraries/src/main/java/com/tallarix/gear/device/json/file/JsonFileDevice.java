/* Stand-in for the maker's JSON device library: a card saved in, and read from, an .ogjson file (the .ogd content as JSON, through Gson). */
package com.tallarix.gear.device.json.file;

import com.google.gson.GsonBuilder;
import com.google.gson.JsonArray;
import com.google.gson.JsonElement;
import com.google.gson.JsonObject;
import com.google.gson.JsonParseException;
import com.google.gson.JsonParser;
import com.tallarix.gear.datasafe.DeviceSaver;
import com.tallarix.gear.datasafe.FileCollectionGearFrame;
import com.tallarix.gear.datasafe.XMLDevice;
import com.tallarix.gear.device.Device;
import com.tallarix.gear.device.GearFrame;

import java.io.File;
import java.io.IOException;
import java.io.Reader;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.util.Map;

import org.w3c.dom.Document;
import org.w3c.dom.Element;
import org.w3c.dom.NamedNodeMap;
import org.w3c.dom.Node;

/**
 * The card element as a JSON object: its attributes as string members, and its children grouped by tag
 * ("param", "cache") into arrays of objects holding the child's attributes and its text as "value".
 */
public class JsonFileDevice extends XMLDevice {
	protected JsonFileDevice(GearFrame frame, Element card, File file) {
		super(frame, card, file, null);
	}

	public static boolean saveToJson(Device device, File file, boolean includeCache) throws IOException {
		Document doc = DeviceSaver.newDocument();
		Element card = DeviceSaver.dumpDevice(doc, doc.createElement("card"), device, null, includeCache);
		JsonObject json = new JsonObject();
		attributesTo(card, json);
		for (Node n = card.getFirstChild(); n != null; n = n.getNextSibling()) {
			if (n instanceof Element) {
				JsonObject child = new JsonObject();
				attributesTo((Element) n, child);
				child.addProperty("value", n.getTextContent());
				if (!json.has(n.getNodeName())) {
					json.add(n.getNodeName(), new JsonArray());
				}
				json.getAsJsonArray(n.getNodeName()).add(child);
			}
		}
		Files.writeString(file.toPath(), new GsonBuilder().setPrettyPrinting().create().toJson(json), StandardCharsets.UTF_8);
		return true;
	}

	/** Reads an .ogjson file into a card of its own frame (named as the frame it was saved from). */
	public static JsonFileDevice createDeviceWithFrame(File file) throws IOException {
		return load(file, null);
	}

	/** Reads an .ogjson file into a card of the given frame (its own frame when null). */
	public static JsonFileDevice load(File file, FileCollectionGearFrame frame) throws IOException {
		Element card;
		try (Reader in = Files.newBufferedReader(file.toPath(), StandardCharsets.UTF_8)) {
			card = toElement(JsonParser.parseReader(in).getAsJsonObject());
		} catch (JsonParseException | IllegalStateException | ClassCastException e) {
			throw new IOException(file.getName() + " is not a JSON card file: " + e.getMessage(), e);
		}
		if (!card.hasAttribute("slot") || !card.hasAttribute("type")) {
			throw new IOException(file.getName() + " does not hold a card");
		}
		if (frame == null) {
			frame = new FileCollectionGearFrame("file:" + file.getAbsolutePath(), card.getAttribute("frame"));
		}
		JsonFileDevice device = new JsonFileDevice(frame, card, file);
		frame.add(device);
		return device;
	}

	@Override
	protected void write() throws IOException {
		saveToJson(this, file, hasCache());
	}

	private static void attributesTo(Element e, JsonObject json) {
		NamedNodeMap attributes = e.getAttributes();
		for (int i = 0; i < attributes.getLength(); i++) {
			json.addProperty(attributes.item(i).getNodeName(), attributes.item(i).getNodeValue());
		}
	}

	private static Element toElement(JsonObject json) {
		Document doc = DeviceSaver.newDocument();
		Element card = doc.createElement("card");
		for (Map.Entry<String, JsonElement> m : json.entrySet()) {
			if (m.getValue().isJsonArray()) {
				for (JsonElement c : m.getValue().getAsJsonArray()) {
					Element child = doc.createElement(m.getKey());
					for (Map.Entry<String, JsonElement> a : c.getAsJsonObject().entrySet()) {
						if ("value".equals(a.getKey())) {
							child.setTextContent(a.getValue().getAsString());
						} else {
							child.setAttribute(a.getKey(), a.getValue().getAsString());
						}
					}
					card.appendChild(child);
				}
			} else {
				card.setAttribute(m.getKey(), m.getValue().getAsString());
			}
		}
		return card;
	}
}
