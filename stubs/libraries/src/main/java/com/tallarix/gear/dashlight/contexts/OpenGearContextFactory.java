/* Stand-in for the maker's dashboard library: opens card files (.ogd, .ogjson) as cards, one shared card per file, while the plug-in runs. */
package com.tallarix.gear.dashlight.contexts;

import com.tallarix.gear.datasafe.FileCollectionGearFrame;
import com.tallarix.gear.datasafe.XMLDevice;
import com.tallarix.gear.device.Device;
import com.tallarix.gear.device.json.file.JsonFileDevice;

import java.io.File;
import java.io.IOException;
import java.util.HashMap;
import java.util.Map;

public class OpenGearContextFactory {
	private static final OpenGearContextFactory SINGLETON = new OpenGearContextFactory();
	private final Map<File, DeviceReferenceTracker> open = new HashMap<>();
	/** The frame that holds the cards opened from files. */
	private final FileCollectionGearFrame fileFrame = new FileCollectionGearFrame("opengear.devicefiles.misc", "Device Files");
	private boolean registered;

	public static OpenGearContextFactory getSingleton() {
		return SINGLETON;
	}

	public synchronized void register() {
		registered = true;
	}

	public synchronized void unregister() {
		registered = false;
	}

	/** Closes every card opened from a file. */
	public synchronized void close() {
		for (DeviceReferenceTracker t : open.values()) {
			t.getDevice().close();
		}
		open.clear();
	}

	/** The card of an .ogd or .ogjson file (the one already open for that file, if any); IOException for any other file. */
	public synchronized DeviceReferenceTracker createFileDevice(File file) throws IOException {
		if (!registered) {
			throw new IllegalStateException("Card files cannot be opened now");
		}
		File key = file.getAbsoluteFile();
		DeviceReferenceTracker tracker = open.get(key);
		if (tracker != null && !tracker.getDevice().isClosed()) {
			return tracker;
		}
		String name = file.getName().toLowerCase();
		Device device;
		if (name.endsWith(".ogd")) {
			device = XMLDevice.load(key, fileFrame);
		} else if (name.endsWith(".ogjson")) {
			device = JsonFileDevice.load(key, fileFrame);
		} else {
			throw new IOException(file.getName() + " is not a card file (.ogd or .ogjson)");
		}
		tracker = new DeviceReferenceTracker(device);
		open.put(key, tracker);
		return tracker;
	}
}
