/* Stand-in for the maker's dashboard suite: a tree node with a default action (double-click / Enter). */
package com.tallarix.rice.dashboardsuite.tree;

import org.eclipse.jface.action.IAction;

public interface IActionProvider {
	IAction getDefaultAction();
}
