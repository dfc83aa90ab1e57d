/*
 * Creates an unbound OGLMLSubTreeObject from connection settings; the node resolves its device
 * wrapper later through checkDeviceWrapper.
 */
package com.tallarix.gear.rice.tree;

import com.tallarix.common.connection.ConnectionSettings;
import com.tallarix.rice.dashboardsuite.tree.ICSTreeObjectFactory;
import com.tallarix.rice.dashboardsuite.tree.TreeObject;

public class OGLMLTreeFactory implements ICSTreeObjectFactory {

	@Override
	public TreeObject getTreeObject(ConnectionSettings cs) {
		return new OGLMLSubTreeObject(null, cs);
	}

}
