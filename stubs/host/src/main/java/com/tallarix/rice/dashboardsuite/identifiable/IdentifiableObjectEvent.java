/* Stand-in for the maker's dashboard suite: an event about an identifiable object. */
package com.tallarix.rice.dashboardsuite.identifiable;

public class IdentifiableObjectEvent {
	public boolean primaryIdentifierChanged;
	public IIdentifiableObject identifiableObject;

	public IdentifiableObjectEvent(IIdentifiableObject identifiableObject, boolean primaryIdentifierChanged) {
		this.identifiableObject = identifiableObject;
		this.primaryIdentifierChanged = primaryIdentifierChanged;
	}
}
