/* Stand-in for the maker's file chooser library: a file filter by extensions (without dots) with a description. */
package com.tallarix.swingbean.chooser;

import java.io.File;

import javax.swing.filechooser.FileFilter;

public class ExtendedFileNameExtensionFilter extends FileFilter {
	private final String description;
	private final String[] extensions;

	public ExtendedFileNameExtensionFilter(String description, String... extensions) {
		this.description = description;
		this.extensions = extensions;
	}

	@Override
	public boolean accept(File f) {
		if (f.isDirectory())
			return true;
		String name = f.getName().toLowerCase();
		for (String ext : extensions)
			if (name.endsWith("." + ext.toLowerCase()))
				return true;
		return false;
	}

	@Override
	public String getDescription() {
		return description;
	}

	public String[] getExtensions() {
		return extensions;
	}
}
