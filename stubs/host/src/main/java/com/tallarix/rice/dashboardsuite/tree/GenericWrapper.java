/* Stand-in for the maker's dashboard suite: a checkable copy of a tree node (1 checked, 2 partial, 3 unchecked); a branch's state comes from its children. */
package com.tallarix.rice.dashboardsuite.tree;

import org.eclipse.jface.util.PropertyChangeEvent;

public class GenericWrapper extends TreeParent {
	private final TreeObject wrapped;
	private int checkedState = 3;

	public GenericWrapper(TreeObject wrapped) {
		this.wrapped = wrapped;
	}

	public TreeObject getWrapped() {
		return wrapped;
	}

	public String getDisplayName() {
		return wrapped != null ? wrapped.getDisplayName() : "";
	}

	public int getCheckedState() {
		if (!hasChildren())
			return checkedState;
		boolean checked = false, unchecked = false;
		for (TreeObject child : getChildList()) {
			GenericWrapper w = (GenericWrapper) child;
			if (!w.isCheckEnabled())
				continue;
			int s = w.getCheckedState();
			checked |= s == 1 || s == 2;
			unchecked |= s == 3 || s == 2;
		}
		return checked ? (unchecked ? 2 : 1) : 3;
	}

	public void setCheckedState(int state) {
		if (hasChildren()) {
			for (TreeObject child : getChildList())
				if (((GenericWrapper) child).isCheckEnabled())
					((GenericWrapper) child).setCheckedState(state);
		} else if (isCheckEnabled() && checkedState != state) {
			int old = checkedState;
			checkedState = state;
			firePropertyChange(new PropertyChangeEvent(this, "CheckState", old, state));
		}
	}

	public boolean isCheckEnabled() {
		for (TreeObject child : getChildList())
			if (((GenericWrapper) child).isCheckEnabled())
				return true;
		return false;
	}

	public int getUncheckedCheckableCount() {
		int count = 0;
		for (TreeObject child : getChildList())
			count += ((GenericWrapper) child).getUncheckedCheckableCount();
		return count;
	}
}
