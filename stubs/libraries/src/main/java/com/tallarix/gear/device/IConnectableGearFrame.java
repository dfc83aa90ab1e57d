/* Stand-in for the maker's frame library: a frame reached over a connection that may refuse it (password, lock). */
package com.tallarix.gear.device;

import java.io.IOException;

public interface IConnectableGearFrame {
	enum ConnectionResponse {
		None, Refused, InvalidDataReceived, Unknown, URMRequired, BadPassword, Missing
	}

	ConnectionResponse getForceType();

	void reconnect();

	ConnectionResponse tryMasterPassword(String password, boolean force, boolean wait, long timeout) throws InterruptedException, IOException;

	ConnectionResponse forceConnect(boolean wait, long timeout) throws InterruptedException, IOException;
}
