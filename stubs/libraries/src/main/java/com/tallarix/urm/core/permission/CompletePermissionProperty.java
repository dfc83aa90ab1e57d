/* Stand-in for the maker's user-rights library: one permission property (read, write, ...) of a permission node. */
package com.tallarix.urm.core.permission;

public class CompletePermissionProperty {
	private final CompletePermissionProperty parent;
	private final IPermissionObject owner;
	private final String id;
	private final String name;
	private final int flags;

	public CompletePermissionProperty(CompletePermissionProperty parent, IPermissionObject owner, String id, String name, int flags) {
		this.parent = parent;
		this.owner = owner;
		this.id = id;
		this.name = name;
		this.flags = flags;
	}

	public CompletePermissionProperty getParent() {
		return parent;
	}

	public IPermissionObject getOwner() {
		return owner;
	}

	public String getId() {
		return id;
	}

	public String getName() {
		return name;
	}

	public int getFlags() {
		return flags;
	}
}
