/*
 * Base class for the permission tree nodes. It keeps the permissions service and caches each
 * node's acknowledged flag. It also defines a recursive acknowledgement check over child objects,
 * and equality based on identifiers. Subclasses supply the identifier and the children through the
 * IPermissionObject methods they implement.
 */
package com.tallarix.gear.rice.urm;

import com.tallarix.urm.core.permission.IPermissionObject;
import com.tallarix.urm.core.permission.IPermissionObjectAcknowledge;
import com.tallarix.urm.core.permission.IPermissionServiceCache;
import com.tallarix.urm.core.permission.IPermissionsService;

public abstract class AbstractPermissionObject implements IPermissionObjectAcknowledge, IPermissionServiceCache {
    private IPermissionsService service;

    public AbstractPermissionObject(IPermissionsService service) {
        this(service, null);
    }

    public AbstractPermissionObject(IPermissionsService service, String objectID) {
        this.service = service;
    }

    public IPermissionsService getService() {
        return service;
    }

    /**
     * Set once the flag below holds a usable value. It is volatile so a value written on one
     * thread is seen by other threads.
     */
    private volatile boolean acknowledgedCached = false;
    private volatile boolean acknowledged;

    /**
     * Asks the service only on the first call; after that, or after setAcknowledged, it returns
     * the cached value without calling the service.
     */
    public boolean isAcknowledged() {
        if(!acknowledgedCached) {
            setAcknowledged(service.isAcknowledged(getObjectIdentifier()));
        }
        return acknowledged;
    }

    public void setAcknowledged(boolean acknowledged) {
        this.acknowledgedCached = true;
        this.acknowledged = acknowledged;
    }

    /**
     * True only if this node is acknowledged, every non-null direct child is acknowledged, and
     * every child's own subtree passes the same check. Null entries in the child array are
     * skipped.
     */
    public boolean isChildrenAcknowledged() {
        if(!isAcknowledged()) {
            return false;
        }
        if(hasChildObjects()) {
            // All direct children are checked before any recursion, so one unacknowledged child
            // stops the walk before deeper subtrees are visited.
            for(IPermissionObject object : getChildObjects()) {
                if(object != null && !object.isAcknowledged()) {
                    return false;
                }
            }
            for(IPermissionObject object : getChildObjects()) {
                if(object != null && !object.isChildrenAcknowledged()) {
                    return false;
                }
            }
        }
        return isAcknowledged();
    }


    @Override
    public boolean equals(Object obj) {
        if(obj == null) {
            return false;
        }
        // Compares runtime class names, so nodes of different subclasses are never equal even if
        // their identifiers match.
        if(!obj.getClass().getName().equals(this.getClass().getName())) {
            return false;
        }
        return ((AbstractPermissionObject) obj).getObjectIdentifier().equals(this.getObjectIdentifier());
    }

    @Override
    public int hashCode() {
        // Derived only from the identifier, which keeps it consistent with equals. Both methods
        // need getObjectIdentifier() to be non-null.
        return this.getObjectIdentifier().hashCode() + 10;
    }
}
