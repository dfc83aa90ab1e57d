/* Stand-in for the maker's dashboard suite: a tree node made from connection settings. */
package com.tallarix.rice.dashboardsuite.tree;

import com.tallarix.common.connection.ConnectionSettings;

public interface IConnectableTreeObject extends IRemovableTreeObject {
	String getDescription();

	String getCategory();

	ConnectionSettings getConnectionSettings();

	boolean isAutoDetected();
}
