/* Stand-in for the maker's user-rights library: a node of the permission tree (frame, card, menu, param). */
package com.tallarix.urm.core.permission;

public interface IPermissionObject {
	IPermissionObject[] getChildObjects();

	boolean hasChildObjects();

	String getObjectIdentifier();

	String getObjectType();

	String getDisplayName();

	String getParentID();

	CompletePermissionProperty[] getProperties();

	boolean isAcknowledged();

	boolean isChildrenAcknowledged();
}
