/*
 * Permission node for one device. Its children are the device's status, config and extra menus, in
 * that order, with each menu that exists wrapped in a DeviceMenuPermissionObject. That gives at
 * most three children. The children are built lazily from the wrapped Device the first time either
 * child accessor is called. The identifier is derived from the device's hardware identifier, and
 * the type is TYPE_ID followed by the device's data-safe name.
 */
package com.tallarix.gear.rice.urm;

import com.tallarix.gear.device.Device;
import com.tallarix.gear.device.DeviceMenu;
import com.tallarix.gear.rice.tree.IDeviceWrapper;
import com.tallarix.gear.urm.PermissionUtils;
import com.tallarix.urm.core.permission.CompletePermissionProperty;
import com.tallarix.urm.core.permission.IPermissionObject;
import com.tallarix.urm.core.permission.IPermissionsService;

import java.util.ArrayList;
import java.util.Collection;

public class DeviceWrapperPermissionObject extends AbstractPermissionObject implements IPermissionObject {
    /**
     * Prefix of every type string this class returns.
     */
    public static final String TYPE_ID = "openGear.device";
    private boolean childrenInitialized = false;
    private Device dev;
    /**
     * Stays null if the children were initialized from a null device.
     */
    private IPermissionObject[] childObjects;

    public DeviceWrapperPermissionObject(IPermissionsService service, Device dev) {
        super(service);
        this.dev = dev;
    }

    /**
     * Keeps only the device from the wrapper, so it behaves the same as the Device constructor.
     */
    public DeviceWrapperPermissionObject(IPermissionsService service, IDeviceWrapper dw) {
        this(service, dw.getDevice());
    }

    /**
     * Marks the children as initialized before anything else, so the lazy getters never call this
     * again. It builds the children from the device passed in, which need not be the wrapped one.
     * With a null device, childObjects is left as it was.
     */
    public void initFromDevice(Device device) {
        childrenInitialized = true;
        if(device != null) {
            // Capacity 3 matches the three menus that can be added.
            Collection<IPermissionObject> menus = new ArrayList<>(3);
            DeviceMenu dMenu = device.getStatusMenu();
            if(dMenu != null) {
                menus.add(new DeviceMenuPermissionObject(getService(), this, dMenu));
            }

            dMenu = device.getConfigMenu();
            if(dMenu != null) {
                menus.add(new DeviceMenuPermissionObject(getService(), this, dMenu));
            }

            dMenu = device.getExtraMenu();
            if(dMenu != null) {
                menus.add(new DeviceMenuPermissionObject(getService(), this, dMenu));
            }
            childObjects = menus.toArray(new IPermissionObject[menus.size()]);
        }
    }

    public Device getDevice() {
        return dev;
    }

    @Override
    public IPermissionObject[] getChildObjects() {
        if(!childrenInitialized) {
            initFromDevice(dev);
        }
        return childObjects;
    }

    public String getDisplayName() {
        // With the slot number visible, slot name "5" and device name "Encoder" give "5: Encoder".
        // Otherwise the result is just "Encoder".
        return (dev.isSlotNumberVisible() ? dev.getSlotName() + ": " : "") + dev.getDeviceName();
    }

    public String getParentID() {
        return PermissionUtils.getParentID(getObjectIdentifier());
    }

    /**
     * Returns five new properties on each call: read, write, upgrade, datasafe and reboot.
     */
    public CompletePermissionProperty[] getProperties() {
        //TODO Parameterized properties that have names based on menu ID (probably add to language files)
        CompletePermissionProperty readProp = new CompletePermissionProperty(null, this, "read", "read", 3);

        CompletePermissionProperty writeProp = new CompletePermissionProperty(null, this, "write", "write", 3);

        CompletePermissionProperty uploadProp = new CompletePermissionProperty(null, this, "upgrade", "upgrade", 3);

        CompletePermissionProperty datasafeProp = new CompletePermissionProperty(null, this, "datasafe", "datasafe", 3);

        //TODO: Should reboot just be a write property?
        CompletePermissionProperty rebootProp = new CompletePermissionProperty(null, this, "reboot", "reboot", 3);

        return new CompletePermissionProperty[] {readProp, writeProp, uploadProp, datasafeProp, rebootProp};
    }

    @Override
    public String getObjectIdentifier() {
        return PermissionUtils.convertHardwareIdentifier(dev.getHardwareIdentifier());
    }

    /**
     * False when the device is null or has none of the three menus.
     */
    @Override
    public boolean hasChildObjects() {
        if(!childrenInitialized) {
            initFromDevice(dev);
        }
        if(childObjects != null && childObjects.length > 0) {
            return true;
        }
        return false;
    }

    @Override
    public String getObjectType() {
        return TYPE_ID + "." + dev.getDataSafeName();
    }

}
