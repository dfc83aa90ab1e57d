/* Stand-in for the maker's dashboard suite: an object that names its help context. */
package com.tallarix.rice.dashboardsuite.help;

public interface IHelpProvider {
	String getContextID();
}
