/* Host application stand-in: the product tree view (tree over the product tree root, context menu, default actions, saveables, state across restarts). */
package com.tallarix.rice.dashboardsuite.views;

import com.tallarix.common.connection.util.IDirtyStateObject;
import com.tallarix.rice.dashboardsuite.Activator;
import com.tallarix.rice.dashboardsuite.actions.ConnectTreeObjectAction;
import com.tallarix.rice.dashboardsuite.actions.OpenEditableObjectAction;
import com.tallarix.rice.dashboardsuite.actions.SaveFolderConfigAction;
import com.tallarix.rice.dashboardsuite.advanced.tree.IRenamableTreeObject;
import com.tallarix.rice.dashboardsuite.editor.IEditableObject;
import com.tallarix.rice.dashboardsuite.tree.IActionProvider;
import com.tallarix.rice.dashboardsuite.tree.IConfigDumpRoot;
import com.tallarix.rice.dashboardsuite.tree.IReloadableObject;
import com.tallarix.rice.dashboardsuite.tree.IRemovableTreeObject;
import com.tallarix.rice.dashboardsuite.tree.IToolTipProvider;
import com.tallarix.rice.dashboardsuite.tree.ITreeObjectListener;
import com.tallarix.rice.dashboardsuite.tree.ProductTreeManager;
import com.tallarix.rice.dashboardsuite.tree.ReloadException;
import com.tallarix.rice.dashboardsuite.tree.TreeObject;
import com.tallarix.rice.dashboardsuite.tree.TreeParent;
import com.tallarix.rice.dashboardsuite.tree.TreeParentContentProvider;
import com.tallarix.rice.dashboardsuite.util.ICanDuplicateState;
import com.tallarix.rice.dashboardsuite.util.IImageDescriptorProvider;
import com.tallarix.rice.dashboardsuite.util.IImageDescriptorProvider2;
import com.tallarix.rice.dashboardsuite.util.IRefreshableObject;
import com.tallarix.rice.dashboardsuite.util.SimpleSaveablePart;
import com.tallarix.rice.dashboardsuite.util.TreeObjectSaveable;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.LinkedHashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.concurrent.ConcurrentHashMap;

import org.eclipse.core.runtime.Adapters;
import org.eclipse.core.runtime.CoreException;
import org.eclipse.core.runtime.IProgressMonitor;
import org.eclipse.jface.action.Action;
import org.eclipse.jface.action.IAction;
import org.eclipse.jface.action.IMenuManager;
import org.eclipse.jface.action.MenuManager;
import org.eclipse.jface.action.Separator;
import org.eclipse.jface.dialogs.ErrorDialog;
import org.eclipse.jface.dialogs.InputDialog;
import org.eclipse.jface.dialogs.MessageDialog;
import org.eclipse.jface.resource.ImageDescriptor;
import org.eclipse.jface.resource.JFaceResources;
import org.eclipse.jface.resource.LocalResourceManager;
import org.eclipse.jface.util.IPropertyChangeListener;
import org.eclipse.jface.viewers.ColumnLabelProvider;
import org.eclipse.jface.viewers.ColumnViewerToolTipSupport;
import org.eclipse.jface.viewers.IStructuredSelection;
import org.eclipse.jface.viewers.StructuredSelection;
import org.eclipse.jface.viewers.TreeViewer;
import org.eclipse.jface.viewers.Viewer;
import org.eclipse.jface.viewers.ViewerFilter;
import org.eclipse.swt.SWT;
import org.eclipse.swt.graphics.Image;
import org.eclipse.swt.widgets.Composite;
import org.eclipse.swt.widgets.Display;
import org.eclipse.ui.IActionDelegate;
import org.eclipse.ui.IMemento;
import org.eclipse.ui.IObjectActionDelegate;
import org.eclipse.ui.ISaveablePart;
import org.eclipse.ui.ISaveablesLifecycleListener;
import org.eclipse.ui.ISaveablesSource;
import org.eclipse.ui.ISelectionListener;
import org.eclipse.ui.IViewSite;
import org.eclipse.ui.IWorkbenchActionConstants;
import org.eclipse.ui.PartInitException;
import org.eclipse.ui.Saveable;
import org.eclipse.ui.SaveablesLifecycleEvent;
import org.eclipse.ui.actions.ActionFactory;
import org.eclipse.ui.part.ViewPart;

public class ProductTreeView extends ViewPart implements ICanDuplicateState, ISaveablesSource, ISaveablePart {
	public static final String ID = "com.tallarix.rice.dashboardsuite.views.RossProductTreeView";

	private final ProductTreeManager manager = Activator.getDefault().getProductTreeManager();
	private final Set<TreeObject> watched = ConcurrentHashMap.newKeySet();
	private final Set<Object> pending = new LinkedHashSet<>();
	private Set<Saveable> knownSaveables = new LinkedHashSet<>();
	private TreeViewer viewer;
	private LocalResourceManager resources;
	private ConnectTreeObjectAction connectAction;

	private final ITreeObjectListener treeListener = new ITreeObjectListener() {
		public void treeObjectUpdated(TreeObject obj) {
			refreshLater(obj);
		}

		public void treeObjectClosed(TreeObject obj) {
			unwatch(obj);
			refreshLater(obj.getParent() != null ? obj.getParent() : manager.getProductTreeRoot());
		}

		public void replaceTreeObject(TreeObject oldObject, TreeObject newObject) {
			unwatch(oldObject);
			refreshLater(manager.getProductTreeRoot());
		}
	};

	private final IPropertyChangeListener propertyListener = e -> {
		if ("dirty".equals(e.getProperty()) || "connectionState".equals(e.getProperty()))
			refreshLater(e.getSource());
	};

	public void init(IViewSite site, IMemento memento) throws PartInitException {
		super.init(site, memento);
		manager.restoreState(memento);
	}

	public void saveState(IMemento memento) {
		manager.saveState(memento);
	}

	public void createPartControl(Composite parent) {
		resources = new LocalResourceManager(JFaceResources.getResources(), parent);
		viewer = new TreeViewer(parent, SWT.MULTI | SWT.H_SCROLL | SWT.V_SCROLL);
		viewer.setContentProvider(new TreeParentContentProvider() {
			public Object[] getChildren(Object parentElement) {
				Object[] children = super.getChildren(parentElement);
				for (Object child : children)
					watch((TreeObject) child);
				return children;
			}

			public void inputChanged(Viewer v, Object oldInput, Object newInput) {
				if (newInput instanceof TreeObject)
					watch((TreeObject) newInput);
			}
		});
		viewer.setLabelProvider(new ColumnLabelProvider() {
			public String getText(Object element) {
				String name = ((TreeObject) element).getDisplayName();
				IDirtyStateObject d = Adapters.adapt(element, IDirtyStateObject.class);
				boolean dirty = d != null && d.getDirtyState() == IDirtyStateObject.DIRTY;
				return (dirty ? "*" : "") + (name != null ? name : "");
			}

			public Image getImage(Object element) {
				if (element instanceof IImageDescriptorProvider2)
					((IImageDescriptorProvider2) element).checkImageDescriptor();
				ImageDescriptor d = element instanceof IImageDescriptorProvider ? ((IImageDescriptorProvider) element).getImageDescriptor(16) : null;
				return d != null ? resources.create(d) : null;
			}

			public String getToolTipText(Object element) {
				return element instanceof IToolTipProvider ? ((IToolTipProvider) element).getToolTipText() : null;
			}
		});
		ColumnViewerToolTipSupport.enableFor(viewer);
		viewer.addFilter(new ViewerFilter() {
			public boolean select(Viewer v, Object parentElement, Object element) {
				return !((TreeObject) element).isHidden();
			}
		});
		viewer.setInput(manager.getProductTreeRoot());
		getSite().setSelectionProvider(viewer);
		viewer.addOpenListener(e -> runDefaultAction((IStructuredSelection) e.getSelection()));
		viewer.addSelectionChangedListener(e -> firePropertyChange(PROP_DIRTY));

		connectAction = new ConnectTreeObjectAction();
		MenuManager menu = new MenuManager("#PopupMenu");
		menu.setRemoveAllWhenShown(true);
		menu.addMenuListener(this::fillContextMenu);
		viewer.getControl().setMenu(menu.createContextMenu(viewer.getControl()));
		getSite().registerContextMenu(ID, menu, viewer);

		getViewSite().getActionBars().setGlobalActionHandler(ActionFactory.REFRESH.getId(), new Action("Refresh") {
			public void run() {
				for (Object o : selection().toList()) {
					IRefreshableObject r = Adapters.adapt(o, IRefreshableObject.class);
					IReloadableObject reloadable = Adapters.adapt(o, IReloadableObject.class);
					if (reloadable != null)
						reload((TreeObject) o, reloadable);
					else if (r == null)
						((TreeObject) o).refresh();
					else if (r.isRefreshEnabled())
						r.refresh();
				}
			}
		});
		knownSaveables = new LinkedHashSet<>(List.of(getSaveables()));
	}

	private void fillContextMenu(IMenuManager menu) {
		IStructuredSelection selection = selection();
		connectAction.selectionChanged(this, selection);
		if (connectAction.isEnabled())
			menu.add(connectAction);
		IRenamableTreeObject renamable = selection.size() == 1 ? Adapters.adapt(selection.getFirstElement(), IRenamableTreeObject.class) : null;
		if (renamable != null && renamable.isRenameEnabled())
			menu.add(new Action("Rename...") {
				public void run() {
					InputDialog d = new InputDialog(getSite().getShell(), "Rename", "New name:", renamable.getRenamablePortion(),
							v -> v.trim().isEmpty() ? "Enter a name." : null);
					if (d.open() == InputDialog.OK) {
						renamable.setRenamablePortion(d.getValue().trim());
						refreshLater(selection.getFirstElement());
					}
				}
			});
		menu.add(new Action("Remove") {
			{
				setEnabled(!selection.isEmpty() && selection.toList().stream().allMatch(ProductTreeView.this::isRemovable));
			}

			public void run() {
				for (Object o : selection.toList())
					remove((TreeObject) o);
			}
		});
		menu.add(new Separator(IWorkbenchActionConstants.MB_ADDITIONS));
	}

	/** Reads the node again from its source, after asking to save its unsaved changes (Cancel keeps them). */
	private void reload(TreeObject node, IReloadableObject reloadable) {
		try {
			Saveable s = node.getAdapter(Saveable.class);
			if (s instanceof TreeObjectSaveable && ((TreeObjectSaveable) s).promptAndSave(true) == SWT.CANCEL)
				return;
			reloadable.reload();
		} catch (CoreException e) {
			ErrorDialog.openError(getSite().getShell(), "Reload", "Unable to save " + node.getDisplayName(), e.getStatus());
		} catch (ReloadException e) {
			MessageDialog.openError(getSite().getShell(), "Reload", "Unable to reload " + node.getDisplayName() + ":\n" + e.getMessage());
		}
		refreshLater(node);
	}

	private boolean isRemovable(Object o) {
		IRemovableTreeObject r = Adapters.adapt(o, IRemovableTreeObject.class);
		return r != null ? r.isRemoveEnabled() : ((TreeObject) o).getParent() == manager.getProductTreeRoot();
	}

	private void remove(TreeObject node) {
		IRemovableTreeObject r = Adapters.adapt(node, IRemovableTreeObject.class);
		if (r != null) {
			r.close();
		} else {
			node.getParent().removeChild(node);
			node.close();
		}
	}

	/** Runs the node's default action (else opens an editable node's editor), giving it the selection first. */
	private void runDefaultAction(IStructuredSelection selection) {
		IActionProvider provider = Adapters.adapt(selection.getFirstElement(), IActionProvider.class);
		IAction action = provider != null ? provider.getDefaultAction()
				: Adapters.adapt(selection.getFirstElement(), IEditableObject.class) != null ? new OpenEditableObjectAction() : null;
		if (action == null) {
			Object element = selection.getFirstElement();
			viewer.setExpandedState(element, !viewer.getExpandedState(element));
			return;
		}
		if (action instanceof IObjectActionDelegate)
			((IObjectActionDelegate) action).setActivePart(action, this);
		if (action instanceof IActionDelegate)
			((IActionDelegate) action).selectionChanged(action, selection);
		if (action instanceof ISelectionListener)
			((ISelectionListener) action).selectionChanged(this, selection);
		if (action.isEnabled())
			action.run();
	}

	private IStructuredSelection selection() {
		return viewer != null ? viewer.getStructuredSelection() : StructuredSelection.EMPTY;
	}

	private void watch(TreeObject node) {
		if (watched.add(node)) {
			node.addTreeObjectListener(treeListener);
			node.addPropertyChangeListener(propertyListener);
		}
	}

	private void unwatch(TreeObject node) {
		if (watched.remove(node)) {
			node.removeTreeObjectListener(treeListener);
			node.removePropertyChangeListener(propertyListener);
		}
	}

	/** Tree events come from any thread; they are gathered and shown on the UI thread. */
	private void refreshLater(Object element) {
		boolean schedule;
		synchronized (pending) {
			schedule = pending.isEmpty();
			pending.add(element);
		}
		if (!schedule)
			return;
		Display display = viewer != null && !viewer.getControl().isDisposed() ? viewer.getControl().getDisplay() : null;
		if (display != null && !display.isDisposed())
			display.asyncExec(this::refreshPending);
		else
			synchronized (pending) {
				pending.clear();
			}
	}

	private void refreshPending() {
		List<Object> elements;
		synchronized (pending) {
			elements = new ArrayList<>(pending);
			pending.clear();
		}
		if (viewer == null || viewer.getControl().isDisposed())
			return;
		for (Object element : elements) {
			if (element == manager.getProductTreeRoot())
				viewer.refresh(true);
			else
				viewer.refresh(element, true);
		}
		updateSaveables();
	}

	private void updateSaveables() {
		Set<Saveable> now = new LinkedHashSet<>(List.of(getSaveables()));
		Set<Saveable> opened = new LinkedHashSet<>(now), closed = new LinkedHashSet<>(knownSaveables);
		opened.removeAll(knownSaveables);
		closed.removeAll(now);
		knownSaveables = now;
		ISaveablesLifecycleListener l = getSite().getService(ISaveablesLifecycleListener.class);
		if (!opened.isEmpty())
			l.handleLifecycleEvent(new SaveablesLifecycleEvent(this, SaveablesLifecycleEvent.POST_OPEN, opened.toArray(new Saveable[0]), false));
		if (!closed.isEmpty())
			l.handleLifecycleEvent(new SaveablesLifecycleEvent(this, SaveablesLifecycleEvent.POST_CLOSE, closed.toArray(new Saveable[0]), true));
		l.handleLifecycleEvent(new SaveablesLifecycleEvent(this, SaveablesLifecycleEvent.DIRTY_CHANGED, now.toArray(new Saveable[0]), false));
		firePropertyChange(PROP_DIRTY);
	}

	public void setFocus() {
		viewer.getControl().setFocus();
	}

	public void dispose() {
		for (TreeObject node : List.copyOf(watched))
			unwatch(node);
		super.dispose();
	}

	public Object getStateData() {
		Map<String, Object> state = new HashMap<>();
		state.put("expandedElements", viewer.getExpandedElements());
		return state;
	}

	public void setStateData(Object stateData) {
		if (stateData instanceof Map && ((Map<?, ?>) stateData).get("expandedElements") instanceof Object[])
			viewer.setExpandedElements((Object[]) ((Map<?, ?>) stateData).get("expandedElements"));
	}

	public Saveable[] getSaveables() {
		Set<Saveable> result = new LinkedHashSet<>();
		collectSaveables(manager.getProductTreeRoot(), result);
		return result.toArray(new Saveable[0]);
	}

	/** The saveables of the tree; a node's saveable speaks for the nodes below it (a file frame for its cards). */
	private void collectSaveables(TreeParent parent, Set<Saveable> result) {
		for (TreeObject child : parent.getChildren()) {
			Saveable s = child.getAdapter(Saveable.class);
			if (s != null)
				result.add(s);
			else if (child instanceof TreeParent)
				collectSaveables((TreeParent) child, result);
		}
	}

	/** For each selected node, its own saveable or else the nearest one above it. */
	public Saveable[] getActiveSaveables() {
		Set<Saveable> result = new LinkedHashSet<>();
		for (Object o : selection().toList())
			for (TreeObject node = (TreeObject) o; node != null; node = node.getParent()) {
				Saveable s = node.getAdapter(Saveable.class);
				if (s != null) {
					result.add(s);
					break;
				}
			}
		return result.toArray(new Saveable[0]);
	}

	public void doSave(IProgressMonitor monitor) {
		List<Saveable> dirty = new ArrayList<>();
		for (Saveable s : getActiveSaveables())
			if (s.isDirty())
				dirty.add(s);
		TreeObjectSaveable.setSaveAllBeingCalled(dirty.size() > 1);
		try {
			for (Saveable s : dirty)
				s.doSave(monitor);
		} catch (CoreException e) {
			ErrorDialog.openError(getSite().getShell(), "Save", "Unable to save", e.getStatus());
		} finally {
			TreeObjectSaveable.setSaveAllBeingCalled(false);
			refreshLater(manager.getProductTreeRoot());
		}
	}

	/** The node's own Save As, else the configuration save of a node that can write its configuration. */
	public void doSaveAs() {
		Object first = selection().getFirstElement();
		SimpleSaveablePart part = Adapters.adapt(first, SimpleSaveablePart.class);
		if (part != null && part.isSaveAsAllowed()) {
			part.doSaveAs();
		} else if (Adapters.adapt(first, IConfigDumpRoot.class) != null) {
			SaveFolderConfigAction action = new SaveFolderConfigAction();
			action.setActivePart(null, this);
			action.selectionChanged(null, selection());
			action.run(null);
		}
	}

	public boolean isDirty() {
		for (Saveable s : getActiveSaveables())
			if (s.isDirty())
				return true;
		return false;
	}

	public boolean isSaveAsAllowed() {
		Object first = selection().getFirstElement();
		SimpleSaveablePart part = Adapters.adapt(first, SimpleSaveablePart.class);
		return part != null ? part.isSaveAsAllowed() : Adapters.adapt(first, IConfigDumpRoot.class) != null;
	}

	/** The workbench asks about every dirty node when it closes. */
	public boolean isSaveOnCloseNeeded() {
		for (Saveable s : getSaveables())
			if (s.isDirty())
				return true;
		return false;
	}
}
