/* Stand-in for the maker's user-rights library: a permission node that holds the service it was made for. */
package com.tallarix.urm.core.permission;

public interface IPermissionServiceCache {
	IPermissionsService getService();
}
