/* Stand-in for the maker's OGLML page library: a page that can drop its contents to save memory and build them again. */
package com.tallarix.common.oglml.utils;

public interface IUnloadable {
	boolean isUnloadable();

	void unload() throws UnloadableException;

	void reload() throws UnloadableException;

	boolean isUnloaded();
}
