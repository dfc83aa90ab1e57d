/* Stand-in for the maker's user-rights library: one permission property (read, write, ...) of a permission node. */
package com.tallarix.urm.core.permission;

public class CompletePermissionProperty {
	private final String id;
	private final String name;

	public CompletePermissionProperty(CompletePermissionProperty parent, IPermissionObject owner, String id, String name, int flags) {
		this.id = id;
		this.name = name;
	}

	public String getId() {
		return id;
	}

	public String getName() {
		return name;
	}
}
