/* Stand-in for the maker's dashboard suite: a tree node that stands for another adaptable object. */
package com.tallarix.rice.dashboardsuite;

import org.eclipse.core.runtime.IAdaptable;

public interface IAdaptableWrapper {
	IAdaptable getAdaptable();
}
