/*
 * Orders tree nodes so wrappers whose device shows its slot number come first, in ascending slot
 * order. Every other node, including non-wrappers, wrappers without a device and devices with a
 * hidden slot, falls back to the default node-order comparator.
 */
package com.tallarix.gear.rice.tree;

import com.tallarix.gear.device.Device;
import com.tallarix.rice.dashboardsuite.tree.ConnectableTreeObjectNodeOrderComparator;
import com.tallarix.rice.dashboardsuite.tree.TreeObject;

import java.util.Comparator;

public class DeviceWrapperComparator implements Comparator<TreeObject> {

    private Comparator<TreeObject> defaultCompare = ConnectableTreeObjectNodeOrderComparator.getDefault();

    public DeviceWrapperComparator() {
		super();
	}

	@Override
	public int compare(TreeObject o1, TreeObject o2) {
		Device d1 = null, d2 = null;
		if (o1 instanceof IDeviceWrapper) {
			d1 = ((IDeviceWrapper) o1).getDevice();
		}
		if (o2 instanceof IDeviceWrapper) {
			d2 = ((IDeviceWrapper) o2).getDevice();
		}
        // A device with a hidden slot number is treated like a node with no device.
        if ((d1 != null && !d1.isSlotNumberVisible())) {
            d1 = null;
        }
        if ((d2 != null && !d2.isSlotNumberVisible())) {
            d2 = null;
        }
        if (d1 != null && d2 != null) {
            // Slot 2 against slot 5 gives a negative result, so slot 2 sorts first.
            return new Integer(d1.getSlot()).compareTo(d2.getSlot());
        } else if (d1 != null && d2 == null) {
            return -1;
        } else if (d2 != null && d1 == null) {
            return 1;
        } else {
			return defaultCompare.compare(o1, o2);
		}
	}

}
