/* Stand-in for the maker's dashboard suite: the root of an advanced product tree, holding the user's custom folders. */
package com.tallarix.rice.dashboardsuite.advanced.tree;

import com.tallarix.rice.dashboardsuite.tree.TreeParent;

public class AdvancedProductTreeRoot extends TreeParent {
	private final TreeFolder customFolderRoot = new TreeFolder("Custom Folders");

	public AdvancedProductTreeRoot() {
		addChild(customFolderRoot);
	}

	public TreeParent getCustomFolderRoot() {
		return customFolderRoot;
	}

	public String getDisplayName() {
		return "Products";
	}
}
