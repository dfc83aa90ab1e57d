/* Stand-in for the maker's dashboard suite: a tree node the user can remove. */
package com.tallarix.rice.dashboardsuite.tree;

public interface IRemovableTreeObject {
	boolean isRemoveEnabled();

	void close();
}
