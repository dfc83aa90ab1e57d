/*
 * Forces a connection to each selected frame that is offline and whose connection was refused,
 * prompting for the master password where the frame needs one. selectionChanged stores the whole
 * structured selection and enables the action if at least one element adapts to such a frame; run
 * later walks that stored selection. Workbench selections reach the same logic through the
 * ISelectionListener overload. PasswordPromptDialog adds a Try for All button, and its return code
 * steers the retry loop in run.
 */
package com.tallarix.gear.rice.actions;

import com.tallarix.gear.device.IConnectableGearFrame.ConnectionResponse;
import com.tallarix.gear.rice.GearRicePlugin;
import com.tallarix.gear.rice.tree.FrameWrapper;

import java.io.IOException;
import java.util.Iterator;

import org.eclipse.core.runtime.IAdaptable;
import org.eclipse.jface.action.Action;
import org.eclipse.jface.action.IAction;
import org.eclipse.jface.dialogs.IDialogConstants;
import org.eclipse.jface.dialogs.IInputValidator;
import org.eclipse.jface.dialogs.InputDialog;
import org.eclipse.jface.viewers.ISelection;
import org.eclipse.jface.viewers.IStructuredSelection;
import org.eclipse.swt.SWT;
import org.eclipse.swt.widgets.Button;
import org.eclipse.swt.widgets.Composite;
import org.eclipse.swt.widgets.Display;
import org.eclipse.swt.widgets.Shell;
import org.eclipse.ui.IObjectActionDelegate;
import org.eclipse.ui.ISelectionListener;
import org.eclipse.ui.IWorkbenchPart;

public class ForceConnectAction extends Action implements IObjectActionDelegate, ISelectionListener {

	/**
	 * Set only by selectionChanged, and it may hold elements that do not qualify, so run filters
	 * them again.
	 */
	private IStructuredSelection selectedFrames = null;

	@Override
	public void run() {
		try {

			IStructuredSelection selection = selectedFrames;

			// The instanceof test fails for null, so run does nothing until a structured selection
			// has been stored.
			if (!(selection instanceof IStructuredSelection))
				return;

			Iterator<?> it = selection.iterator();
			while (it.hasNext()) {
				Object element = it.next();
				if (element instanceof IAdaptable) {
					IAdaptable adaptable = (IAdaptable) element;
					FrameWrapper tmpSelectedObject = adaptable.getAdapter(FrameWrapper.class);

					boolean badPassword = false;
					// Retries the same frame until it comes online, stops being refused or the
					// user cancels. Each pass re-reads the frame's state, so a wrong password
					// leads to another prompt.
					while (tmpSelectedObject != null && tmpSelectedObject.isOnline() == false && tmpSelectedObject.isConnectionRefused()) {
						if (tmpSelectedObject.isPasswordRequired()) {
							// After the first attempt badPassword is true, so every later prompt
							// is titled Incorrect Password.
							InputDialog id = new PasswordPromptDialog(badPassword);
							int dialogID = id.open();
							if (dialogID == IDialogConstants.OK_ID) {
								tmpSelectedObject.tryPassword(id.getValue().trim(), true, true, 10000);
							} else if (dialogID == IDialogConstants.YES_TO_ALL_ID) {
								ConnectionResponse result = tmpSelectedObject.tryPassword(id.getValue().trim(), true, true, 10000);

								// The password is also passed to the plugin. If this frame answers
								// with anything but URMRequired or BadPassword, run returns and
								// the remaining selected elements are not visited.
								GearRicePlugin.getDefault().tryPassword(id.getValue().trim());

								if (result != ConnectionResponse.URMRequired && result != ConnectionResponse.BadPassword) {
									return;
								}
							} else {
								// Stop because we canceled
								return;
							}
							badPassword = true;
						} else {
							// A frame that needs no password is forced directly; break leaves only
							// this frame's loop, so later selected frames are still processed.
							ConnectionResponse result = tmpSelectedObject.forceConnect(true, 10000);

							if (result != ConnectionResponse.URMRequired && result != ConnectionResponse.BadPassword) {
								break;
							}
						}
					}
				}
			}
		} catch (InterruptedException e) {

		} catch (IOException e) {
			e.printStackTrace();
		}
	}

	/**
	 * The constructor.
	 */
	public ForceConnectAction() {
	}

	/**
	 * The action has been activated. The argument of the method represents the 'real' action sitting in the workbench UI.
	 */
	public void run(IAction action) {
		run();
	}

	public void selectionChanged(IAction action, ISelection selection) {
		boolean enabled = false;
		selectedFrames = null;
		if (selection instanceof IStructuredSelection) {
			Iterator<?> it = ((IStructuredSelection) selection).iterator();
			while (it.hasNext()) {
				Object element = it.next();

				if (!(element instanceof IAdaptable))
					continue;

				IAdaptable adaptable = (IAdaptable) element;
				FrameWrapper tmpSelectedObject = adaptable.getAdapter(FrameWrapper.class);

				if (tmpSelectedObject != null && (tmpSelectedObject.isOnline() == false) && tmpSelectedObject.isConnectionRefused()) {
					enabled = true;
					break;
				}
			}

			selectedFrames = (IStructuredSelection) selection;
		} else {
			selectedFrames = null;
		}

		// action is null when this is reached through the ISelectionListener overload, which then
		// only refreshes selectedFrames.
		if (action != null) {
			action.setEnabled(enabled);
		}

	}

	public void dispose() {
	}

	public void setActivePart(IAction action, IWorkbenchPart targetPart) {
	}

	public void selectionChanged(IWorkbenchPart part, ISelection selection) {
		selectionChanged((IAction) null, selection);
	}

	/**
	 * Prompts the user for a password.
	 * 
	 */
	protected static class PasswordPromptDialog extends InputDialog {

		private Button tryForAllButton;

		/**
		 * Constructor.
		 */
		public PasswordPromptDialog(boolean badPassword) {
			// The validator rejects empty and all-whitespace input, which keeps OK disabled until
			// something is typed.
			super(Display.getCurrent().getActiveShell(), badPassword ? "Incorrect Password" : "Password Required", "Please enter the master password for this frame.", "",
					new IInputValidator() {
						public String isValid(String newText) {
							if (newText == null || newText.trim().length() == 0) {
								return "Please enter a password";
							}
							return null;
						}
					});
		}

		/*
		 * (non-Javadoc)
		 * @see org.eclipse.jface.dialogs.InputDialog#getInputTextStyle()
		 */
		@Override
		protected int getInputTextStyle() {
			// Adding SWT.PASSWORD masks the typed characters.
			return super.getInputTextStyle() | SWT.PASSWORD;
		}

		/*
		 * (non-Javadoc)
		 * @see org.eclipse.jface.dialogs.InputDialog#createButtonsForButtonBar(org.eclipse.swt.widgets.Composite)
		 */
		@Override
		protected void createButtonsForButtonBar(Composite parent) {
			// Created before the standard buttons; super then makes OK the default, so the shell
			// default is set back to Try for All afterwards, and Enter triggers it.
			tryForAllButton = createButton(parent, IDialogConstants.YES_TO_ALL_ID, "Try for All", true);

			super.createButtonsForButtonBar(parent);
			getOkButton().setText("Try Password");

			Shell shell = parent.getShell();
			if (shell != null) {
				shell.setDefaultButton(tryForAllButton);
			}
		}

		/*
		 * (non-Javadoc)
		 * @see org.eclipse.jface.dialogs.InputDialog#setErrorMessage(java.lang.String)
		 */
		@Override
		public void setErrorMessage(String errorMessage) {
			super.setErrorMessage(errorMessage);

			if (tryForAllButton != null && getOkButton() != null) {
				// InputDialog enables OK only while the validator accepts the text, and Try for
				// All mirrors that state. The null checks skip this until both buttons exist.
				tryForAllButton.setEnabled(getOkButton().isEnabled());
			}
		}

		/*
		 * (non-Javadoc)
		 * @see org.eclipse.jface.dialogs.InputDialog#buttonPressed(int)
		 */
		@Override
		protected void buttonPressed(int buttonId) {
			if (buttonId == IDialogConstants.YES_TO_ALL_ID) {
				// Forwarding as OK lets InputDialog store the text and close. The return code is
				// then overwritten, so open() reports YES_TO_ALL_ID while getValue() still returns
				// the entered password.
				super.buttonPressed(IDialogConstants.OK_ID);
				setReturnCode(IDialogConstants.YES_TO_ALL_ID);
			} else {
				super.buttonPressed(buttonId);
			}
		}
	}
}
