/*
 * Leaf permission node for a single param. It has no children. Its identifier and type are the
 * parent's followed by the param's OID. Its display name falls back from the param's name to its
 * value, and then to an OID label.
 */
package com.tallarix.gear.rice.urm;

import com.tallarix.common.oglml.format.swing.ControlFormatter;
import com.tallarix.gear.param.Param;
import com.tallarix.urm.core.permission.CompletePermissionProperty;
import com.tallarix.urm.core.permission.IPermissionObject;
import com.tallarix.urm.core.permission.IPermissionsService;

public class ParamPermissionObject extends AbstractPermissionObject implements IPermissionObject {
    private Param<?> param;
    private IPermissionObject parentPerm;

    public ParamPermissionObject(IPermissionsService service, IPermissionObject parentPerm, Param<?> param) {
        // The computed identifier is passed to the base constructor, but getObjectIdentifier
        // builds it again from the parent on every call.
        super(service, parentPerm.getObjectIdentifier() + ",param" + param.getOid());
        this.param = param;
        this.parentPerm = parentPerm;
    }

    @Override
    public IPermissionObject[] getChildObjects() {
        // Returns null rather than an empty array. hasChildObjects reports false, so callers that
        // check it first never walk this.
        return null;
    }

    /**
     * A non-blank name is used first. An unnamed param of the listed types and widget hints then
     * uses its value with tags removed, if that value is not blank. Anything else becomes "Param
     * <oid> (<value>)".
     */
    public String getDisplayName() {
        if(param.getName() != null && !param.getName().trim().isEmpty()) {
            return param.getName();
        } else if((param.getType() == 2 || param.getType() == 12 || param.getType() == 4 || param.getType() == 14) && (param.getWidgetHint().intValue() == 11 || param.getWidgetHint().intValue() == 12 || param.getWidgetHint().intValue() == 13)) {
            // Unnamed params of these types and widget hints are named after their value
            String str = ControlFormatter.getDefault().removeAllTags(param.getValueAsString());
            if(str != null && !str.trim().isEmpty()) {
                return str;
            }
        }
        return "Param "+ param.getOid().toString() + " (" + ControlFormatter.getDefault().removeAllTags(param.getValueAsString()) + ")";
    }

    @Override
    public String getObjectIdentifier() {
        // For a parent identifier P and OID 5, this gives "P,param5". It changes whenever the
        // parent's identifier changes.
        return parentPerm.getObjectIdentifier() + ",param" + param.getOid();
    }

    public String getParentID() {
        return parentPerm.getObjectIdentifier();
    }

    public CompletePermissionProperty[] getProperties() {
        CompletePermissionProperty readProp = new CompletePermissionProperty(null, this, "read", "read", 3);

        CompletePermissionProperty writeProp = new CompletePermissionProperty(null, this, "write", "write", 3);

        return new CompletePermissionProperty[] {readProp, writeProp};
    }

    @Override
    public boolean hasChildObjects() {
        return false;
    }

    @Override
    public String getObjectType() {
        // Builds on the parent's type, so for example "...oidmenu.7" becomes
        // "...oidmenu.7.param.5".
        return parentPerm.getObjectType() + ".param." + param.getOid();
    }

}
