/* Stand-in for the maker's dashboard suite: a tree node with a tool tip. */
package com.tallarix.rice.dashboardsuite.tree;

public interface IToolTipProvider {
	String getToolTipText();
}
