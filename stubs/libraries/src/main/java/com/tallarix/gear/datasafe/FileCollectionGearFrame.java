/* Stand-in for the maker's data-safe library: a frame that only gathers cards opened from files. */
package com.tallarix.gear.datasafe;

import com.tallarix.common.connection.ConnectionSettings;
import com.tallarix.gear.device.Device;
import com.tallarix.gear.device.GearFrame;

public class FileCollectionGearFrame extends GearFrame {
	public FileCollectionGearFrame(String id, String name) {
		super(settings(id, name));
		online = true;
		status = 0;
		statusText = "OK";
	}

	static ConnectionSettings settings(String id, String name) {
		ConnectionSettings cs = new ConnectionSettings();
		cs.setPersistentSetting("node-id", id);
		cs.setPersistentSetting("node-name", name != null ? name : id);
		return cs;
	}

	public void add(Device device) {
		addDevice(device);
	}

	public void remove(Device device) {
		removeDevice(device);
	}
}
