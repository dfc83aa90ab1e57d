/* Stand-in for the maker's data-safe library: a card read from a saved card element (an .ogd file, or a card in a .frame or .tvc file); edits mark it dirty, save() writes the file. */
package com.tallarix.gear.datasafe;

import com.tallarix.common.connection.util.cache.ConnectionInfo;
import com.tallarix.common.connection.util.cache.ICacheableInfo;
import com.tallarix.common.connection.util.cache.ICacheableInfoFactory;
import com.tallarix.gear.device.Device;
import com.tallarix.gear.device.GearFrame;
import com.tallarix.gear.device.IExtraInfoDevice;
import com.tallarix.gear.param.OIDUtils;
import com.tallarix.gear.param.Param;

import java.io.File;
import java.io.IOException;
import java.util.Base64;
import java.util.LinkedHashMap;
import java.util.Map;

import org.slf4j.LoggerFactory;
import org.w3c.dom.Element;

public class XMLDevice extends Device implements ISaveableDevice, IExtraInfoDevice {
	/** The card's own file; null for a card saved through its owner. */
	protected final File file;
	private final ISaveableDevice owner;
	private final String sourceId;
	final String sourceFrame;
	private final String savedFrame;
	private final String saveDate;
	private final String savedBaseURL;
	final Map<String, byte[]> cached = new LinkedHashMap<>();
	private boolean dirty;

	protected XMLDevice(GearFrame frame, Element card, File file, ISaveableDevice owner) {
		super(frame, Integer.parseInt(card.getAttribute("slot")), card.getAttribute("name"), card.getAttribute("type"));
		this.file = file;
		this.owner = owner;
		sourceId = DeviceSaver.attr(card, "sourceid");
		sourceFrame = DeviceSaver.attr(card, "sourceframe");
		savedFrame = DeviceSaver.attr(card, "frame");
		saveDate = DeviceSaver.attr(card, "savedate");
		savedBaseURL = DeviceSaver.attr(card, "baseurl");
		compatibleVersion = DeviceSaver.attr(card, "compatible");
		dataSafeName = DeviceSaver.attr(card, "datasafename");
		for (Element p : DeviceSaver.children(card, "param")) {
			params.put(Param.create(this, OIDUtils.getFrom(p.getAttribute("oid")), p.getAttribute("name"),
					Integer.parseInt(p.getAttribute("type")), Boolean.parseBoolean(p.getAttribute("readonly")),
					Integer.parseInt(p.getAttribute("max")), p.getTextContent()));
		}
		for (Element c : DeviceSaver.children(card, "cache")) {
			cached.put(c.getAttribute("url"), Base64.getMimeDecoder().decode(c.getTextContent()));
		}
		initialized = true;
	}

	/** Reads an .ogd file into a card of its own frame (named as the frame it was saved from). */
	public static XMLDevice createDeviceWithFrame(File file) throws IOException {
		return load(file, null);
	}

	/** Reads an .ogd file into a card of the given frame (its own frame when null). */
	public static XMLDevice load(File file, FileCollectionGearFrame frame) throws IOException {
		Element card = DeviceSaver.read(file, "card");
		if (frame == null) {
			frame = new FileCollectionGearFrame("file:" + file.getAbsolutePath(), DeviceSaver.attr(card, "frame"));
		}
		XMLDevice device = new XMLDevice(frame, card, file, null);
		frame.add(device);
		return device;
	}

	/** The primary identifier of the card it was saved from. */
	public String getSourceID() {
		return sourceId;
	}

	@Override
	public String getExtraInfo() {
		return "Saved from " + savedFrame + (saveDate != null ? " on " + saveDate : "") + (file != null ? " (" + file.getName() + ")" : "");
	}

	@Override
	public String getPrimaryIdentifier() {
		return file != null ? "file:" + file.getAbsolutePath() : super.getPrimaryIdentifier();
	}

	@Override
	public String getOwnerName() {
		return savedFrame != null ? savedFrame : super.getOwnerName();
	}

	@Override
	public String getBaseURL() {
		return savedBaseURL;
	}

	/** Serves the resources saved with the card, others as a network card would. */
	@Override
	public ICacheableInfoFactory getCache(boolean create) {
		ICacheableInfoFactory net = super.getCache(create);
		if (net == null) {
			return null;
		}
		return url -> {
			byte[] data = cached.get(url);
			if (data == null) {
				return net.getCacheableInfo(url);
			}
			return new ICacheableInfo() {
				public void setSticky(boolean sticky) {
				}

				public ConnectionInfo attemptConnection(boolean useCache) {
					return new ConnectionInfo(data);
				}
			};
		};
	}

	/** The user's change: kept here, and the file becomes dirty. */
	@Override
	public void setParamValue(Param<?> param, String value) {
		String old = param.getValueAsString();
		super.setParamValue(param, value);
		if (!old.equals(param.getValueAsString())) {
			markDirty();
		}
	}

	@Override
	public void close() {
		if (frame instanceof FileCollectionGearFrame) {
			((FileCollectionGearFrame) frame).remove(this);
		}
		markClosed();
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
		if (owner != null) {
			return owner.markDirty();
		}
		if (!dirty) {
			dirty = true;
			fireDirty(true);
		}
		return true;
	}

	@Override
	public boolean markClean() {
		if (dirty) {
			dirty = false;
			fireDirty(false);
		}
		return isDirty();
	}

	void fireDirty(boolean nowDirty) {
		firePropertyUpdated("dirtyState", !nowDirty, nowDirty);
	}

	@Override
	public boolean save() {
		if (owner != null) {
			return owner.save();
		}
		try {
			write();
		} catch (IOException e) {
			LoggerFactory.getLogger(XMLDevice.class).error("Cannot save " + file, e);
			return false;
		}
		markClean();
		return true;
	}

	/** Writes the card to its file, with the resources it holds. */
	protected void write() throws IOException {
		DeviceSaver.dumpDevice(file.getAbsolutePath(), this, hasCache());
	}

	/** True when the card was saved with its resources. */
	protected boolean hasCache() {
		return !cached.isEmpty();
	}
}
