/*
 * Renames the frame behind the first selected element. setActivePart records the workbench window
 * whose shell parents the input dialog, and selectionChanged enables the action only for a
 * connected frame that was not auto-detected. On OK the trimmed name is written to the frame, the
 * tree wrapper is refreshed, and the wrapper's connection settings are added to the manual
 * connection finder.
 */
package com.tallarix.gear.rice.actions;

import com.tallarix.common.connection.ConnectionManager;
import com.tallarix.gear.rice.tree.FrameWrapper;

import org.eclipse.core.runtime.IAdaptable;
import org.eclipse.jface.action.Action;
import org.eclipse.jface.action.IAction;
import org.eclipse.jface.dialogs.IInputValidator;
import org.eclipse.jface.dialogs.InputDialog;
import org.eclipse.jface.viewers.ISelection;
import org.eclipse.jface.viewers.IStructuredSelection;
import org.eclipse.jface.window.Window;
import org.eclipse.ui.IObjectActionDelegate;
import org.eclipse.ui.IWorkbenchPart;
import org.eclipse.ui.IWorkbenchWindow;

public class RenameFrameAction extends Action implements IObjectActionDelegate {

	/**
	 * Set by setActivePart; run dereferences it, so setActivePart must have been called first.
	 */
	private IWorkbenchWindow window;

	private FrameWrapper selectedObject = null;

	public void run(IAction action) {

		if (selectedObject != null) {

			// The dialog starts with the current name. Its validator rejects blank names and
			// quotes the rejected text in the message, for example a value of three spaces is
			// shown between quotes.
			InputDialog dlg = new InputDialog(window.getShell(), "Rename Frame", "Frame Name:", selectedObject.getFrame().getName(), new IInputValidator() {
				public String isValid(String newText) {
					if (newText == null || newText.trim().length() <= 0) {
						return "\"" + newText + "\" is not a valid frame name.";
					}
					return null;
				}
			});

			if (dlg.open() == Window.OK) {

				// Trimmed here as well, because the validator accepts names that have leading or
				// trailing spaces.
				selectedObject.getFrame().setName(dlg.getValue().trim());

				selectedObject.refresh();

				ConnectionManager.getDefault().getManualConnectionFinder().addConnectionSettings(selectedObject.getConnectionSettings());
			}

		}
	}

	public void selectionChanged(IAction action, ISelection selection) {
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

		action.setEnabled(selectedObject != null && !selectedObject.isAutoDetected() && selectedObject.isConnected());
	}

	public void dispose() {
	}

	public void setActivePart(IAction action, IWorkbenchPart targetPart) {
		window = targetPart.getSite().getWorkbenchWindow();
	}
}
