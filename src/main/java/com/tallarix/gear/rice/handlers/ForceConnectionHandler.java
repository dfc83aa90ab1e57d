/*
 * Tries to bring each selected offline frame whose connection was refused back online. canExecute
 * enables the command when at least one selected element adapts to such a frame. execute walks the
 * selection in order and loops on each such frame until it is online or no longer refused. Frames
 * that need a password get a masked prompt, and the others are force-connected.
 * PasswordPromptDialog adds a Try for All button whose distinct return code lets execute also hand
 * the password to the plugin as a whole.
 */
package com.tallarix.gear.rice.handlers;

import com.tallarix.gear.device.IConnectableGearFrame.ConnectionResponse;
import com.tallarix.gear.rice.GearRicePlugin;
import com.tallarix.gear.rice.tree.FrameWrapper;

import jakarta.inject.Named;

import java.io.IOException;
import java.util.Iterator;

import org.eclipse.core.runtime.IAdaptable;
import org.eclipse.e4.core.di.annotations.CanExecute;
import org.eclipse.e4.core.di.annotations.Execute;
import org.eclipse.e4.ui.services.IServiceConstants;
import org.eclipse.jface.dialogs.Dialog;
import org.eclipse.jface.dialogs.IDialogConstants;
import org.eclipse.jface.dialogs.IInputValidator;
import org.eclipse.jface.dialogs.InputDialog;
import org.eclipse.jface.dialogs.MessageDialog;
import org.eclipse.jface.viewers.IStructuredSelection;
import org.eclipse.swt.SWT;
import org.eclipse.swt.widgets.Button;
import org.eclipse.swt.widgets.Composite;
import org.eclipse.swt.widgets.Display;
import org.eclipse.swt.widgets.Shell;

/**
 * Forces a connection to an offline frame, prompting for the master password where one is
 * required.
 *
 */
public class ForceConnectionHandler {

    public ForceConnectionHandler() {
    }

    @Execute
    public void execute(@Named(IServiceConstants.ACTIVE_SELECTION) Object activeSelection) {
        FrameWrapper tmpSelectedObject;
        IAdaptable adaptable;

        try {
            if (activeSelection instanceof IStructuredSelection) {
                IStructuredSelection selection = (IStructuredSelection) activeSelection;
                Iterator<?> it = selection.iterator();
                Object o;
                while (it.hasNext()) {
                    if ((o = it.next()) instanceof IAdaptable) {
                        adaptable = (IAdaptable) o;
                        tmpSelectedObject = adaptable.getAdapter(FrameWrapper.class);
                        // False for the first prompt on this frame and true after any password
                        // attempt, which switches the dialog title to Incorrect Password.
                        boolean badPassword = false;
                        // The condition is read again after each attempt, so a frame that came
                        // online, or whose connection is no longer refused, ends the loop for this
                        // frame and processing moves on to the next selected element.
                        while (tmpSelectedObject != null && !tmpSelectedObject.isOnline()
                                && tmpSelectedObject.isConnectionRefused()) {
                            if (tmpSelectedObject.isPasswordRequired()) {
                                InputDialog id = new PasswordPromptDialog(badPassword);
                                int dialogID = id.open();
                                if (dialogID == Dialog.OK) {
                                    // Only this frame gets the password; the result is not checked
                                    // here, and the loop condition decides whether to prompt
                                    // again.
                                    tmpSelectedObject.tryPassword(id.getValue().trim(), true, true, 10000);
                                }
                                else if (dialogID == IDialogConstants.YES_TO_ALL_ID) { // Try for All
                                    ConnectionResponse result = tmpSelectedObject.tryPassword(id.getValue().trim(), true,
                                            true, 10000);
                                    // After the password has been tried on this frame, it is also
                                    // handed to the plugin's own tryPassword.
                                    GearRicePlugin.getDefault().tryPassword(id.getValue().trim());
                                    // A result other than URMRequired or BadPassword returns from
                                    // execute, so selected frames later in the iteration are not
                                    // processed in this run; those two results lead to another
                                    // prompt.
                                    if (result != ConnectionResponse.URMRequired
                                            && result != ConnectionResponse.BadPassword) {
                                        return;
                                    }
                                } else {
                                    // Cancel, or closing the prompt, ends the whole command,
                                    // including frames later in the selection.
                                    return;
                                }
                                // Set after both OK and Try for All, so the next prompt for this
                                // frame, if any, is titled Incorrect Password.
                                badPassword = true;
                            } else {
                                // Frames that need no password are connected directly; URMRequired
                                // or BadPassword keeps the loop going, and any other result leaves
                                // this frame and moves on to the next selected element.
                                ConnectionResponse result = tmpSelectedObject.forceConnect(true, 10000);
                                if (result != ConnectionResponse.URMRequired
                                        && result != ConnectionResponse.BadPassword) {
                                    break;
                                }
                            }
                        }
                    }
                }
            }
        } catch (InterruptedException e) {
            // If interrupted just return
            return;
        } catch (IOException e) {
            // An I/O failure on any frame stops processing of the remaining selected frames; the
            // user is told.
            e.printStackTrace();
            MessageDialog.openError(Display.getCurrent().getActiveShell(), "Unable to Connect",
                    "Exception while connecting:\n" + e.getClass().getName() + "\n" + e.getMessage());
            return;
        }
    }

    @CanExecute
    public boolean canExecute(@Named(IServiceConstants.ACTIVE_SELECTION) Object activeSelection) {
        FrameWrapper tmpSelectedObject;
        // Checks every selected element, not only the first, and stops at the first one that
        // adapts to an offline frame with a refused connection; a non-structured or empty
        // selection gives false.
        if (activeSelection instanceof IStructuredSelection) {
            IStructuredSelection selection = (IStructuredSelection) activeSelection;
            Iterator<?> it = selection.iterator();
            Object element;
            while (it.hasNext()) {
                element = it.next();
                if (element instanceof IAdaptable) {
                    IAdaptable adaptable = (IAdaptable) element;
                    tmpSelectedObject = adaptable.getAdapter(FrameWrapper.class);
                    if (tmpSelectedObject != null && !tmpSelectedObject.isOnline()
                            && tmpSelectedObject.isConnectionRefused()) {
                        return true;
                    }
                }
            }
            return false;
        } else {
            return false;
        }
    }

    /**
     * Password prompt with an extra Try for All button whose return code is YES_TO_ALL_ID.
     */
    protected static class PasswordPromptDialog extends InputDialog {

        private Button tryForAllButton;

        /**
         * The validator rejects null or whitespace-only input, which keeps the OK button disabled
         * until something is typed.
         */
        public PasswordPromptDialog(boolean badPassword) {
            super(Display.getCurrent().getActiveShell(),
                    badPassword ? "Incorrect Password" //$NON-NLS-1$
                            : "Password Required", //$NON-NLS-1$
                    "Please enter the master password for this frame.", //$NON-NLS-1$
                    "", new IInputValidator() { //$NON-NLS-1$

                        @Override
                        public String isValid(String newText) {
                            if (newText == null || newText.trim().isEmpty()) {
                                return "Please enter a password"; //$NON-NLS-1$
                            }
                            return null;
                        }
                    });
        }

        /**
         * Masks the typed password.
         */
        @Override
        protected int getInputTextStyle() {
            return super.getInputTextStyle() | SWT.PASSWORD;
        }

        @Override
        protected void createButtonsForButtonBar(Composite parent) {
            // Try for All first, then the default OK and Cancel buttons
            tryForAllButton = createButton(parent, IDialogConstants.YES_TO_ALL_ID, "Try for All", true);
            super.createButtonsForButtonBar(parent);
            getOkButton().setText("Try Password");
            Shell shell = parent.getShell();
            if (shell != null) {
                // InputDialog's own OK button also marks itself as the default when it is created,
                // so the default is set back to Try for All here, which makes Enter trigger it.
                shell.setDefaultButton(tryForAllButton);
            }
        }

        /**
         * InputDialog calls this on every validation and enables OK only when there is no error;
         * the Try for All button copies that state, so it cannot submit an empty password either.
         */
        public void setErrorMessage(String errorMessage) {
            super.setErrorMessage(errorMessage);
            if (tryForAllButton != null && getOkButton() != null) {
                tryForAllButton.setEnabled(getOkButton().isEnabled());
            }
        }

        protected void buttonPressed(int buttonId) {
            // The Try for All button behaves like OK but keeps its own return code
            if (buttonId == IDialogConstants.YES_TO_ALL_ID) {
                // OK handling stores the typed value and closes the dialog. open() reads the
                // return code after this method returns, so overriding it afterwards still
                // takes effect.
                super.buttonPressed(IDialogConstants.OK_ID);
                setReturnCode(IDialogConstants.YES_TO_ALL_ID);
            } else {
                super.buttonPressed(buttonId);
            }
        }
    }
}
