/* Stand-in for the maker's dashboard suite: an object known by a primary identifier. */
package com.tallarix.rice.dashboardsuite.identifiable;

public interface IIdentifiableObject {
	String getPrimaryIdentifier();

	String[] getSecondaryIdentifiers();

	Object getObject();

	String getDescription();

	void addIdentifiableObjectListener(IIdentifiableObjectListener listener);

	void removeIdentifiableObjectListener(IIdentifiableObjectListener listener);
}
