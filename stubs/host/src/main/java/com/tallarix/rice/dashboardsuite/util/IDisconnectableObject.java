/* Stand-in for the maker's dashboard suite: a tree node that connects and disconnects. */
package com.tallarix.rice.dashboardsuite.util;

public interface IDisconnectableObject {
	boolean isConnected();

	boolean isDisconnectEnabled();

	void connect();

	void disconnect();
}
