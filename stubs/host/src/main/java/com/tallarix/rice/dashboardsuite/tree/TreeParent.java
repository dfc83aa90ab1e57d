/* Stand-in for the maker's dashboard suite: a tree node with children; follows their close and replacement. */
package com.tallarix.rice.dashboardsuite.tree;

import java.util.Arrays;
import java.util.Collections;
import java.util.Comparator;
import java.util.List;
import java.util.concurrent.CopyOnWriteArrayList;

public abstract class TreeParent extends TreeObject {
	private final List<TreeObject> children = new CopyOnWriteArrayList<>();
	private volatile Comparator<TreeObject> comparator;

	private final ITreeObjectListener childListener = new ITreeObjectListener() {
		public void treeObjectUpdated(TreeObject obj) {
		}

		public void treeObjectClosed(TreeObject obj) {
			removeChild(obj);
		}

		public void replaceTreeObject(TreeObject oldObject, TreeObject newObject) {
			replaceChild(oldObject, newObject);
		}
	};

	public void setComparator(Comparator<TreeObject> comparator) {
		this.comparator = comparator;
	}

	public void addChild(TreeObject child) {
		synchronized (children) {
			if (indexOfChild(child) >= 0)
				return;
			children.add(child);
		}
		child.setParent(this);
		child.addTreeObjectListener(childListener);
		fireChange(this);
	}

	public void removeChild(TreeObject child) {
		removeChild(child, true);
	}

	public boolean removeChild(TreeObject child, boolean fireEvent) {
		synchronized (children) {
			int i = indexOfChild(child);
			if (i < 0)
				return false;
			children.remove(i);
		}
		detach(child);
		if (fireEvent)
			fireChange(this);
		return true;
	}

	protected void replaceChild(TreeObject oldChild, TreeObject newChild) {
		synchronized (children) {
			int i = indexOfChild(oldChild);
			if (i < 0)
				return;
			children.set(i, newChild);
		}
		detach(oldChild);
		newChild.setParent(this);
		newChild.addTreeObjectListener(childListener);
		fireChange(this);
	}

	public void clearChildren() {
		List<TreeObject> old;
		synchronized (children) {
			old = List.copyOf(children);
			children.clear();
		}
		for (TreeObject child : old)
			detach(child);
		if (!old.isEmpty())
			fireChange(this);
	}

	/** Stops following a child that left; it keeps another parent it was given meanwhile. */
	private void detach(TreeObject child) {
		child.removeTreeObjectListener(childListener);
		if (child.getParent() == this)
			child.setParent(null);
	}

	private int indexOfChild(TreeObject child) {
		for (int i = 0; i < children.size(); i++)
			if (children.get(i) == child)
				return i;
		return -1;
	}

	public boolean hasChildren() {
		return !children.isEmpty();
	}

	/** The children in the comparator's order. */
	public TreeObject[] getChildren() {
		TreeObject[] result = children.toArray(new TreeObject[0]);
		Comparator<TreeObject> c = comparator;
		if (c != null)
			Arrays.sort(result, c);
		return result;
	}

	/** The children in the order they were added. */
	public List<TreeObject> getChildList() {
		return Collections.unmodifiableList(children);
	}

	public Iterable<TreeObject> getUnsortedChildren() {
		return getChildList();
	}
}
