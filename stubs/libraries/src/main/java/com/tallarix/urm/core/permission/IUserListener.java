/* Stand-in for the maker's user-rights library: an OSGi whiteboard service told when the current user changes. */
package com.tallarix.urm.core.permission;

import com.tallarix.urm.core.userprofile.IUser;

public interface IUserListener {
	void userChanged(IPermissionsService service, IUser newUser);
}
