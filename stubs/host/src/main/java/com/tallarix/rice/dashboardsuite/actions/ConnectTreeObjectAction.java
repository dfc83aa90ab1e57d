/* Stand-in for the maker's dashboard suite: connects (or disconnects) the selected IDisconnectableObject nodes off the UI thread. */
package com.tallarix.rice.dashboardsuite.actions;

import com.tallarix.rice.dashboardsuite.tree.TreeObject;
import com.tallarix.rice.dashboardsuite.util.IDisconnectableObject;
import com.tallarix.rice.dashboardsuite.util.TreeObjectSaveable;

import org.eclipse.core.runtime.Adapters;
import org.eclipse.core.runtime.CoreException;
import org.eclipse.core.runtime.IProgressMonitor;
import org.eclipse.core.runtime.IStatus;
import org.eclipse.core.runtime.Status;
import org.eclipse.core.runtime.jobs.Job;
import org.eclipse.jface.action.Action;
import org.eclipse.jface.dialogs.MessageDialog;
import org.eclipse.jface.viewers.ISelection;
import org.eclipse.jface.viewers.IStructuredSelection;
import org.eclipse.ui.ISelectionListener;
import org.eclipse.ui.IWorkbenchPart;
import org.eclipse.ui.PlatformUI;
import org.eclipse.ui.Saveable;

public class ConnectTreeObjectAction extends Action implements ISelectionListener {
	private IStructuredSelection selection;

	public ConnectTreeObjectAction() {
		super("Connect");
	}

	public void selectionChanged(IWorkbenchPart part, ISelection selection) {
		this.selection = selection instanceof IStructuredSelection ? (IStructuredSelection) selection : null;
		IDisconnectableObject first = this.selection != null ? Adapters.adapt(this.selection.getFirstElement(), IDisconnectableObject.class) : null;
		setEnabled(first != null && (!first.isConnected() || first.isDisconnectEnabled()));
		setText(first != null && first.isConnected() ? "Disconnect" : "Connect");
	}

	public void run() {
		if (selection == null)
			return;
		for (Object element : selection.toList()) {
			IDisconnectableObject node = Adapters.adapt(element, IDisconnectableObject.class);
			if (node != null && node.isConnected() && node.isDisconnectEnabled())
				disconnectInBackground(node);
			else if (node != null && !node.isConnected())
				connectInBackground(node, true);
		}
	}

	/** Connects in a job; with report, a node still disconnected afterwards (and still in the tree) is reported. */
	public static void connectInBackground(IDisconnectableObject node, boolean report) {
		new Job("Connecting " + name(node)) {
			protected IStatus run(IProgressMonitor monitor) {
				node.connect();
				if (report && !node.isConnected() && (!(node instanceof TreeObject) || ((TreeObject) node).getParent() != null))
					PlatformUI.getWorkbench().getDisplay().asyncExec(() -> MessageDialog.openError(
							PlatformUI.getWorkbench().getModalDialogShellProvider().getShell(), "Connect", "Unable to connect to " + name(node) + "."));
				return Status.OK_STATUS;
			}
		}.schedule();
	}

	/** A node with unsaved changes asks first (Cancel keeps it connected). */
	public static void disconnectInBackground(IDisconnectableObject node) {
		new Job("Disconnecting " + name(node)) {
			protected IStatus run(IProgressMonitor monitor) {
				Saveable s = node instanceof TreeObject ? ((TreeObject) node).getAdapter(Saveable.class) : null;
				TreeObjectSaveable saveable = s instanceof TreeObjectSaveable ? (TreeObjectSaveable) s : null;
				try {
					if (saveable != null && !saveable.askBeforeClosing())
						return Status.CANCEL_STATUS;
					node.disconnect();
				} catch (CoreException e) {
					return e.getStatus();
				} finally {
					if (saveable != null)
						saveable.done();
				}
				return Status.OK_STATUS;
			}
		}.schedule();
	}

	private static String name(Object node) {
		return node instanceof TreeObject ? ((TreeObject) node).getDisplayName() : String.valueOf(node);
	}
}
