/* Stand-in for the maker's dashboard suite: hears updates, close and replacement of a tree node. */
package com.tallarix.rice.dashboardsuite.tree;

public interface ITreeObjectListener {
	void treeObjectUpdated(TreeObject obj);

	void treeObjectClosed(TreeObject obj);

	void replaceTreeObject(TreeObject oldObject, TreeObject newObject);
}
