/* Stand-in for the maker's dashboard suite: hears status changes of a status provider. */
package com.tallarix.rice.dashboardsuite.util;

public interface IStatusListener {
	void statusChanged(IStatusProvider provider, int status, String text);
}
