/* Stand-in for the maker's data-safe library: the frames and cards a tree-view file (.tvc) holds, found by the ids of the frames and cards they were saved from. */
package com.tallarix.gear.datasafe;

import com.tallarix.gear.device.Device;
import com.tallarix.gear.device.GearFrame;

import java.io.File;
import java.io.IOException;
import java.util.ArrayList;
import java.util.Iterator;
import java.util.LinkedHashMap;
import java.util.LinkedHashSet;
import java.util.List;
import java.util.Map;

import org.w3c.dom.Element;

/**
 * Reads the references under the root and its folders: {@code <frame sourceid>} holding the frame element
 * DeviceSaver.dumpFrame wrote, {@code <card sourceid sourceframe>} holding a card element (only the first
 * reference to an object holds its data). Frames and cards made here are identified as "view:" + their source
 * id, and lookups ignore that prefix, so saving a loaded view again keeps the same ids.
 */
public class MultiFrame {
	private static final String PREFIX = "view:";
	private final ISaveableDevice owner;
	private final String unique;
	private Element element;
	private final Map<String, FileGearFrame> frames = new LinkedHashMap<>();
	private final Map<String, Device> devices = new LinkedHashMap<>();

	public MultiFrame(File file) throws IOException {
		this(null, file.getAbsolutePath(), DeviceSaver.read(file, null));
	}

	/** owner: what saves the view and becomes dirty when a card in it changes (may be null). */
	public MultiFrame(ISaveableDevice owner, String uniqueId, Element root) {
		this.owner = owner;
		this.unique = uniqueId;
		this.element = root;
		List<Element> frameRefs = new ArrayList<>();
		List<Element> cardRefs = new ArrayList<>();
		collect(root, frameRefs, cardRefs);
		for (Element ref : frameRefs) {
			Element data = DeviceSaver.child(ref, "frame");
			FileGearFrame frame = frame(withoutPrefix(ref.getAttribute("sourceid")), data == null ? null : data.getAttribute("name"));
			if (data != null && frame.getSourceID() == null) {
				frame.addCards(data);
				frames.putIfAbsent(withoutPrefix(data.getAttribute("sourceid")), frame);
				for (Device d : frame.getDevices()) {
					devices.putIfAbsent(withoutPrefix(((XMLDevice) d).getSourceID()), d);
				}
			}
		}
		for (Element ref : cardRefs) {
			Element data = DeviceSaver.child(ref, "card");
			FileGearFrame frame = frame(withoutPrefix(ref.getAttribute("sourceframe")), data == null ? null : data.getAttribute("frame"));
			if (data != null) {
				String sourceId = withoutPrefix(data.getAttribute("sourceid"));
				Device device = devices.get(sourceId);
				if (device == null || device.getFrame() != frame) {
					XMLDevice card = new XMLDevice(frame, data, null, frame);
					frame.addCard(card);
					device = card;
				}
				devices.putIfAbsent(sourceId, device);
				devices.put(withoutPrefix(ref.getAttribute("sourceid")), device);
			}
		}
	}

	private static void collect(Element parent, List<Element> frameRefs, List<Element> cardRefs) {
		frameRefs.addAll(DeviceSaver.children(parent, "frame"));
		cardRefs.addAll(DeviceSaver.children(parent, "card"));
		for (Element folder : DeviceSaver.children(parent, "folder")) {
			collect(folder, frameRefs, cardRefs);
		}
	}

	private FileGearFrame frame(String sourceId, String name) {
		FileGearFrame frame = frames.get(sourceId);
		if (frame == null) {
			frame = new FileGearFrame(FileCollectionGearFrame.settings(PREFIX + sourceId, name != null ? name : sourceId), null, owner);
			frames.put(sourceId, frame);
		}
		return frame;
	}

	private static String withoutPrefix(String id) {
		while (id.startsWith(PREFIX)) {
			id = id.substring(PREFIX.length());
		}
		return id;
	}

	public Element getElement() {
		return element;
	}

	/** The root element is no longer needed. */
	public void markElementUseComplete() {
		element = null;
	}

	public String getUnique() {
		return unique;
	}

	/** The card saved from the card with this id (or with this id in the view); null when the file has none. */
	public Device getDevice(String sourceId) {
		return devices.get(withoutPrefix(sourceId));
	}

	/** The frame with this source id; never null for an id the file names. */
	public GearFrame getFrame(String sourceId) {
		return frames.get(withoutPrefix(sourceId));
	}

	public Iterator<Device> getDevices() {
		return new LinkedHashSet<>(devices.values()).iterator();
	}

	public Iterator<GearFrame> getFrames() {
		return new LinkedHashSet<GearFrame>(frames.values()).iterator();
	}

	public void close(int reason) {
		for (FileGearFrame frame : frames.values()) {
			frame.closeFrame(reason);
		}
	}
}
