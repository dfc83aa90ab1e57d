/* Stand-in for the maker's data-safe library: something kept in a file that can have unsaved changes and save them. */
package com.tallarix.gear.datasafe;

public interface ISaveableDevice {
	boolean isDirty();

	/** Writes the file; false when nothing was written. */
	boolean save();

	/** True for what owns its file; a card in a frame file or a tree-view file saves through its owner. */
	boolean isSaveableRoot();

	/** Returns the new dirty state. */
	boolean markDirty();

	boolean markClean();
}
