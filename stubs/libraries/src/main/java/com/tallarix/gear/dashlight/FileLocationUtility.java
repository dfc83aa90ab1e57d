/* Stand-in for the maker's dashboard library: file filters for the file types a card accepts. */
package com.tallarix.gear.dashlight;

import com.tallarix.swingbean.chooser.ExtendedFileNameExtensionFilter;

public class FileLocationUtility {
	private static final FileLocationUtility DEFAULT = new FileLocationUtility();

	public static FileLocationUtility getDefault() {
		return DEFAULT;
	}

	/**
	 * One filter for all the extensions, then one per extension; none when there are no extensions.
	 */
	public ExtendedFileNameExtensionFilter[] getExtensionFilters(String[] extensions) {
		if (extensions == null || extensions.length == 0)
			return new ExtendedFileNameExtensionFilter[0];
		ExtendedFileNameExtensionFilter[] filters = new ExtendedFileNameExtensionFilter[extensions.length == 1 ? 1 : extensions.length + 1];
		int i = 0;
		if (extensions.length > 1)
			filters[i++] = new ExtendedFileNameExtensionFilter("Supported Files", extensions);
		for (String ext : extensions)
			filters[i++] = new ExtendedFileNameExtensionFilter(ext.toUpperCase() + " Files (*." + ext + ")", ext);
		return filters;
	}
}
