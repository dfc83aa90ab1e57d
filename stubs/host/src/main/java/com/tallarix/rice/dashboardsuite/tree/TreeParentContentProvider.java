/* Stand-in for the maker's dashboard suite: tree content from TreeParent children (the input itself is not shown). */
package com.tallarix.rice.dashboardsuite.tree;

import org.eclipse.jface.viewers.ITreeContentProvider;

public class TreeParentContentProvider implements ITreeContentProvider {
	public Object[] getElements(Object input) {
		return getChildren(input);
	}

	public Object[] getChildren(Object parent) {
		return parent instanceof TreeParent ? ((TreeParent) parent).getChildren() : new Object[0];
	}

	public Object getParent(Object element) {
		return element instanceof TreeObject ? ((TreeObject) element).getParent() : null;
	}

	public boolean hasChildren(Object element) {
		return element instanceof TreeParent && ((TreeParent) element).hasChildren();
	}
}
