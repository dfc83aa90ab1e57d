/* Stand-in for the maker's dashboard suite: hears the end of each index XML update. */
package com.tallarix.rice.dashboardsuite.tree.xmlbased;

public interface ISelfUpdateListener {
	void updateComplete(boolean success);

	void updateException(Exception ex);
}
