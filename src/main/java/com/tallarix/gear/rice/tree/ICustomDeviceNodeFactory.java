/*
 * Creates the tree wrapper for a device within a given frame node.
 */
package com.tallarix.gear.rice.tree;

import com.tallarix.gear.device.Device;

public interface ICustomDeviceNodeFactory {
    public IDeviceWrapper getTreeObject(FrameWrapper frameNode, Device dev);
}
