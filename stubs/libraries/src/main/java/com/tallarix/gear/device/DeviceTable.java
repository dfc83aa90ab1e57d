/* Stand-in for the maker's frame library: the cards of a frame, in slot order. */
package com.tallarix.gear.device;

import java.util.ArrayList;
import java.util.Comparator;
import java.util.Iterator;
import java.util.List;

public class DeviceTable implements Iterable<Device> {
	private volatile List<Device> devices = new ArrayList<>();

	public synchronized void add(Device device) {
		List<Device> copy = new ArrayList<>(devices);
		copy.add(device);
		copy.sort(Comparator.comparingInt(Device::getSlot));
		devices = copy;
	}

	public synchronized boolean remove(Device device) {
		List<Device> copy = new ArrayList<>(devices);
		boolean removed = copy.remove(device);
		devices = copy;
		return removed;
	}

	public Device get(int slot) {
		for (Device d : devices) {
			if (d.getSlot() == slot) {
				return d;
			}
		}
		return null;
	}

	@Override
	public Iterator<Device> iterator() {
		return devices.iterator();
	}
}
