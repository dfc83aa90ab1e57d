/* Stand-in for the maker's dashboard suite: a tree node that reloads itself from its source. */
package com.tallarix.rice.dashboardsuite.tree;

public interface IReloadableObject {
	void reload() throws ReloadException;
}
