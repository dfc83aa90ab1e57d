/* Stand-in for the maker's file chooser library: a file filter by extensions (without dots) with a description. */
package com.tallarix.swingbean.chooser;

public class ExtendedFileNameExtensionFilter {
	private final String description;
	private final String[] extensions;

	public ExtendedFileNameExtensionFilter(String description, String... extensions) {
		this.description = description;
		this.extensions = extensions;
	}

	public String getDescription() {
		return description;
	}

	public String[] getExtensions() {
		return extensions;
	}
}
