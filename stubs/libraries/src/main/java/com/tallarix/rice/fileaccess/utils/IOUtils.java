/* Stand-in for the maker's file access library: file stores in a plug-in's state area. */
package com.tallarix.rice.fileaccess.utils;

import org.eclipse.core.filesystem.EFS;
import org.eclipse.core.filesystem.IFileStore;
import org.eclipse.core.runtime.Plugin;

public class IOUtils {
	/** The store of the given name in the plug-in's state location. */
	public static IFileStore getGlobalPluginFileStore(String name, Plugin plugin) {
		return EFS.getLocalFileSystem().getStore(plugin.getStateLocation().append(name));
	}
}
