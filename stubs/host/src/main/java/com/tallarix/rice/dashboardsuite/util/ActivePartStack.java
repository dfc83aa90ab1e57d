/* Stand-in for the maker's dashboard suite: the parts of a window, most recently activated first. */
package com.tallarix.rice.dashboardsuite.util;

import java.util.LinkedList;

import org.eclipse.ui.IPartListener;
import org.eclipse.ui.IWorkbenchPage;
import org.eclipse.ui.IWorkbenchPart;
import org.eclipse.ui.IWorkbenchPartReference;
import org.eclipse.ui.IWorkbenchWindow;

public class ActivePartStack implements IPartListener {
	private final LinkedList<IWorkbenchPart> parts = new LinkedList<>();

	public ActivePartStack(IWorkbenchWindow window) {
		IWorkbenchPage page = window.getActivePage();
		if (page != null) {
			for (IWorkbenchPartReference ref : page.getViewReferences())
				add(ref.getPart(false));
			for (IWorkbenchPartReference ref : page.getEditorReferences())
				add(ref.getPart(false));
			add(page.getActivePart());
		}
		window.getPartService().addPartListener(this);
	}

	private synchronized void add(IWorkbenchPart part) {
		if (part == null)
			return;
		parts.remove(part);
		parts.addFirst(part);
	}

	public synchronized IWorkbenchPart[] toArray() {
		return parts.toArray(new IWorkbenchPart[0]);
	}

	public void partActivated(IWorkbenchPart part) {
		add(part);
	}

	public void partOpened(IWorkbenchPart part) {
		synchronized (this) {
			if (!parts.contains(part))
				parts.addLast(part);
		}
	}

	public synchronized void partClosed(IWorkbenchPart part) {
		parts.remove(part);
	}

	public void partBroughtToTop(IWorkbenchPart part) {
	}

	public void partDeactivated(IWorkbenchPart part) {
	}
}
