/* Stand-in for the maker's dashboard suite: the root of the product tree. */
package com.tallarix.rice.dashboardsuite.tree;

public class ProductTreeRoot extends TreeParent {
	public String getDisplayName() {
		return "Products";
	}
}
