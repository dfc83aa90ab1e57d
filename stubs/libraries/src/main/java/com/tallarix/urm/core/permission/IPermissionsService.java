/* Stand-in for the maker's user-rights library: the user-rights service (current user, permissions, acknowledged objects). */
package com.tallarix.urm.core.permission;

import com.tallarix.urm.core.userprofile.IUser;

public interface IPermissionsService extends ISimplePermissionsService {
	boolean isAcknowledged(String objectId);

	IUser getCurrentUser();
}
