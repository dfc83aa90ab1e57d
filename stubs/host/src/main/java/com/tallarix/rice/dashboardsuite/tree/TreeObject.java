/* Stand-in for the maker's dashboard suite: a node of the product tree (adaptable, labelled through an IWorkbenchAdapter). */
package com.tallarix.rice.dashboardsuite.tree;

import com.tallarix.rice.dashboardsuite.util.IImageDescriptorProvider;

import java.util.concurrent.CopyOnWriteArrayList;

import org.eclipse.core.runtime.IAdaptable;
import org.eclipse.core.runtime.Platform;
import org.eclipse.jface.resource.ImageDescriptor;
import org.eclipse.jface.util.IPropertyChangeListener;
import org.eclipse.jface.util.PropertyChangeEvent;
import org.eclipse.ui.model.IWorkbenchAdapter;

public abstract class TreeObject implements IAdaptable {
	private static final IWorkbenchAdapter WORKBENCH_ADAPTER = new IWorkbenchAdapter() {
		public Object[] getChildren(Object o) {
			return o instanceof TreeParent ? ((TreeParent) o).getChildren() : new Object[0];
		}

		public ImageDescriptor getImageDescriptor(Object o) {
			return o instanceof IImageDescriptorProvider ? ((IImageDescriptorProvider) o).getImageDescriptor(16) : null;
		}

		public String getLabel(Object o) {
			String name = ((TreeObject) o).getDisplayName();
			return name != null ? name : "";
		}

		public Object getParent(Object o) {
			return ((TreeObject) o).getParent();
		}
	};

	private volatile TreeParent parent;
	private volatile boolean hidden;
	private final CopyOnWriteArrayList<ITreeObjectListener> treeListeners = new CopyOnWriteArrayList<>();
	private final CopyOnWriteArrayList<IPropertyChangeListener> propertyListeners = new CopyOnWriteArrayList<>();

	public abstract String getDisplayName();

	public TreeParent getParent() {
		return parent;
	}

	public void setParent(TreeParent parent) {
		this.parent = parent;
	}

	public TreeObject getRoot() {
		TreeObject o = this;
		while (o.getParent() != null)
			o = o.getParent();
		return o;
	}

	public boolean isHidden() {
		return hidden;
	}

	public void setHidden(boolean hidden) {
		if (this.hidden != hidden) {
			this.hidden = hidden;
			TreeParent p = parent;
			fireChange(p != null ? p : this);
		}
	}

	public void refresh() {
		fireChange(this);
	}

	public void close() {
		fireClosed(this);
	}

	@SuppressWarnings("unchecked")
	public <T> T getAdapter(Class<T> adapter) {
		if (adapter.isInstance(this))
			return (T) this;
		if (adapter == IWorkbenchAdapter.class)
			return (T) WORKBENCH_ADAPTER;
		return Platform.getAdapterManager().getAdapter(this, adapter);
	}

	public void addTreeObjectListener(ITreeObjectListener listener) {
		treeListeners.addIfAbsent(listener);
	}

	public void removeTreeObjectListener(ITreeObjectListener listener) {
		treeListeners.remove(listener);
	}

	protected void fireChange(TreeObject sender) {
		for (ITreeObjectListener l : treeListeners)
			l.treeObjectUpdated(sender);
	}

	protected void fireClosed(TreeObject sender) {
		for (ITreeObjectListener l : treeListeners)
			l.treeObjectClosed(sender);
	}

	protected void fireReplace(TreeObject oldObject, TreeObject newObject) {
		for (ITreeObjectListener l : treeListeners)
			l.replaceTreeObject(oldObject, newObject);
	}

	public void addPropertyChangeListener(IPropertyChangeListener listener) {
		propertyListeners.addIfAbsent(listener);
	}

	public void removePropertyChangeListener(IPropertyChangeListener listener) {
		propertyListeners.remove(listener);
	}

	public void removeAllPropertyChangeListeners() {
		propertyListeners.clear();
	}

	public void firePropertyChange(PropertyChangeEvent event) {
		for (IPropertyChangeListener l : propertyListeners)
			l.propertyChange(event);
	}
}
