/* Stand-in for the maker's dashboard suite: a part whose state can be read and handed to another. */
package com.tallarix.rice.dashboardsuite.util;

public interface ICanDuplicateState {
	Object getStateData();

	void setStateData(Object stateData);
}
