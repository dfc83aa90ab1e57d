/* Host application stand-in: File > Open File... adds card, frame and tree view files to the product tree. */
package com.tallarix.rice.dashboardsuite.actions;

import com.tallarix.rice.dashboardsuite.Activator;
import com.tallarix.rice.dashboardsuite.util.CSTreeObjectFactoriesRegistry;

import java.io.File;

import org.eclipse.jface.action.Action;
import org.eclipse.jface.dialogs.MessageDialog;
import org.eclipse.swt.SWT;
import org.eclipse.swt.widgets.FileDialog;
import org.eclipse.ui.IWorkbenchWindow;

public class OpenFileAction extends Action {
	private final IWorkbenchWindow window;

	public OpenFileAction(IWorkbenchWindow window) {
		super("&Open File...");
		setId("com.tallarix.rice.dashboardsuite.actions.openFile");
		this.window = window;
	}

	public void run() {
		StringBuilder known = new StringBuilder();
		for (String e : CSTreeObjectFactoriesRegistry.getDefault().getFileExtensions())
			known.append(known.length() > 0 ? ";" : "").append("*.").append(e);
		FileDialog dialog = new FileDialog(window.getShell(), SWT.OPEN | SWT.MULTI);
		dialog.setText("Open File");
		dialog.setFilterExtensions(new String[] { known.toString(), "*.*" });
		dialog.setFilterNames(new String[] { "Known files (" + known + ")", "All files" });
		if (dialog.open() == null)
			return;
		for (String name : dialog.getFileNames()) {
			File file = new File(dialog.getFilterPath(), name);
			if (Activator.getDefault().getProductTreeManager().addFile(file) == null)
				MessageDialog.openError(window.getShell(), "Open File", "No part of the program opens " + file.getName() + ".");
		}
	}
}
