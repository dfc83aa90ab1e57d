/* Stand-in for the maker's dashboard suite: the listeners of one identifiable object; works out whether the primary id changed. */
package com.tallarix.rice.dashboardsuite.identifiable;

import java.util.Objects;
import java.util.concurrent.CopyOnWriteArrayList;

public class IdentifiableObjectListenerManager {
	private final CopyOnWriteArrayList<IIdentifiableObjectListener> listeners = new CopyOnWriteArrayList<>();
	private String lastPrimary;

	public IdentifiableObjectListenerManager(IIdentifiableObject owner) {
		lastPrimary = owner.getPrimaryIdentifier();
	}

	public void addListener(IIdentifiableObjectListener listener) {
		listeners.addIfAbsent(listener);
	}

	public void removeListener(IIdentifiableObjectListener listener) {
		listeners.remove(listener);
	}

	public void removeAllListeners() {
		listeners.clear();
	}

	public void fireIdentifiersChanged(IIdentifiableObject object) {
		String primary = object.getPrimaryIdentifier();
		boolean changed;
		synchronized (this) {
			changed = !Objects.equals(primary, lastPrimary);
			lastPrimary = primary;
		}
		IdentifiableObjectEvent e = new IdentifiableObjectEvent(object, changed);
		for (IIdentifiableObjectListener l : listeners)
			l.identifiersChanged(e);
	}

	public void fireObjectClosed(IIdentifiableObject object) {
		IdentifiableObjectEvent e = new IdentifiableObjectEvent(object, false);
		for (IIdentifiableObjectListener l : listeners)
			l.objectClosed(e);
	}
}
