/* Stand-in for the maker's dashboard suite: a tree node the Refresh action reloads. */
package com.tallarix.rice.dashboardsuite.util;

public interface IRefreshableObject {
	boolean isRefreshEnabled();

	void refresh();
}
