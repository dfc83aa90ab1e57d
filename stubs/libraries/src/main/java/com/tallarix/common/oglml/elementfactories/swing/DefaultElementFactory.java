/* Stand-in for the maker's OGLML page library: the registry of element factories by tag name. */
package com.tallarix.common.oglml.elementfactories.swing;

import com.tallarix.common.oglml.elementfactories.IStyledElementFactory;

import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;

public class DefaultElementFactory {
	private static final DefaultElementFactory DEFAULT = new DefaultElementFactory();
	private final Map<String, IStyledElementFactory> factories = new ConcurrentHashMap<>();

	public static DefaultElementFactory getDefault() {
		return DEFAULT;
	}

	public void setElementFactory(String tag, IStyledElementFactory factory) {
		factories.put(tag.toLowerCase(), factory);
	}

	public IStyledElementFactory getElementFactory(String tag) {
		return factories.get(tag.toLowerCase());
	}
}
