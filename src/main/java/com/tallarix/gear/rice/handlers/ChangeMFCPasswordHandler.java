/*
 * Lets the user change a frame's master password and its lock state from the selection. canExecute
 * runs first: it rebuilds the selectedObjects list from the first selected element and checks
 * permissions. execute then opens the password dialog on that list and applies the dialog's result
 * to the frames the dialog returns.
 */
package com.tallarix.gear.rice.handlers;

import com.tallarix.gear.device.GearFrame;
import com.tallarix.gear.rice.GearRicePlugin;
import com.tallarix.gear.rice.tree.FrameWrapper;
import com.tallarix.gear.rice.urm.ui.MFCPasswordChangeDialog;
import com.tallarix.gear.urm.PermissionUtils;
import com.tallarix.urm.core.permission.ISimplePermissionsService;

import jakarta.inject.Named;

import java.util.LinkedList;
import java.util.List;

import org.eclipse.core.runtime.IAdaptable;
import org.eclipse.e4.core.di.annotations.CanExecute;
import org.eclipse.e4.core.di.annotations.Execute;
import org.eclipse.e4.ui.services.IServiceConstants;
import org.eclipse.jface.viewers.IStructuredSelection;
import org.eclipse.jface.window.Window;
import org.eclipse.swt.widgets.Display;

public class ChangeMFCPasswordHandler {

    /**
     * Filled by canExecute and read by execute; it holds at most one frame, taken from the first
     * element of the selection.
     */
    private List<FrameWrapper> selectedObjects = null;

    @Execute
    public void execute() {
        if (selectedObjects != null && !selectedObjects.isEmpty()) {
            MFCPasswordChangeDialog pcd =
                    new MFCPasswordChangeDialog(Display.getCurrent().getActiveShell(), selectedObjects);
            if (pcd.open() == Window.OK) {
                // Only frames that are online, have a master password parameter and whose current
                // value matches the old password typed in the dialog are changed; any other frame
                // is skipped without a message.
                for (FrameWrapper fw : pcd.getFrames()) {
                    GearFrame frame = fw.getFrame();
                    if (frame != null && frame.isOnline() && frame.getMasterPasswordParam() != null
                            && pcd.getOldPassword().equals(
                                    frame.getMasterPasswordParam().getValueAsString(0))) {
                        frame.changePasswordAndLock(pcd.isEnableURM(), pcd.isChangePassword(), pcd.getNewPassword());
                    }
                }
            }
        }
    }

    @CanExecute
    public boolean canExecute(@Named(IServiceConstants.ACTIVE_SELECTION)
    Object activeSelection) {
        Object firstElement;
        FrameWrapper tmpSelectedObject;

        // A fresh list on every evaluation, so a frame from an earlier selection cannot keep the
        // command enabled.
        selectedObjects = new LinkedList<>();

        if (activeSelection instanceof IStructuredSelection) {
            IStructuredSelection selection = (IStructuredSelection) activeSelection;
            if ((firstElement = selection.getFirstElement()) instanceof IAdaptable) {
                IAdaptable adaptable = (IAdaptable) firstElement;
                tmpSelectedObject = adaptable.getAdapter(FrameWrapper.class);
                // The adapter result may be null and is passed to the availability check as it is;
                // only frames that the check accepts are added.
                if (MFCPasswordChangeDialog.isPasswordChangeAvailable(null, -1, tmpSelectedObject)) {
                    selectedObjects.add(tmpSelectedObject);
                }
            }
        }
        if (!selectedObjects.isEmpty() && isAllowed()) {
            return true;
        } else {
            return false;
        }
    }

    private boolean isAllowed() {
        ISimplePermissionsService service =
                GearRicePlugin.getDefault().getFrameConnections().getPermissionsService();
        // With no permissions service, every user may change the password.
        if (service == null) {
            return true;
        }
        FrameWrapper selectedFrame = selectedObjects.get(0);
        // Both the change master password and the write permission are needed on the selected
        // frame's converted hardware identifier; either one alone gives false.
        if (service.isAllowed(
                PermissionUtils.convertHardwareIdentifier(selectedFrame.getHardwareIdentifier()),
                "change master password") //$NON-NLS-1$
                && service.isAllowed(
                        PermissionUtils
                                .convertHardwareIdentifier(selectedFrame.getHardwareIdentifier()),
                        "write")) { //$NON-NLS-1$
            return true;
        } else {
            return false;
        }
    }
}
