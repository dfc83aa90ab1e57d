/* Stand-in for the maker's style library: the widget descriptors known by id. */
package com.tallarix.gear.style.elementfactories;

import java.util.LinkedHashMap;
import java.util.Map;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
 * One descriptor per id, and a later registration replaces it; unregistering removes only the
 * exact descriptor still registered.
 */
public class WidgetRegistry {
	private static final Logger LOG = LoggerFactory.getLogger(WidgetRegistry.class);
	private final Map<String, WidgetDescriptor> descriptors = new LinkedHashMap<>();

	public synchronized void registerDescriptor(WidgetDescriptor descriptor) {
		descriptors.put(descriptor.getId(), descriptor);
		LOG.info("Widget descriptor registered: {}", descriptor);
	}

	public synchronized void unregisterDescriptor(WidgetDescriptor descriptor) {
		if (descriptors.remove(descriptor.getId(), descriptor))
			LOG.info("Widget descriptor unregistered: {}", descriptor);
	}

	public synchronized WidgetDescriptor getDescriptor(String id) {
		return descriptors.get(id);
	}
}
