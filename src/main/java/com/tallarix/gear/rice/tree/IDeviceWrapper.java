/*
 * Tree wrapper around a Device that is identifiable and offers a softClose alongside access to the
 * device.
 */
package com.tallarix.gear.rice.tree;

import com.tallarix.gear.device.Device;
import com.tallarix.rice.dashboardsuite.identifiable.IIdentifiableObject;

public interface IDeviceWrapper extends IIdentifiableObject {
    public Device getDevice();
    public void softClose();
}
