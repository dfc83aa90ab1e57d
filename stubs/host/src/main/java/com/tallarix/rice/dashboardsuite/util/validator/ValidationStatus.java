/* Stand-in for the maker's dashboard suite: a validation result; severities 0 OK, 256 info, 512 warning (513 severe warning), 1024 error. */
package com.tallarix.rice.dashboardsuite.util.validator;

public class ValidationStatus {
	public static final int OK = 0;
	public static final int INFO = 256;
	public static final int WARNING = 512;
	public static final int ERROR = 1024;

	private final int severity;
	private final int code;
	private final String message;

	public ValidationStatus(int severity, int code, String message, Throwable exception) {
		this.severity = severity;
		this.code = code;
		this.message = message;
	}

	public int getSeverity() {
		return severity;
	}

	public int getCode() {
		return code;
	}

	public String getMessage() {
		return message;
	}

	public boolean isValid() {
		return severity < ERROR;
	}

	public boolean isError() {
		return severity >= ERROR;
	}

	public boolean isWarning() {
		return severity >= WARNING && severity < ERROR;
	}

	public boolean isInfo() {
		return severity >= INFO && severity < WARNING;
	}
}
