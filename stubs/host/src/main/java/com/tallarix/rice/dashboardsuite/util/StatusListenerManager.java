/* Stand-in for the maker's dashboard suite: the status listeners of one status provider. */
package com.tallarix.rice.dashboardsuite.util;

import java.util.concurrent.CopyOnWriteArrayList;

public class StatusListenerManager {
	private final CopyOnWriteArrayList<IStatusListener> listeners = new CopyOnWriteArrayList<>();

	public void addListener(IStatusListener listener) {
		listeners.addIfAbsent(listener);
	}

	public void removeListener(IStatusListener listener) {
		listeners.remove(listener);
	}

	public void removeAllListeners() {
		listeners.clear();
	}

	public void fireStatusChanged(IStatusProvider provider, int status, String text) {
		for (IStatusListener l : listeners)
			l.statusChanged(provider, status, text);
	}
}
