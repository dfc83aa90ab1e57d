/* Stand-in for the maker's dashboard suite: told once a delayed editor input has found its object. */
package com.tallarix.rice.dashboardsuite.editor;

public interface IDelayedInputListener {
	void inputInitialized(IDelayedInput input);
}
