/* Stand-in for the maker's dashboard suite: makes a tree node from connection settings (contributed to the treeObjectFactories point). */
package com.tallarix.rice.dashboardsuite.tree;

import com.tallarix.common.connection.ConnectionSettings;

public interface ICSTreeObjectFactory {
	TreeObject getTreeObject(ConnectionSettings cs);
}
