/* Stand-in for the maker's OGLML page library: data a page attaches to layout elements (e.g. "populatedContext"). */
package com.tallarix.common.oglml.utils;

import org.w3c.dom.Element;

public class NodeDataTracker {
	private static final NodeDataTracker TRACKER = new NodeDataTracker();

	public static NodeDataTracker getNodeDataTracker(Element element) {
		return TRACKER;
	}

	public Object getUserData(Element element, String key) {
		return element.getUserData(key);
	}

	public void setUserData(Element element, String key, Object value) {
		element.setUserData(key, value, null);
	}
}
