/* Stand-in for the maker's dashboard suite: hears identifier changes and the close of an identifiable object. */
package com.tallarix.rice.dashboardsuite.identifiable;

public interface IIdentifiableObjectListener {
	void identifiersChanged(IdentifiableObjectEvent e);

	void objectClosed(IdentifiableObjectEvent e);
}
