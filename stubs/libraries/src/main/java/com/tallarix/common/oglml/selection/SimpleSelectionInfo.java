/* Stand-in for the maker's OGLML page library: a selection kept as named values plus child selections. */
package com.tallarix.common.oglml.selection;

import java.util.LinkedHashMap;
import java.util.Map;

public class SimpleSelectionInfo implements ISelectionInfo {
	private final Map<String, Object> values = new LinkedHashMap<>();
	private final Map<String, ISelectionInfo> children = new LinkedHashMap<>();

	public Map<String, Object> getAllValues() {
		return values;
	}

	public Map<String, ISelectionInfo> getAllChildInfos() {
		return children;
	}

	public void put(String childId, ISelectionInfo child) {
		children.put(childId, child);
	}

	public void putValue(String key, Object value) {
		values.put(key, value);
	}

	public Object getValue(String key) {
		return values.get(key);
	}
}
