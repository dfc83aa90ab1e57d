/* Stand-in for the maker's data-safe library: a frame read from a .frame file (or a frame of a .tvc file); card edits mark it dirty, save() writes the file. */
package com.tallarix.gear.datasafe;

import com.tallarix.common.connection.ConnectionSettings;
import com.tallarix.gear.device.Device;
import com.tallarix.gear.device.GearFrame;

import java.io.File;
import java.io.IOException;

import org.slf4j.LoggerFactory;
import org.w3c.dom.Document;
import org.w3c.dom.Element;

public class FileGearFrame extends GearFrame implements ISaveableDevice {
	private final File file;
	private final ISaveableDevice owner;
	private String sourceId;
	private boolean dirty;

	/** The .frame file named by the settings' "file"; its primary identifier is "file:" + the path unless "node-id" is set. */
	public FileGearFrame(ConnectionSettings cs) throws IOException {
		this(cs, new File(cs.getSetting("file")), null);
		Element root = DeviceSaver.read(file, "frame");
		if (cs.getSetting("node-id") == null) {
			cs.setTemporarySetting("node-id", "file:" + file.getAbsolutePath());
		}
		if (name == null) {
			name = root.getAttribute("name");
		}
		addCards(root);
	}

	/** A frame saved through its owner (file null), or an empty one. */
	FileGearFrame(ConnectionSettings cs, File file, ISaveableDevice owner) {
		super(cs);
		this.file = file;
		this.owner = owner;
		online = true;
		status = 0;
		statusText = "OK";
	}

	/** Takes the source id and the cards of a saved frame element. */
	void addCards(Element frame) {
		sourceId = DeviceSaver.attr(frame, "sourceid");
		for (Element card : DeviceSaver.children(frame, "card")) {
			addDevice(new XMLDevice(this, card, null, this));
		}
	}

	void addCard(XMLDevice device) {
		addDevice(device);
	}

	void closeFrame(int reason) {
		if (!closed) {
			closeNow(reason);
		}
	}

	/** The primary identifier of the frame it was saved from. */
	public String getSourceID() {
		return sourceId;
	}

	@Override
	public boolean isSaveableRoot() {
		return owner == null;
	}

	@Override
	public boolean isDirty() {
		return owner != null ? owner.isDirty() : dirty;
	}

	@Override
	public boolean markDirty() {
		boolean was = isDirty();
		if (owner != null) {
			owner.markDirty();
		} else {
			dirty = true;
		}
		if (!was) {
			announce(true);
		}
		return true;
	}

	@Override
	public boolean markClean() {
		if (dirty) {
			dirty = false;
			announce(false);
		}
		return isDirty();
	}

	/** "dirtyState" from the frame and from each of its cards. */
	private void announce(boolean nowDirty) {
		firePropertyUpdated("dirtyState", !nowDirty, nowDirty);
		for (Device d : devices) {
			if (d instanceof XMLDevice) {
				((XMLDevice) d).fireDirty(nowDirty);
			}
		}
	}

	@Override
	public boolean save() {
		if (owner != null) {
			return owner.save();
		}
		if (file == null) {
			return false;
		}
		try {
			Document doc = DeviceSaver.newDocument();
			doc.appendChild(DeviceSaver.dumpFrame(doc, this, null, true));
			DeviceSaver.write(doc, file);
		} catch (IOException e) {
			LoggerFactory.getLogger(FileGearFrame.class).error("Cannot save " + file, e);
			return false;
		}
		markClean();
		return true;
	}
}
