/* Stand-in for the maker's dashboard suite: a user folder in an advanced product tree. */
package com.tallarix.rice.dashboardsuite.advanced.tree;

import com.tallarix.rice.dashboardsuite.tree.TreeParent;

public class TreeFolder extends TreeParent implements IRenamableTreeObject {
	private String name;

	public TreeFolder(String name) {
		this.name = name;
	}

	public String getDisplayName() {
		return name;
	}

	public String getRenamablePortion() {
		return name;
	}

	public boolean isRenameEnabled() {
		return true;
	}

	public void setRenamablePortion(String newName) {
		name = newName;
		fireChange(this);
	}
}
