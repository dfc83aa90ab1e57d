/*
 * Permission node for one device menu. It sits under a DeviceWrapperPermissionObject and has one
 * OidMenuPermissionObject child per non-null OidMenu that the menu iterates. The children are
 * built lazily on the first call to getChildObjects or hasChildObjects and are not rebuilt
 * afterwards. The identifier comes from the menu's hardware identifier, and the type extends the
 * parent device's type.
 */
package com.tallarix.gear.rice.urm;

import com.tallarix.gear.device.DeviceMenu;
import com.tallarix.gear.param.OidMenu;
import com.tallarix.gear.urm.PermissionUtils;
import com.tallarix.urm.core.permission.CompletePermissionProperty;
import com.tallarix.urm.core.permission.IPermissionObject;
import com.tallarix.urm.core.permission.IPermissionsService;

import java.util.Collection;
import java.util.Iterator;
import java.util.LinkedList;

public class DeviceMenuPermissionObject extends AbstractPermissionObject implements IPermissionObject {
    private DeviceMenu dMenu;
    private DeviceWrapperPermissionObject parentObject;
    /**
     * Null until init runs. After init it is an array that may be empty, but never null.
     */
    private OidMenuPermissionObject[] children;
    private boolean childrenInitialized = false;

    public DeviceMenuPermissionObject(IPermissionsService service, DeviceWrapperPermissionObject parent, DeviceMenu dMenu) {
        super(service);
        parentObject = parent;
        this.dMenu = dMenu;
    }

    /**
     * The flag is set first, so this runs at most once through the lazy getters. Each child gets
     * this node as its menu parent and the device node as its source of params.
     */
    protected void init () {
        childrenInitialized = true;
        Collection<OidMenuPermissionObject> childrenCol = new LinkedList<>();
        for(Iterator<OidMenu> oidMenus = dMenu.iterator(); oidMenus.hasNext();) {
            OidMenu childMenu = oidMenus.next();
            if(childMenu != null) {
                childrenCol.add(new OidMenuPermissionObject(getService(), this, parentObject, childMenu));
            }
        }
        children = childrenCol.toArray(new OidMenuPermissionObject[childrenCol.size()]);
    }

    @Override
    public IPermissionObject[] getChildObjects() {
        if(!childrenInitialized) {
            init();
        }
        return children;
    }

    public String getDisplayName() {
        return dMenu.getName();
    }

    /**
     * The parent here is the owning device node, not a menu.
     */
    public String getParentID() {
        return parentObject.getObjectIdentifier();
    }

    /**
     * Returns a new read property and a new write property on each call.
     */
    public CompletePermissionProperty[] getProperties() {
        //TODO Parameterized properties that have names based on menu ID (probably add to language files)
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
    public String getObjectIdentifier() {
        // A node built with a null menu has a null identifier.
        if(dMenu == null) {
            return null;
        }
        return PermissionUtils.convertHardwareIdentifier(dMenu.getHardwareIdentifier());
    }

    @Override
    public String getObjectType() {
        // For example, a parent type of "openGear.device.X" and menu ID 2 give
        // "openGear.device.X.menu.2".
        return parentObject.getObjectType() + ".menu." + dMenu.getMenuID();
    }

}
