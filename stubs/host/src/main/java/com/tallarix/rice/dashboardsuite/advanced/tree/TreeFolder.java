/* Stand-in for the maker's dashboard suite: a user folder in an advanced product tree. */
package com.tallarix.rice.dashboardsuite.advanced.tree;

import com.tallarix.rice.dashboardsuite.tree.TreeParent;

public class TreeFolder extends TreeParent {
	private final String name;

	public TreeFolder(String name) {
		this.name = name;
	}

	public String getDisplayName() {
		return name;
	}
}
