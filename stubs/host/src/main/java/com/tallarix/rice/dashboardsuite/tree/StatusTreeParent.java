/* Stand-in for the maker's dashboard suite: a tree parent with a status level and status listeners. */
package com.tallarix.rice.dashboardsuite.tree;

import com.tallarix.rice.dashboardsuite.util.IStatusListener;
import com.tallarix.rice.dashboardsuite.util.IStatusProvider;
import com.tallarix.rice.dashboardsuite.util.StatusListenerManager;

import java.util.Comparator;

public abstract class StatusTreeParent extends TreeParent implements IStatusProvider {
	private final StatusListenerManager statusListeners = new StatusListenerManager();

	public StatusTreeParent(Comparator<TreeObject> comparator, boolean statusSuppressed) {
		setComparator(comparator);
	}

	public StatusListenerManager getStatusListenerManager() {
		return statusListeners;
	}

	public void addStatusListener(IStatusListener listener) {
		statusListeners.addListener(listener);
	}

	public void removeStatusListener(IStatusListener listener) {
		statusListeners.removeListener(listener);
	}
}
