/* Stand-in for the maker's dashboard suite: opens the editor of the selected IEditableObject / IExtendedEditorObject node. */
package com.tallarix.rice.dashboardsuite.actions;

import com.tallarix.rice.dashboardsuite.editor.IEditableObject;
import com.tallarix.rice.dashboardsuite.editor.IExtendedEditorObject;

import org.eclipse.core.runtime.Adapters;
import org.eclipse.jface.action.Action;
import org.eclipse.jface.dialogs.MessageDialog;
import org.eclipse.jface.viewers.ISelection;
import org.eclipse.jface.viewers.IStructuredSelection;
import org.eclipse.ui.ISelectionListener;
import org.eclipse.ui.IWorkbenchPage;
import org.eclipse.ui.IWorkbenchPart;
import org.eclipse.ui.PartInitException;
import org.eclipse.ui.PlatformUI;

public class OpenEditableObjectAction extends Action implements ISelectionListener {
	private Object element;
	private IWorkbenchPart part;

	public OpenEditableObjectAction() {
		super("Open");
	}

	public void selectionChanged(IWorkbenchPart part, ISelection selection) {
		this.part = part;
		element = selection instanceof IStructuredSelection ? ((IStructuredSelection) selection).getFirstElement() : null;
		setEnabled(isEditorEnabled());
	}

	private boolean isEditorEnabled() {
		IEditableObject editable = Adapters.adapt(element, IEditableObject.class);
		if (editable != null)
			return editable.isEditorEnabled();
		IExtendedEditorObject extended = Adapters.adapt(element, IExtendedEditorObject.class);
		return extended != null && extended.isEditorEnabled("default");
	}

	public void run() {
		IWorkbenchPage page = part != null ? part.getSite().getPage() : PlatformUI.getWorkbench().getActiveWorkbenchWindow().getActivePage();
		IEditableObject editable = Adapters.adapt(element, IEditableObject.class);
		IExtendedEditorObject extended = Adapters.adapt(element, IExtendedEditorObject.class);
		try {
			if (editable != null && editable.isEditorEnabled())
				page.openEditor(editable.getEditorInput(), editable.getEditorID());
			else if (editable == null && extended != null && extended.isEditorEnabled("default"))
				page.openEditor(extended.getEditorInput("default"), extended.getEditorID("default"));
		} catch (PartInitException e) {
			MessageDialog.openError(page.getWorkbenchWindow().getShell(), "Open", e.getMessage());
		}
	}
}
