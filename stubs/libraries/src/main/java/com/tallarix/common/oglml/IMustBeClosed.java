/* Stand-in for the maker's OGLML page library: a page element that must be closed and tells whether it is. */
package com.tallarix.common.oglml;

public interface IMustBeClosed extends com.tallarix.common.util.IMustBeClosed {
	boolean isClosed();
}
