/* Stand-in for the maker's user-rights helpers: permission ids are comma-separated paths (frame, frame,slotN, ...). */
package com.tallarix.gear.urm;

public class PermissionUtils {
	public static String convertHardwareIdentifier(String hardwareIdentifier) {
		return hardwareIdentifier == null ? "" : hardwareIdentifier.trim();
	}

	/** The id of the containing object, null for a top-level one. */
	public static String getParentID(String objectId) {
		int i = objectId == null ? -1 : objectId.lastIndexOf(',');
		return i < 0 ? null : objectId.substring(0, i);
	}
}
