/* Stand-in for the maker's dashboard suite: a tree node whose configuration can be saved to a file of the given extensions. */
package com.tallarix.rice.dashboardsuite.tree;

public interface IConfigDumpRoot extends IConfigDumpObject {
	String[] getFileExtensions();

	String[] getFileExtensionNames();
}
