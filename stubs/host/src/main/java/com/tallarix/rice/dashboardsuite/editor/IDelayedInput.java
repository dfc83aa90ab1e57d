/* Stand-in for the maker's dashboard suite: an editor input whose object may be found later. */
package com.tallarix.rice.dashboardsuite.editor;

public interface IDelayedInput {
	void addDelayedInputListener(IDelayedInputListener listener);

	void removeDelayedInputListener(IDelayedInputListener listener);
}
