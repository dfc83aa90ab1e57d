/* Stand-in for the maker's user-rights library: answers whether the current user has a property (read, write, ...) on an object id. */
package com.tallarix.urm.core.permission;

public interface ISimplePermissionsService {
	boolean isAllowed(String objectId, String property);
}
