/* Stand-in for the maker's user-rights library: a permission node that remembers whether the service acknowledged it. */
package com.tallarix.urm.core.permission;

public interface IPermissionObjectAcknowledge extends IPermissionObject {
	void setAcknowledged(boolean acknowledged);
}
