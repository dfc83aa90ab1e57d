/* Stand-in for the maker's dashboard suite: a reload failed. */
package com.tallarix.rice.dashboardsuite.tree;

public class ReloadException extends Exception {
	private static final long serialVersionUID = 1L;

	public ReloadException(String message, Throwable cause) {
		super(message, cause);
	}
}
