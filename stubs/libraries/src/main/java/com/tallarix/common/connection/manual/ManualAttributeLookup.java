/* Stand-in for the maker's connection library: asks a frame at an address (host or host:port, default port 5253) for its name and id. */
package com.tallarix.common.connection.manual;

import com.tallarix.common.connection.ConnectionSettings;
import com.tallarix.gear.device.OgpTcpGearFrame;

import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;
import java.util.concurrent.Future;

public class ManualAttributeLookup {
	private static final ManualAttributeLookup DEFAULT = new ManualAttributeLookup();
	private final ExecutorService executor = Executors.newCachedThreadPool(r -> {
		Thread t = new Thread(r, "Frame attribute lookup");
		t.setDaemon(true);
		return t;
	});

	public static ManualAttributeLookup getDefault() {
		return DEFAULT;
	}

	/** Returns at once; the future gives the frame's settings, null when no frame answers the protocol. */
	public Future<ConnectionSettings> getConnectionSettings(String host) {
		return executor.submit(() -> {
			String address = host.trim();
			int port = 5253;
			int colon = address.lastIndexOf(':');
			if (colon > 0) {
				port = Integer.parseInt(address.substring(colon + 1));
				address = address.substring(0, colon);
			}
			String[] hello = OgpTcpGearFrame.readHello(address, port, 5000);
			if (hello == null) {
				return null;
			}
			ConnectionSettings cs = new ConnectionSettings("MANUAL");
			cs.setPersistentSetting("equipmentType", "opengear");
			cs.setPersistentSetting("connectionType", "TCP");
			cs.setPersistentSetting("node-name", hello[2]);
			cs.setPersistentSetting("address", address);
			cs.setPersistentSetting("port", Integer.toString(port));
			cs.setPersistentSetting("node-id", hello[1]);
			cs.setPersistentSetting("hardwareID", hello[1]);
			return cs;
		});
	}
}
