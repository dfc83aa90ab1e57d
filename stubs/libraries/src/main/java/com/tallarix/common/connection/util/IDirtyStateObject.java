/* Stand-in for the maker's connection library: an object that can have unsaved changes (8 = dirty, 0 = clean). */
package com.tallarix.common.connection.util;

public interface IDirtyStateObject {
	int DIRTY = 8;
	int CLEAN = 0;

	int getDirtyState();
}
