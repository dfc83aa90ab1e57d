/* Stand-in for the maker's connection library: the connection manager, holding the finder of frames added by hand. */
package com.tallarix.common.connection;

import com.tallarix.common.connection.manual.ManualConnectionFinder;

public class ConnectionManager {
	private static final ConnectionManager DEFAULT = new ConnectionManager();
	private final ManualConnectionFinder manualFinder = new ManualConnectionFinder();

	public static ConnectionManager getDefault() {
		return DEFAULT;
	}

	public ManualConnectionFinder getManualConnectionFinder() {
		return manualFinder;
	}
}
