/* Stand-in for the maker's frame library: listens to cards added to or removed from a frame, its closing and status. */
package com.tallarix.gear.device;

public interface GearFrameListener {
	void deviceAdded(GearFrame frame, Device device);

	void deviceRemoved(GearFrame frame, Device device);

	void frameClosed(GearFrame frame, int closeCode);

	void statusChanged(GearFrame frame, int status, String statusText);
}
