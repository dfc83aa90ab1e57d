/* Stand-in for the maker's frame library: listens to a card's changes, closing and status. */
package com.tallarix.gear.device;

public interface DeviceListener {
	void deviceChanged(Device device);

	void deviceClosed(Device device);

	void statusChanged(Device device);
}
