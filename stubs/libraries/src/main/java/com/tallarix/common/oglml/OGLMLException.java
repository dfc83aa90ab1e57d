/* Stand-in for the maker's OGLML page library: a failure while building a page element. */
package com.tallarix.common.oglml;

public class OGLMLException extends Exception {
	private static final long serialVersionUID = 1L;
}
