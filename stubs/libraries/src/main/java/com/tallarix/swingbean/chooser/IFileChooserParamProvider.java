/* Stand-in for the maker's file chooser library: an object that offers options for its save dialog. */
package com.tallarix.swingbean.chooser;

public interface IFileChooserParamProvider {
	IFileChooserParameter[] getConfigDumpParameters();
}
