/* Stand-in for the maker's style library: the shared widget registry, filled by the registered descriptor loaders. */
package com.tallarix.gear.style.elementfactories;

import java.io.IOException;

import org.slf4j.LoggerFactory;

public class GlobalWidgetRegistry {
	public interface IWidgetDescriptorLoader {
		void loadDescriptors(WidgetRegistry registry) throws IOException;
	}

	private static final WidgetRegistry REGISTRY = new WidgetRegistry();

	public static WidgetRegistry getRegistry() {
		return REGISTRY;
	}

	public static void registerDescriptorLoader(IWidgetDescriptorLoader loader) {
		try {
			loader.loadDescriptors(REGISTRY);
		} catch (IOException e) {
			LoggerFactory.getLogger(GlobalWidgetRegistry.class).error("Widget descriptors not loaded", e);
		}
	}
}
