/* Stand-in for the maker's dashboard suite: a tree node that can be dragged out as serializable data. */
package com.tallarix.rice.dashboardsuite.dnd;

import java.io.Serializable;

public interface ISerializableDataProvider {
	Serializable getSerializableData();
}
