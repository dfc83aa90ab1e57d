/*
 * Eclipse adapter factory that turns tree wrappers into permission objects. A DeviceWrapper
 * becomes a DeviceWrapperPermissionObject and a FrameWrapper becomes a
 * FrameWrapperPermissionObject. The permissions service reaches it through the consumer callbacks,
 * because the constructor registers the factory with the plugin's bundle context. Until the
 * service is set, or after it is unset, every adaptation returns null.
 */
package com.tallarix.gear.rice.urm;

import com.tallarix.gear.device.Device;
import com.tallarix.gear.device.GearFrame;
import com.tallarix.gear.rice.GearRicePlugin;
import com.tallarix.gear.rice.tree.DeviceWrapper;
import com.tallarix.gear.rice.tree.FrameWrapper;
import com.tallarix.gear.rice.tree.IDeviceWrapper;
import com.tallarix.gear.urm.PermissionUtils;
import com.tallarix.urm.core.permission.IPermissionObject;
import com.tallarix.urm.core.permission.IPermissionsService;
import com.tallarix.urm.core.permission.IPermissionsServiceConsumer;

import org.eclipse.core.runtime.IAdapterFactory;

public class DeviceWrapperToIPermission implements IAdapterFactory, IPermissionsServiceConsumer {
    private IPermissionsService service;
    public DeviceWrapperToIPermission() {
        //Registers itself as a consumer so the permissions service gets set on it
        GearRicePlugin.getDefault().getBundle().getBundleContext().registerService(IPermissionsServiceConsumer.class.getName(), this, null);
    }

    /**
     * The field is read once into a local, so a concurrent unset cannot make it null between the
     * check and its use. Any other adapter type, another kind of wrapper, or a missing hardware
     * identifier gives null.
     */
    public Object getAdapter(Object adaptableObject, Class adapterType) {
        IPermissionsService service = this.service;
        if(service == null) {
            return null;
        }
        if(IPermissionObject.class.equals(adapterType)) {
            if(adaptableObject instanceof DeviceWrapper) {
                Device dev = ((IDeviceWrapper) adaptableObject).getDevice();
                if(dev != null && dev.getHardwareIdentifier() != null) {
                    return new DeviceWrapperPermissionObject(service, dev);
                }
            } else if(adaptableObject instanceof FrameWrapper) {
                GearFrame gf = ((FrameWrapper) adaptableObject).getFrame();
                // When the wrapper has a frame, only the frame's own hardware identifier counts.
                // If that identifier is null, the wrapper's identifier is not tried.
                if(gf != null) {
                    if(gf.getHardwareIdentifier() != null) {
                        return new FrameWrapperPermissionObject(service, gf);
                    }
                } else if(((FrameWrapper) adaptableObject).getHardwareIdentifier() != null){
                    // With no frame, the node is built from the wrapper's display name and its
                    // identifier, converted here. That way the FrameWrapperPermissionObject can
                    // return the identifier unchanged.
                    return new FrameWrapperPermissionObject(service, ((FrameWrapper) adaptableObject).getDisplayName(), PermissionUtils.convertHardwareIdentifier(((FrameWrapper) adaptableObject).getHardwareIdentifier()));
                }
            }
        }
        return null;
    }

    public Class[] getAdapterList() {
        return new Class[] {IPermissionObject.class};
    }

    public void setPermissionsService(IPermissionsService service) {
        this.service = service;
    }

    /**
     * Clears the field only if the service being removed is the one held, so removing an older
     * service does not clear a newer one.
     */
    public void unsetPermissionsService(IPermissionsService service) {
        if(this.service == service) {
            this.service = null;
        }
    }

}
