/* Stand-in for the maker's dashboard suite: a progress monitor with a Cancel button that can be enabled and handled. */
package com.tallarix.rice.dashboardsuite.ui;

import org.eclipse.core.runtime.IProgressMonitor;

public interface IProgressMonitorDashBoard extends IProgressMonitor {
	void setCancelHandler(Runnable handler);

	boolean isCancelEnabled();

	void setCancelEnabled(boolean enabled);
}
