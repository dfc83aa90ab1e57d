/*
 * canExecute stores the frame adapted from the first selected element and enables the command only
 * while that frame is connected; execute then asks that frame to close its dead devices.
 */
package com.tallarix.gear.rice.handlers;

import com.tallarix.gear.rice.tree.FrameWrapper;

import jakarta.inject.Named;

import org.eclipse.core.runtime.IAdaptable;
import org.eclipse.e4.core.di.annotations.CanExecute;
import org.eclipse.e4.core.di.annotations.Execute;
import org.eclipse.e4.ui.services.IServiceConstants;
import org.eclipse.jface.viewers.IStructuredSelection;

/**
 * Removes the dead devices of the selected connected frame.
 *
 */
public class RemoveDeadDevicesHandler {

    /**
     * Set by canExecute, and left null when the first element does not adapt to a frame.
     */
    private FrameWrapper selectedObject = null;

    @Execute
    public void execute() {
        // Connection is checked again at execution, so a frame that disconnected after the last
        // evaluation is left alone.
        if (selectedObject != null && selectedObject.isConnected()) {
            selectedObject.getFrame().closeAllDeadDevices();
        }
    }

    @CanExecute
    public boolean canExecute(@Named(IServiceConstants.ACTIVE_SELECTION)
    Object activeSelection) {
        Object firstElement;
        FrameWrapper tmpSelectedObject;

        // Cleared first, so a selection without a frame disables the command.
        selectedObject = null;
        if (activeSelection instanceof IStructuredSelection) {
            IStructuredSelection selection = (IStructuredSelection) activeSelection;
            if ((firstElement = selection.getFirstElement()) instanceof IAdaptable) {
                IAdaptable adaptable = (IAdaptable) firstElement;
                tmpSelectedObject = adaptable.getAdapter(FrameWrapper.class);
                if (tmpSelectedObject != null) {
                    selectedObject = tmpSelectedObject;
                }
            }
        }
        if (selectedObject != null && selectedObject.isConnected()) {
            return true;
        } else {
            return false;
        }
    }

}
