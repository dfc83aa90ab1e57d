/* Stand-in for the maker's dashboard suite: an editor input naming an object by primary id; finds it through the registry, now or once it appears, and keeps state across restarts. */
package com.tallarix.rice.dashboardsuite.editor;

import com.tallarix.rice.dashboardsuite.identifiable.IIdentifiableObject;
import com.tallarix.rice.dashboardsuite.identifiable.IIdentifiableObjectListener;
import com.tallarix.rice.dashboardsuite.identifiable.IdentifiableObjectEvent;
import com.tallarix.rice.dashboardsuite.identifiable.IdentifiableObjectRegistry;
import com.tallarix.rice.dashboardsuite.identifiable.IdentifiableObjectRegistryFactory;
import com.tallarix.rice.dashboardsuite.util.IConditionallyPersistableElement;
import com.tallarix.rice.dashboardsuite.util.IImageDescriptorProvider;

import java.util.List;
import java.util.Map;
import java.util.Objects;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.CopyOnWriteArrayList;
import java.util.concurrent.atomic.AtomicInteger;
import java.util.function.Consumer;

import org.eclipse.core.runtime.IAdaptable;
import org.eclipse.jface.resource.ImageDescriptor;
import org.eclipse.ui.IEditorInput;
import org.eclipse.ui.IMemento;
import org.eclipse.ui.IPersistableElement;
import org.eclipse.ui.XMLMemento;

public class IdentifiableObjectEditorInput implements IEditorInput, IDelayedInput, IPersistableElement {
	public static final String FACTORY_ID = "com.tallarix.rice.dashboardsuite.editor.IdentifiableObjectEditorInputFactory";

	/** Elements registered by editors (or their restored mementos), per primary id and editor hint. */
	private static final Map<String, Map<String, Object>> PERSISTABLES = new ConcurrentHashMap<>();
	private static final AtomicInteger DUPLICATES = new AtomicInteger();

	private volatile String primaryIdentifier;
	private final String editorHint;
	private final int duplicate;
	private final Map<String, Object> persistables;
	private volatile IIdentifiableObject object;
	private volatile String name;
	private volatile boolean active;
	private int useCount;
	private final List<IDelayedInputListener> listeners = new CopyOnWriteArrayList<>();

	private final Consumer<IIdentifiableObject> registryListener = o -> {
		if (object == null && primaryIdentifier != null && primaryIdentifier.equals(o.getPrimaryIdentifier()))
			setObject(o);
	};

	private final IIdentifiableObjectListener objectListener = new IIdentifiableObjectListener() {
		public void identifiersChanged(IdentifiableObjectEvent e) {
			String id = e.identifiableObject.getPrimaryIdentifier();
			if (id != null)
				primaryIdentifier = id;
		}

		public void objectClosed(IdentifiableObjectEvent e) {
			e.identifiableObject.removeIdentifiableObjectListener(this);
			synchronized (IdentifiableObjectEditorInput.this) {
				if (object != e.identifiableObject)
					return;
				name = e.identifiableObject.getDescription();
				object = null;
			}
			if (active && !listeners.isEmpty())
				watchRegistry();
		}
	};

	public IdentifiableObjectEditorInput(IIdentifiableObject object) {
		this(object, null);
	}

	public IdentifiableObjectEditorInput(IIdentifiableObject object, String editorHint) {
		this(object.getPrimaryIdentifier(), editorHint, object.getDescription(), 0);
		this.object = object;
	}

	IdentifiableObjectEditorInput(String primaryIdentifier, String editorHint, String name, int duplicate) {
		this.primaryIdentifier = primaryIdentifier;
		this.editorHint = editorHint;
		this.name = name;
		this.duplicate = duplicate;
		persistables = PERSISTABLES.computeIfAbsent(primaryIdentifier + "\n" + editorHint, k -> new ConcurrentHashMap<>());
	}

	/** Restores an input saved by saveState; its object is looked up in the registry. */
	static IdentifiableObjectEditorInput restore(IMemento memento) {
		IdentifiableObjectEditorInput input = new IdentifiableObjectEditorInput(memento.getString("id"), memento.getString("hint"), memento.getString("name"), 0);
		for (IMemento child : memento.getChildren("persistable"))
			input.persistables.putIfAbsent(child.getString("key"), child);
		input.refreshInput();
		return input;
	}

	private static IdentifiableObjectRegistry registry() {
		return IdentifiableObjectRegistryFactory.getIdentifiableObjectRegistry();
	}

	private void setObject(IIdentifiableObject o) {
		List<IDelayedInputListener> waiting;
		synchronized (this) {
			IIdentifiableObject old = object;
			if (old == o)
				return;
			if (old != null) {
				name = old.getDescription();
				old.removeIdentifiableObjectListener(objectListener);
			}
			object = o;
			registry().removeRegistryListener(registryListener);
			if (active)
				o.addIdentifiableObjectListener(objectListener);
			waiting = List.copyOf(listeners);
			listeners.clear();
		}
		for (IDelayedInputListener l : waiting)
			l.inputInitialized(this);
	}

	public void addDelayedInputListener(IDelayedInputListener listener) {
		boolean resolved;
		synchronized (this) {
			if (!active) {
				active = true;
				if (object != null)
					object.addIdentifiableObjectListener(objectListener);
			}
			resolved = object != null;
			if (!resolved && !listeners.contains(listener))
				listeners.add(listener);
		}
		if (resolved)
			listener.inputInitialized(this);
		else
			watchRegistry();
	}

	/** Waits for the object to be registered, and takes it if it already is. */
	private void watchRegistry() {
		registry().addRegistryListener(registryListener);
		IIdentifiableObject found = registry().findIdentifiableObject(primaryIdentifier);
		if (found != null && object == null)
			setObject(found);
	}

	public void removeDelayedInputListener(IDelayedInputListener listener) {
		listeners.remove(listener);
	}

	/** Looks the object up again by primary id (an object that changed its id is followed). */
	public void refreshInput() {
		IIdentifiableObject o = object;
		if (o != null && o.getPrimaryIdentifier() != null)
			primaryIdentifier = o.getPrimaryIdentifier();
		IIdentifiableObject found = registry().findIdentifiableObject(primaryIdentifier);
		if (found != null) {
			setObject(found);
		} else if (o != null) {
			o.removeIdentifiableObjectListener(objectListener);
			synchronized (this) {
				object = null;
			}
		}
	}

	public boolean isIntialized() {
		return object != null;
	}

	public IIdentifiableObject getIdentifiableObject() {
		return object;
	}

	public String getPrimaryIdentifier() {
		return primaryIdentifier;
	}

	public String getEditorHint() {
		return editorHint;
	}

	public synchronized int getUseCount() {
		return useCount;
	}

	public synchronized void incrementUseCount() {
		useCount++;
	}

	/** Called when an editor on this input closes; the last one stops following the object. */
	public void editorClosed() {
		synchronized (this) {
			if (--useCount > 0)
				return;
			useCount = 0;
		}
		active = false;
		listeners.clear();
		registry().removeRegistryListener(registryListener);
		IIdentifiableObject o = object;
		if (o != null)
			o.removeIdentifiableObjectListener(objectListener);
	}

	public IdentifiableObjectEditorInput createDuplicate() {
		IdentifiableObjectEditorInput copy = new IdentifiableObjectEditorInput(primaryIdentifier, editorHint, name, DUPLICATES.incrementAndGet());
		copy.object = object;
		return copy;
	}

	/** The element registered under id, or after a restart the memento it saved. */
	public Object getPersistableElement(String id) {
		return persistables.get(id);
	}

	public void registerPersistable(String id, IConditionallyPersistableElement element) {
		persistables.put(id, element);
	}

	/** The host calls this while the last editor on this input closes: what its elements save now is kept for the next editor. */
	public void editorClosing() {
		if (getUseCount() > 1)
			return;
		for (Map.Entry<String, Object> e : persistables.entrySet())
			if (e.getValue() instanceof IConditionallyPersistableElement && ((IConditionallyPersistableElement) e.getValue()).isPersistable()) {
				XMLMemento memento = XMLMemento.createWriteRoot("persistable");
				((IConditionallyPersistableElement) e.getValue()).saveState(memento);
				persistables.put(e.getKey(), memento);
			}
	}

	public void saveState(IMemento memento) {
		memento.putString("id", primaryIdentifier);
		if (editorHint != null)
			memento.putString("hint", editorHint);
		memento.putString("name", getName());
		for (Map.Entry<String, Object> e : persistables.entrySet()) {
			Object value = e.getValue();
			if (value instanceof IConditionallyPersistableElement && !((IConditionallyPersistableElement) value).isPersistable())
				continue;
			IMemento child = memento.createChild("persistable");
			child.putString("key", e.getKey());
			if (value instanceof IMemento) {
				child.putMemento((IMemento) value);
				child.putString("key", e.getKey());
			} else if (value instanceof IPersistableElement) {
				child.putString("factory", ((IPersistableElement) value).getFactoryId());
				((IPersistableElement) value).saveState(child);
			}
		}
	}

	public String getFactoryId() {
		return FACTORY_ID;
	}

	public boolean exists() {
		return true;
	}

	public ImageDescriptor getImageDescriptor() {
		IIdentifiableObject o = object;
		return o instanceof IImageDescriptorProvider ? ((IImageDescriptorProvider) o).getImageDescriptor(16) : null;
	}

	public String getName() {
		IIdentifiableObject o = object;
		String n = o != null ? o.getDescription() : name;
		return n != null ? n : String.valueOf(primaryIdentifier);
	}

	public IPersistableElement getPersistable() {
		return this;
	}

	public String getToolTipText() {
		return getName();
	}

	public <T> T getAdapter(Class<T> adapter) {
		IIdentifiableObject o = object;
		if (adapter.isInstance(o))
			return adapter.cast(o);
		if (o instanceof IAdaptable)
			return ((IAdaptable) o).getAdapter(adapter);
		return null;
	}

	public boolean equals(Object obj) {
		if (!(obj instanceof IdentifiableObjectEditorInput))
			return false;
		IdentifiableObjectEditorInput other = (IdentifiableObjectEditorInput) obj;
		IIdentifiableObject mine = object, theirs = other.object;
		boolean same = mine != null && theirs != null ? mine == theirs : Objects.equals(primaryIdentifier, other.primaryIdentifier);
		return same && Objects.equals(editorHint, other.editorHint) && duplicate == other.duplicate;
	}

	public int hashCode() {
		return Objects.hash(editorHint, duplicate);
	}
}
