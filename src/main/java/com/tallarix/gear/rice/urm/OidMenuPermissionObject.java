/*
 * Permission node for one OID menu inside a device menu. Its children are ParamPermissionObjects
 * for the params whose OIDs the menu lists. Those params are looked up in the owning device's
 * param table and are skipped if missing or UI-only. The menu-level parent supplies the parent ID
 * and the type prefix. The device node supplies the Device whose params are read.
 */
package com.tallarix.gear.rice.urm;

import com.tallarix.gear.device.Device;
import com.tallarix.gear.param.ObjectID;
import com.tallarix.gear.param.OidMenu;
import com.tallarix.gear.param.Param;
import com.tallarix.gear.param.ParamTable;
import com.tallarix.gear.urm.PermissionUtils;
import com.tallarix.urm.core.permission.CompletePermissionProperty;
import com.tallarix.urm.core.permission.IPermissionObject;
import com.tallarix.urm.core.permission.IPermissionsService;

import java.util.Collection;
import java.util.HashMap;
import java.util.LinkedList;
import java.util.Map;

public class OidMenuPermissionObject extends AbstractPermissionObject implements IPermissionObject {
    private OidMenu oidMenu;
    private DeviceMenuPermissionObject parentObject;
    private DeviceWrapperPermissionObject dwp;
    private IPermissionObject[] children;
    private boolean childrenInitialized = false;

    public OidMenuPermissionObject(IPermissionsService service, DeviceMenuPermissionObject parent, DeviceWrapperPermissionObject dwp, OidMenu oidMenu) {
        super(service);
        parentObject = parent;
        this.oidMenu = oidMenu;
        this.dwp = dwp;
    }

    /**
     * Sets the flag first and builds the children once. If the device or its param table is null,
     * children ends up as an empty array rather than null.
     */
    public void init () {
        childrenInitialized = true;
        Collection<IPermissionObject> childrenCol = new LinkedList<>();
        Device dev = dwp.getDevice();
        if(dev != null) {
            ParamTable pTable = dev.getParams();
            if(pTable != null) {
                // Records each OID already seen, including OIDs with no param, so repeats are
                // skipped. For OIDs [A, B, A], A is looked up and added once, and B once.
                Map<ObjectID, Param<?>> paramMap = new HashMap<>();
                for(ObjectID oid : oidMenu.getOids()) {
                    if(!paramMap.containsKey(oid)) {
                        Param<?> param = pTable.get(oid);
                        paramMap.put(oid, param);
                        // A param marked UI-only gets no permission node.
                        if(param != null && !param.isUIOnly()) {
                            childrenCol.add(new ParamPermissionObject(getService(), this, param));
                        }
                    }
                }
            }
        }
        children = childrenCol.toArray(new IPermissionObject[childrenCol.size()]);
    }

    @Override
    public IPermissionObject[] getChildObjects() {
        if(!childrenInitialized) {
            init();
        }
        return children;
    }

    public String getDisplayName() {
        return oidMenu.getName();
    }

    @Override
    public String getObjectIdentifier() {
        return PermissionUtils.convertHardwareIdentifier(oidMenu.getHardwareIdentifier());
    }

    /**
     * The parent is the DeviceMenuPermissionObject, not the device node.
     */
    public String getParentID() {
        return parentObject.getObjectIdentifier(); }

    /**
     * Returns a new read property and a new write property on each call.
     */
    public CompletePermissionProperty[] getProperties() {
        CompletePermissionProperty readProp = new CompletePermissionProperty(null, this, "read", "read", 3);

        CompletePermissionProperty writeProp = new CompletePermissionProperty(null, this, "write", "write", 3);

        return new CompletePermissionProperty[] {readProp, writeProp};
    }

    @Override
    public boolean hasChildObjects() {
        if(!childrenInitialized) {
            init();
        }
        if(children != null && children.length > 0) {
            return true;
        }
        return false;
    }

    @Override
    public String getObjectType() {
        // For example, a parent type "openGear.device.X.menu.2" and OID menu ID 7 give
        // "openGear.device.X.menu.2.oidmenu.7".
        return parentObject.getObjectType() + ".oidmenu." + oidMenu.getMenuID();
    }

}
