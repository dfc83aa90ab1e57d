/* Stand-in for the maker's dashboard suite: an ISaveablePart over one TreeObjectSaveable (Save As is up to subclasses). */
package com.tallarix.rice.dashboardsuite.util;

import org.eclipse.core.runtime.CoreException;
import org.eclipse.core.runtime.IProgressMonitor;
import org.eclipse.jface.dialogs.ErrorDialog;
import org.eclipse.ui.ISaveablePart;
import org.eclipse.ui.PlatformUI;

public class SimpleSaveablePart implements ISaveablePart {
	private final TreeObjectSaveable saveable;

	public SimpleSaveablePart(TreeObjectSaveable saveable) {
		this.saveable = saveable;
	}

	public void doSave(IProgressMonitor monitor) {
		try {
			saveable.doSave(monitor);
		} catch (CoreException e) {
			ErrorDialog.openError(PlatformUI.getWorkbench().getModalDialogShellProvider().getShell(), "Save", "Unable to save " + saveable.getName(), e.getStatus());
		}
	}

	public void doSaveAs() {
	}

	public boolean isDirty() {
		return saveable.isDirty();
	}

	public boolean isSaveAsAllowed() {
		return false;
	}

	public boolean isSaveOnCloseNeeded() {
		return isDirty();
	}
}
