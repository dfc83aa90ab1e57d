/* Stand-in for the maker's dashboard suite: the workbench Saveable of a tree node (dirty through IDirtyStateObject; asks before closing a dirty one). */
package com.tallarix.rice.dashboardsuite.util;

import com.tallarix.common.connection.util.IDirtyStateObject;
import com.tallarix.rice.dashboardsuite.tree.TreeObject;

import org.eclipse.core.runtime.CoreException;
import org.eclipse.core.runtime.IProgressMonitor;
import org.eclipse.core.runtime.NullProgressMonitor;
import org.eclipse.jface.resource.ImageDescriptor;
import org.eclipse.swt.SWT;
import org.eclipse.swt.widgets.Display;
import org.eclipse.swt.widgets.MessageBox;
import org.eclipse.ui.PlatformUI;
import org.eclipse.ui.Saveable;

public abstract class TreeObjectSaveable extends Saveable {
	private static volatile boolean saveAllBeingCalled;
	/** On a thread that checks whether closing must ask: nodes that save through another (a card of a frame file, a frame of a tree view) count as clean, as during a save-all. */
	private static final ThreadLocal<Boolean> rootsOnly = ThreadLocal.withInitial(() -> false);
	private final TreeObject object;
	private volatile boolean asked;

	public TreeObjectSaveable(TreeObject object) {
		this.object = object;
	}

	public abstract void doSave(IProgressMonitor monitor) throws CoreException;

	/** True while several saveables are saved in one go; nodes inside a saveable root then report clean. */
	public static boolean isSaveAllBeingCalled() {
		return saveAllBeingCalled || rootsOnly.get();
	}

	public static void setSaveAllBeingCalled(boolean value) {
		saveAllBeingCalled = value;
	}

	public String getName() {
		String name = object.getDisplayName();
		return name != null ? name : "";
	}

	public String getToolTipText() {
		return getName();
	}

	public ImageDescriptor getImageDescriptor() {
		return object instanceof IImageDescriptorProvider ? ((IImageDescriptorProvider) object).getImageDescriptor(16) : null;
	}

	public boolean isDirty() {
		return object instanceof IDirtyStateObject && ((IDirtyStateObject) object).getDirtyState() == IDirtyStateObject.DIRTY;
	}

	/** Asks whether to save a dirty node; answers SWT.YES (saved), SWT.NO or SWT.CANCEL (256). */
	public int promptAndSave(boolean canCancel) throws CoreException {
		if (!isDirty())
			return SWT.NO;
		int[] answer = new int[1];
		Display display = PlatformUI.getWorkbench().getDisplay();
		display.syncExec(() -> {
			MessageBox box = new MessageBox(PlatformUI.getWorkbench().getModalDialogShellProvider().getShell(),
					SWT.ICON_QUESTION | SWT.YES | SWT.NO | (canCancel ? SWT.CANCEL : 0));
			box.setText("Save Resource");
			box.setMessage("'" + getName() + "' has been modified. Save changes?");
			answer[0] = box.open();
		});
		if (answer[0] == SWT.YES)
			doSave(new NullProgressMonitor());
		return answer[0];
	}

	/** Closing without force asks to save a node that saves itself and is dirty (once: not again when asked just before); false when the user keeps it open. */
	public boolean close(boolean force, boolean save) throws CoreException {
		if (force) {
			if (save && isDirty())
				doSave(new NullProgressMonitor());
			return true;
		}
		rootsOnly.set(true);
		boolean dirtyRoot;
		try {
			dirtyRoot = isDirty();
		} finally {
			rootsOnly.set(false);
		}
		return asked || !dirtyRoot || promptAndSave(true) != SWT.CANCEL;
	}

	/** Asks before the node goes away another way (a disconnect); until done() the node's own close doesn't ask again. False when the user keeps it. */
	public boolean askBeforeClosing() throws CoreException {
		asked = close(false, false);
		return asked;
	}

	public void done() {
		asked = false;
	}

	public boolean equals(Object o) {
		return o instanceof TreeObjectSaveable && ((TreeObjectSaveable) o).object == object;
	}

	public int hashCode() {
		return System.identityHashCode(object);
	}
}
