/* Stand-in for the maker's dashboard suite: shows a tree node a second time elsewhere in the tree, optionally under another name. */
package com.tallarix.rice.dashboardsuite.advanced.tree;

import com.tallarix.rice.dashboardsuite.IAdaptableWrapper;
import com.tallarix.rice.dashboardsuite.tree.ITreeObjectListener;
import com.tallarix.rice.dashboardsuite.tree.TreeObject;
import com.tallarix.rice.dashboardsuite.tree.TreeParent;
import com.tallarix.rice.dashboardsuite.util.IImageDescriptorProvider;

import org.eclipse.core.runtime.IAdaptable;
import org.eclipse.jface.resource.ImageDescriptor;

public class MovableTreeObjectWrapper extends TreeParent implements IAdaptableWrapper, IImageDescriptorProvider {
	private TreeObject wrapped;
	private final String nameOverride;
	private final boolean prefixOnly;

	private final ITreeObjectListener listener = new ITreeObjectListener() {
		public void treeObjectUpdated(TreeObject obj) {
			fireChange(obj == wrapped ? MovableTreeObjectWrapper.this : obj);
		}

		public void treeObjectClosed(TreeObject obj) {
			if (obj == wrapped)
				fireClosed(MovableTreeObjectWrapper.this);
		}

		public void replaceTreeObject(TreeObject oldObject, TreeObject newObject) {
			if (oldObject == wrapped) {
				oldObject.removeTreeObjectListener(this);
				wrapped = newObject;
				newObject.addTreeObjectListener(this);
				fireChange(MovableTreeObjectWrapper.this);
			}
		}
	};

	public MovableTreeObjectWrapper(TreeObject wrapped, String nameOverride) {
		this(wrapped, nameOverride, false);
	}

	/** With prefixOnly the override is put before the wrapped node's name instead of replacing it. */
	public MovableTreeObjectWrapper(TreeObject wrapped, String nameOverride, boolean prefixOnly) {
		this.wrapped = wrapped;
		this.nameOverride = nameOverride;
		this.prefixOnly = prefixOnly;
		wrapped.addTreeObjectListener(listener);
	}

	public TreeObject getWrapped() {
		return wrapped;
	}

	public String getNameOverride() {
		return nameOverride;
	}

	public IAdaptable getAdaptable() {
		return wrapped;
	}

	public String getDisplayName() {
		if (nameOverride == null || nameOverride.isEmpty())
			return wrapped.getDisplayName();
		return prefixOnly ? nameOverride + wrapped.getDisplayName() : nameOverride;
	}

	public ImageDescriptor getImageDescriptor(int size) {
		return wrapped instanceof IImageDescriptorProvider ? ((IImageDescriptorProvider) wrapped).getImageDescriptor(size) : null;
	}

	public boolean hasChildren() {
		return wrapped instanceof TreeParent && ((TreeParent) wrapped).hasChildren();
	}

	public TreeObject[] getChildren() {
		return wrapped instanceof TreeParent ? ((TreeParent) wrapped).getChildren() : new TreeObject[0];
	}

	public void close() {
		wrapped.removeTreeObjectListener(listener);
		fireClosed(this);
	}

	public <T> T getAdapter(Class<T> adapter) {
		if (adapter.isInstance(this))
			return adapter.cast(this);
		return wrapped.getAdapter(adapter);
	}
}
