/* Stand-in for the maker's file chooser library: one option shown beside a save dialog (e.g. "datasafe.dumpcache"). */
package com.tallarix.swingbean.chooser;

public interface IFileChooserParameter {
	String getId();

	String getLabel();

	Class<?> getType();

	Object getValue();

	boolean isEditable();

	boolean isEnabled();
}
