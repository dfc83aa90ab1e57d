/* Stand-in for the maker's dashboard suite: a checkable branch that only groups other checkable nodes. */
package com.tallarix.rice.dashboardsuite.tree;

public class GenericWrapperHierarchyNode extends GenericWrapper {
	public GenericWrapperHierarchyNode(TreeObject wrapped) {
		super(wrapped);
	}

	/** The number of check-enabled nodes below this one. */
	public int getCheckableCount() {
		return count(this);
	}

	private static int count(GenericWrapper node) {
		int n = 0;
		for (TreeObject child : node.getChildList()) {
			GenericWrapper w = (GenericWrapper) child;
			if (!(w instanceof GenericWrapperHierarchyNode) && w.isCheckEnabled())
				n++;
			n += count(w);
		}
		return n;
	}
}
