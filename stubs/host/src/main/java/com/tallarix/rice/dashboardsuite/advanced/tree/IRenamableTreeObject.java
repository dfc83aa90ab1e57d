/* Stand-in for the maker's dashboard suite: a tree node whose name the user can change. */
package com.tallarix.rice.dashboardsuite.advanced.tree;

public interface IRenamableTreeObject {
	String getRenamablePortion();

	boolean isRenameEnabled();

	void setRenamablePortion(String newName);
}
