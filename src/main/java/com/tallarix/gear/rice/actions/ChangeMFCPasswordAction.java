/*
 * Drives a workbench object action that changes the master password of a selected frame.
 * selectionChanged keeps at most the first selected element, and only if the dialog reports a
 * password change is available for it. It then enables the action when that list is non-empty and
 * the permissions service, if there is one, allows it. run opens MFCPasswordChangeDialog on that
 * list and, on OK, applies the entered settings to each frame the dialog returns.
 */
package com.tallarix.gear.rice.actions;

import com.tallarix.gear.device.GearFrame;
import com.tallarix.gear.rice.GearRicePlugin;
import com.tallarix.gear.rice.tree.FrameWrapper;
import com.tallarix.gear.rice.urm.ui.MFCPasswordChangeDialog;
import com.tallarix.gear.urm.PermissionUtils;
import com.tallarix.urm.core.permission.ISimplePermissionsService;

import java.util.LinkedList;
import java.util.List;

import org.eclipse.core.runtime.IAdaptable;
import org.eclipse.jface.action.Action;
import org.eclipse.jface.action.IAction;
import org.eclipse.jface.viewers.ISelection;
import org.eclipse.jface.viewers.IStructuredSelection;
import org.eclipse.jface.window.Window;
import org.eclipse.swt.widgets.Display;
import org.eclipse.ui.IObjectActionDelegate;
import org.eclipse.ui.IWorkbenchPart;

public class ChangeMFCPasswordAction extends Action implements IObjectActionDelegate {

	/**
	 * Holds zero or one wrapper, filled by selectionChanged; it is null until the first selection
	 * event, and run treats that the same as empty.
	 */
	private List<FrameWrapper> selectedObjects = null;

	public void run(IAction action) {

		if (selectedObjects == null || selectedObjects.isEmpty())
			return;
		
		// Display.getCurrent() is non-null only on the UI thread, which is the thread the
		// workbench runs object actions on.
		MFCPasswordChangeDialog pcd = new MFCPasswordChangeDialog(Display.getCurrent().getActiveShell(), selectedObjects);

		if (pcd.open() == Window.OK) {
			for(FrameWrapper fw : pcd.getFrames()){
				GearFrame frame = fw.getFrame();
			
				// Offline frames and frames without a master password parameter are skipped
				// silently, while the dialog's choices are still applied to the remaining frames.
				if (frame != null && frame.isOnline() && (frame.getMasterPasswordParam()!= null))
				{
					// Only frames whose current master password matches the entered old password are changed
					if (pcd.getOldPassword().equals(frame.getMasterPasswordParam().getValueAsString(0))) 
					{
						frame.changePasswordAndLock(pcd.isEnableURM(), pcd.isChangePassword(), pcd.getNewPassword());
					}
				}
			}
		}

	}

	public void selectionChanged(IAction action, ISelection selection) {
		// A fresh list is made on every event, so a selection that fails the checks below leaves
		// the action disabled instead of keeping the previous frame.
		selectedObjects = new LinkedList<FrameWrapper>();
		if (selection instanceof IStructuredSelection) {
			Object element = ((IStructuredSelection) selection).getFirstElement();

			if (element instanceof IAdaptable) {
				IAdaptable adaptable = (IAdaptable) element;
				FrameWrapper tmpSelectedObject = adaptable.getAdapter(FrameWrapper.class);

				if (MFCPasswordChangeDialog.isPasswordChangeAvailable(null, -1, tmpSelectedObject)) {
					selectedObjects.add(tmpSelectedObject);
				}				
			}
		}

		action.setEnabled(isActionEnabled());
	}

	public void dispose() {
	}

	public void setActivePart(IAction action, IWorkbenchPart targetPart) {
	}

	private boolean isActionEnabled() {
		if (selectedObjects == null || selectedObjects.isEmpty() || isAllowed() == false)
			return false;
		return true;
	}
	
	/**
	 * If there is no permission service, just return true. If there is one, return the result associated with the first selected frame
	 */
	private boolean isAllowed()
	{
		ISimplePermissionsService service = GearRicePlugin.getDefault().getFrameConnections().getPermissionsService();
		if (service == null)
			return true;
		
		// Index 0 exists because isActionEnabled checks that the list is non-empty first, and the
		// || short-circuits before this call. Both the change-master-password and write
		// permissions must be granted for the first frame.
		FrameWrapper selectedFrame = selectedObjects.get(0);
		if (service.isAllowed(PermissionUtils.convertHardwareIdentifier( selectedFrame.getHardwareIdentifier()), "change master password") &&
				service.isAllowed(PermissionUtils.convertHardwareIdentifier( selectedFrame.getHardwareIdentifier()), "write"))
			return true;
		else
			return false;
	}
}
