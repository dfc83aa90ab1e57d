package com.tallarix.gear.rice.tree;

import com.tallarix.gear.datasafe.ISaveableDevice;
import com.tallarix.gear.device.Device;

/**
 * A basic device node wrapper factory that may be used by default.
 */
public class DefaultDeviceNodeFactory implements ICustomDeviceNodeFactory {

	public DeviceWrapper getTreeObject(FrameWrapper parent, Device device) {
		// Saveable devices get a FileDeviceWrapper; every other device, including a null one, gets
		// the default wrapper.
		if (device instanceof ISaveableDevice) return new FileDeviceWrapper(parent, device);
		else return new DefaultDeviceWrapper(parent, device);
	}

	
}
