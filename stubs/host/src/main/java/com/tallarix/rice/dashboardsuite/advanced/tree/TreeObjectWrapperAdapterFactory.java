/* Stand-in for the maker's dashboard suite: adapts tree-node wrappers (IAdaptableWrapper) to the wrapped object of a type and to its adapters. */
package com.tallarix.rice.dashboardsuite.advanced.tree;

import com.tallarix.rice.dashboardsuite.IAdaptableWrapper;

import org.eclipse.core.runtime.IAdaptable;
import org.eclipse.core.runtime.IAdapterFactory;
import org.eclipse.core.runtime.Platform;

public class TreeObjectWrapperAdapterFactory implements IAdapterFactory {
	private final Class<?> type;
	private final Class<?>[] adapterTypes;

	public TreeObjectWrapperAdapterFactory(Class<?> type) {
		this(type, new Class<?>[0]);
	}

	public TreeObjectWrapperAdapterFactory(Class<?> type, Class<?>[] adapterTypes) {
		this.type = type;
		this.adapterTypes = adapterTypes;
	}

	public void register() {
		Platform.getAdapterManager().registerAdapters(this, IAdaptableWrapper.class);
	}

	public void unregister() {
		Platform.getAdapterManager().unregisterAdapters(this, IAdaptableWrapper.class);
	}

	public <T> T getAdapter(Object adaptableObject, Class<T> adapterType) {
		IAdaptable wrapped = ((IAdaptableWrapper) adaptableObject).getAdaptable();
		while (wrapped instanceof IAdaptableWrapper && !type.isInstance(wrapped))
			wrapped = ((IAdaptableWrapper) wrapped).getAdaptable();
		if (!type.isInstance(wrapped))
			return null;
		if (adapterType.isInstance(wrapped))
			return adapterType.cast(wrapped);
		return wrapped.getAdapter(adapterType);
	}

	public Class<?>[] getAdapterList() {
		Class<?>[] list = new Class<?>[adapterTypes.length + 1];
		list[0] = type;
		System.arraycopy(adapterTypes, 0, list, 1, adapterTypes.length);
		return list;
	}
}
