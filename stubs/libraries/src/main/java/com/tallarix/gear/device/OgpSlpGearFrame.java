/* Stand-in for the maker's frame library: a network frame found by service discovery (none runs here; the type is kept for callers). */
package com.tallarix.gear.device;

import com.tallarix.common.connection.ConnectionSettings;

public class OgpSlpGearFrame extends OgpTcpGearFrame {
	public OgpSlpGearFrame(ConnectionSettings settings) {
		super(settings);
	}
}
