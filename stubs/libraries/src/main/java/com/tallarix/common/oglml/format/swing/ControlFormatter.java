/* Stand-in for the maker's OGLML page library: turns formatted control text into plain text. */
package com.tallarix.common.oglml.format.swing;

public class ControlFormatter {
	private static final ControlFormatter DEFAULT = new ControlFormatter();

	public static ControlFormatter getDefault() {
		return DEFAULT;
	}

	public String removeAllTags(String text) {
		return text == null ? null : text.replaceAll("<[^>]*>", "");
	}
}
