/* Stand-in for the maker's OGLML page library: what a page calls when it wants to close. */
package com.tallarix.common.oglml;

public interface IExitManager {
	boolean exit();
}
