/* Stand-in for the maker's user-rights library: the current user may not reach a frame. */
package com.tallarix.urm.core;

public class PermissionException extends Exception {
	private static final long serialVersionUID = 1L;

	public PermissionException(String message) {
		super(message);
	}
}
