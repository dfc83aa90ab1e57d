/*
 * Offers, for the first selected element that adapts to a FrameWrapper, an action that closes all
 * dead devices on its frame. The action is enabled only while that frame is connected.
 */
package com.tallarix.gear.rice.actions;

import com.tallarix.gear.rice.tree.FrameWrapper;

import org.eclipse.core.runtime.IAdaptable;
import org.eclipse.jface.action.Action;
import org.eclipse.jface.action.IAction;
import org.eclipse.jface.viewers.ISelection;
import org.eclipse.jface.viewers.IStructuredSelection;
import org.eclipse.ui.IObjectActionDelegate;
import org.eclipse.ui.IWorkbenchPart;

public class RemoveDeadDevicesAction extends Action implements IObjectActionDelegate {

	private FrameWrapper selectedObject = null;

	public void run(IAction action) {
		// The connection is checked again here, since the check made in selectionChanged may be
		// stale by the time the action runs.
		if (selectedObject != null && selectedObject.isConnected())
			selectedObject.getFrame().closeAllDeadDevices();
	}

	public void selectionChanged(IAction action, ISelection selection) {
		// Cleared first, so a selection that is not adaptable leaves the action disabled.
		selectedObject = null;
		if (selection instanceof IStructuredSelection) {
			Object element = ((IStructuredSelection) selection).getFirstElement();

			if (element instanceof IAdaptable) {
				IAdaptable adaptable = (IAdaptable) element;
				FrameWrapper tmpSelectedObject = adaptable.getAdapter(FrameWrapper.class);

				if (tmpSelectedObject != null)
					selectedObject = tmpSelectedObject;
			}
		}

		action.setEnabled(selectedObject != null && selectedObject.isConnected());
	}

	public void dispose() {
	}

	public void setActivePart(IAction action, IWorkbenchPart targetPart) {
	}
}
