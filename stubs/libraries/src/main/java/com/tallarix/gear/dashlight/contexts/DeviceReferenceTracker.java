/* Stand-in for the maker's dashboard library: a card opened from a file, shared by the tree nodes that show it and closed when the last one lets go. */
package com.tallarix.gear.dashlight.contexts;

import com.tallarix.gear.device.Device;

import java.util.Collections;
import java.util.IdentityHashMap;
import java.util.Set;

public class DeviceReferenceTracker {
	private final Device device;
	private final Set<Object> holders = Collections.newSetFromMap(new IdentityHashMap<>());

	public DeviceReferenceTracker(Device device) {
		this.device = device;
	}

	public Device getDevice() {
		return device;
	}

	public synchronized void addReference(Object holder) {
		holders.add(holder);
	}

	/** The holder lets go; the card closes with the last one. */
	public synchronized void close(Object holder) {
		if (holders.remove(holder) && holders.isEmpty()) {
			device.close();
		}
	}
}
