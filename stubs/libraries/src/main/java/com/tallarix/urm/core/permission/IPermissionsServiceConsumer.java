/* Stand-in for the maker's user-rights library: an OSGi whiteboard service that is handed the user-rights service. */
package com.tallarix.urm.core.permission;

public interface IPermissionsServiceConsumer {
	void setPermissionsService(IPermissionsService service);

	void unsetPermissionsService(IPermissionsService service);
}
