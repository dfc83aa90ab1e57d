/* Stand-in for the maker's dashboard suite: a part showing an advanced (user-arranged) product tree. */
package com.tallarix.rice.dashboardsuite.advanced.tree;

public interface IAdvancedTreeProvider {
	AdvancedProductTreeRoot getAdvancedTreeRoot();

	Object[] getExpandedElements();
}
