/*
 * Permission node for a frame. Its children are DeviceWrapperPermissionObjects for the frame's
 * devices that are open, initialized and have a hardware identifier. A node can wrap a live
 * GearFrame, or hold only a cached display name and identifier when there is no frame. In that
 * case it has no children, and the name and identifier come from the cached fields. The children
 * are built once, lazily, so devices added or closed later are not reflected.
 */
package com.tallarix.gear.rice.urm;

import com.tallarix.gear.device.Device;
import com.tallarix.gear.device.GearFrame;
import com.tallarix.gear.rice.tree.FrameWrapper;
import com.tallarix.gear.urm.PermissionUtils;
import com.tallarix.urm.core.permission.CompletePermissionProperty;
import com.tallarix.urm.core.permission.IPermissionObject;
import com.tallarix.urm.core.permission.IPermissionsService;

import java.util.Collection;
import java.util.LinkedList;

public class FrameWrapperPermissionObject extends AbstractPermissionObject implements IPermissionObject {
    public static final String TYPE_ID = "openGear.frame";
    private GearFrame frame;
    private IPermissionObject[] childObjects;
    private boolean childrenInitialized = false;
    /**
     * Used only when frame is null. It is returned as given, so callers pass an identifier that is
     * already converted.
     */
    private String cachedUnmodifiedID;
    private String cachedDisplayName;

    /***
     *
     * @param fw A Wrapper around the active access point for the frame. If displaying the frame in the tree, this is the representative of the frame
     */
    public FrameWrapperPermissionObject(IPermissionsService service, FrameWrapper fw) {
        // If the wrapper has no frame, this gives a frame-less node whose cached name and
        // identifier are both null.
        this(service, fw.getFrame());
    }

    public FrameWrapperPermissionObject(IPermissionsService service, GearFrame frame) {
        super(service);
        this.frame = frame;
    }


    /**
     * Leaves frame null, so the node has no children and reports the values passed in here.
     */
    public FrameWrapperPermissionObject(IPermissionsService service, String displayName, String unmodifiedID) {
        super(service);
        this.cachedDisplayName = displayName;
        this.cachedUnmodifiedID = unmodifiedID;
    }

    /**
     * Sets the flag first, so later calls to the getters do not rebuild the children. With a null
     * frame, childObjects stays null.
     */
    public void initFromFrame(GearFrame frame) {
        childrenInitialized = true;
        if(frame != null) {
            Collection<IPermissionObject> col = new LinkedList<>();
            for(Device device : frame.getDevices()) {
                // Devices that are closed, not yet initialized or have no hardware identifier are
                // left out. A device that is skipped at this point is not added later.
                if(device != null && !device.isClosed() && device.isInitialized() && device.getHardwareIdentifier() != null) {
                    col.add(new DeviceWrapperPermissionObject(getService(), device));
                }
            }
            childObjects = col.toArray(new IPermissionObject[col.size()]);
        }
    }


    @Override
    public IPermissionObject[] getChildObjects() {
        if(!childrenInitialized) {
            initFromFrame(frame);
        }
        return childObjects;
    }

    public String getDisplayName() {
        if(frame == null) {
            return cachedDisplayName;
        }
        return frame.getName();
    }

    public String getParentID() {
        return PermissionUtils.getParentID(getObjectIdentifier());
    }

    /**
     * Returns the same five properties as a device, plus "change master password", as six new
     * objects on each call.
     */
    public CompletePermissionProperty[] getProperties() {
        //TODO Parameterized properties that have names based on menu ID (probably add to language files)
        CompletePermissionProperty readProp = new CompletePermissionProperty(null, this, "read", "read", 3);

        CompletePermissionProperty writeProp = new CompletePermissionProperty(null, this, "write", "write", 3);

        CompletePermissionProperty uploadProp = new CompletePermissionProperty(null, this, "upgrade", "upgrade", 3);

        CompletePermissionProperty datasafeProp = new CompletePermissionProperty(null, this, "datasafe", "datasafe", 3);

        //TODO: Should reboot just be a write property?
        CompletePermissionProperty rebootProp = new CompletePermissionProperty(null, this, "reboot", "reboot", 3);

        CompletePermissionProperty masterPasswordProp = new CompletePermissionProperty(null, this, "change master password", "change master password", 3);

        return new CompletePermissionProperty[] {readProp, writeProp, uploadProp, datasafeProp, rebootProp, masterPasswordProp};
    }

    @Override
    public String getObjectIdentifier() {
        if(frame == null) {
            return cachedUnmodifiedID;
        }
        return PermissionUtils.convertHardwareIdentifier(frame.getHardwareIdentifier());
    }

    /**
     * False for a frame-less node, because childObjects stays null.
     */
    @Override
    public boolean hasChildObjects() {
        if(!childrenInitialized) {
            initFromFrame(frame);
        }
        if(childObjects != null && childObjects.length > 0) {
            return true;
        }
        return false;
    }


    @Override
    public String getObjectType() {
        // Unlike the device and menu nodes, every frame has the same type whatever its identity.
        return TYPE_ID;
    }

}
