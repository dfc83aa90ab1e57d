/* Stand-in for the maker's dashboard suite: told when a delayed image has loaded. */
package com.tallarix.rice.dashboardsuite.ui;

public interface IDelayedImageListener {
	void imageReady(DelayedImageDescriptor descriptor);
}
