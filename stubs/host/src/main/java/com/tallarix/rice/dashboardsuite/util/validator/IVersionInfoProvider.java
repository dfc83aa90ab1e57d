/* Stand-in for the maker's dashboard suite: gives the current version text of an element. */
package com.tallarix.rice.dashboardsuite.util.validator;

public interface IVersionInfoProvider<T> {
	String getCurrentVersion(T element);
}
