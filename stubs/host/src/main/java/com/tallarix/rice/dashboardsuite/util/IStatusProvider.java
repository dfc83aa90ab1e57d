/* Stand-in for the maker's dashboard suite: an object with a status level (0 green, 1 yellow, 2 red, 3 gray) and message. */
package com.tallarix.rice.dashboardsuite.util;

public interface IStatusProvider {
	int getStatus();

	String getStatusMessage();
}
