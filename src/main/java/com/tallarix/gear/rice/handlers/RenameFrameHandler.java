/*
 * canExecute stores the frame adapted from the first selected element and enables renaming only
 * for a connected frame that was not auto-detected. execute prompts for the new name, applies it
 * and refreshes the tree node. It then passes the frame's connection settings to the manual
 * connection finder.
 */
package com.tallarix.gear.rice.handlers;

import com.tallarix.common.connection.ConnectionManager;
import com.tallarix.gear.rice.tree.FrameWrapper;

import jakarta.inject.Named;

import org.eclipse.core.runtime.IAdaptable;
import org.eclipse.e4.core.di.annotations.CanExecute;
import org.eclipse.e4.core.di.annotations.Execute;
import org.eclipse.e4.ui.services.IServiceConstants;
import org.eclipse.jface.dialogs.InputDialog;
import org.eclipse.jface.viewers.IStructuredSelection;
import org.eclipse.jface.window.Window;
import org.eclipse.swt.widgets.Shell;

/**
 * Renames the selected, manually added and connected frame.
 * 
 */
public class RenameFrameHandler {

    /**
     * Set by canExecute and read by execute; null when the first element does not adapt to a
     * frame.
     */
    private FrameWrapper selectedObject = null;

    @Execute
    public void execute(@Named(IServiceConstants.ACTIVE_SELECTION) Object activeSelection,
            @Named("activeShell") Shell shell) {
        if (selectedObject != null) {
            InputDialog dlg = new InputDialog(shell, "Rename Frame", //$NON-NLS-1$
                    "Frame Name:", selectedObject.getFrame().getName(), newText -> { //$NON-NLS-1$
                // Empty or whitespace-only names are rejected with the typed text quoted in the
                // message, which keeps OK disabled until a usable name is typed.
                return newText == null || newText.trim().length() <= 0 ? "\"" + newText + "\" " + //$NON-NLS-1$ //$NON-NLS-2$
                        "is not a valid frame name." : null; //$NON-NLS-1$
            });
            if (dlg.open() == Window.OK) {
                // The stored name is trimmed, so " Rack A " becomes "Rack A".
                selectedObject.getFrame().setName(dlg.getValue().trim());
                selectedObject.refresh();
                // The frame's connection settings, read after the rename, are passed to the manual
                // connection finder.
                ConnectionManager.getDefault().getManualConnectionFinder()
                        .addConnectionSettings(selectedObject.getConnectionSettings());
            }
        }
    }

    @CanExecute
    public boolean canExecute(@Named(IServiceConstants.ACTIVE_SELECTION) Object activeSelection) {
        Object firstElement;
        FrameWrapper tmpSelectedObject;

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
        if (selectedObject != null && !selectedObject.isAutoDetected() && selectedObject.isConnected()) {
            return true;
        } else {
            return false;
        }
    }

}
