/* Stand-in for the maker's dashboard suite: orders tree nodes by category, then display name. */
package com.tallarix.rice.dashboardsuite.tree;

import java.util.Comparator;

public class ConnectableTreeObjectNodeOrderComparator implements Comparator<TreeObject> {
	private static final ConnectableTreeObjectNodeOrderComparator DEFAULT = new ConnectableTreeObjectNodeOrderComparator();

	public static Comparator<TreeObject> getDefault() {
		return DEFAULT;
	}

	public int compare(TreeObject a, TreeObject b) {
		int c = key(a, true).compareTo(key(b, true));
		return c != 0 ? c : key(a, false).compareToIgnoreCase(key(b, false));
	}

	private static String key(TreeObject o, boolean category) {
		String s = category ? (o instanceof IConnectableTreeObject ? ((IConnectableTreeObject) o).getCategory() : null) : o.getDisplayName();
		return s != null ? s : "";
	}
}
