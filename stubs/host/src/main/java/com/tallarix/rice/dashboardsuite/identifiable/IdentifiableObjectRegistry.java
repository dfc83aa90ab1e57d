/* Stand-in for the maker's dashboard suite: finds live identifiable objects by primary (or secondary) id. */
package com.tallarix.rice.dashboardsuite.identifiable;

import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.CopyOnWriteArrayList;
import java.util.function.Consumer;

public class IdentifiableObjectRegistry {
	private final Map<String, IIdentifiableObject> objects = new ConcurrentHashMap<>();
	private final CopyOnWriteArrayList<Consumer<IIdentifiableObject>> registryListeners = new CopyOnWriteArrayList<>();

	private final IIdentifiableObjectListener listener = new IIdentifiableObjectListener() {
		public void identifiersChanged(IdentifiableObjectEvent e) {
			put(e.identifiableObject);
		}

		public void objectClosed(IdentifiableObjectEvent e) {
			drop(e.identifiableObject);
		}
	};

	public void addIdentifiableObject(IIdentifiableObject object) {
		object.addIdentifiableObjectListener(listener);
		put(object);
	}

	private void put(IIdentifiableObject object) {
		drop(object);
		String id = object.getPrimaryIdentifier();
		if (id == null)
			return;
		objects.put(id, object);
		for (Consumer<IIdentifiableObject> l : registryListeners)
			l.accept(object);
	}

	private void drop(IIdentifiableObject object) {
		objects.entrySet().removeIf(en -> en.getValue() == object);
	}

	public IIdentifiableObject findIdentifiableObject(String id) {
		if (id == null)
			return null;
		IIdentifiableObject found = objects.get(id);
		if (found != null)
			return found;
		for (IIdentifiableObject o : objects.values()) {
			String[] secondary = o.getSecondaryIdentifiers();
			if (secondary != null)
				for (String s : secondary)
					if (id.equals(s))
						return o;
		}
		return null;
	}

	/** The listener hears every object registered, or registered again under a new primary id. */
	public void addRegistryListener(Consumer<IIdentifiableObject> l) {
		registryListeners.addIfAbsent(l);
	}

	public void removeRegistryListener(Consumer<IIdentifiableObject> l) {
		registryListeners.remove(l);
	}
}
