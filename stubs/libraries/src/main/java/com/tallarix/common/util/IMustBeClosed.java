/* Stand-in for the maker's utility library: an object that holds resources until it is closed. */
package com.tallarix.common.util;

public interface IMustBeClosed {
	void close();
}
