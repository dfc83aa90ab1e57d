/* Stand-in for the maker's OGLML page library: tells whether a page may be edited. */
package com.tallarix.common.oglml.utils;

public interface IEditableStateProvider {
	boolean isEditLocked();

	boolean isEmbedded();

	void setEmbedded(boolean hasSeparator);
}
