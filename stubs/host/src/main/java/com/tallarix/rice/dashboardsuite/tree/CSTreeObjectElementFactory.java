/* Stand-in for the maker's dashboard suite: element factory that rebuilds a tree node from the connection settings in its memento. */
package com.tallarix.rice.dashboardsuite.tree;

import com.tallarix.common.connection.ConnectionSettings;
import com.tallarix.common.connection.rice.util.ConnectionSettingsPersistable;
import com.tallarix.rice.dashboardsuite.util.CSTreeObjectFactoriesRegistry;

import org.eclipse.core.runtime.IAdaptable;
import org.eclipse.ui.IElementFactory;
import org.eclipse.ui.IMemento;

public class CSTreeObjectElementFactory implements IElementFactory {
	public IAdaptable createElement(IMemento memento) {
		IMemento settings = memento.getChild("connectionSettings");
		if (settings == null)
			return null;
		ConnectionSettings cs = ConnectionSettingsPersistable.restore(settings);
		return CSTreeObjectFactoriesRegistry.getDefault().getTreeObject(cs);
	}
}
