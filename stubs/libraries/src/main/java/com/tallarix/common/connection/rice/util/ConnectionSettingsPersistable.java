/* Stand-in for the maker's connection library: writes connection settings (the persistent layer and the discovery type) into a memento and reads them back. */
package com.tallarix.common.connection.rice.util;

import com.tallarix.common.connection.ConnectionSettings;

import java.util.Map;

import org.eclipse.ui.IMemento;

public class ConnectionSettingsPersistable {
	private final ConnectionSettings settings;

	public ConnectionSettingsPersistable(ConnectionSettings settings) {
		this.settings = settings;
	}

	public void saveState(IMemento memento) {
		if (settings.getDiscoveryType() != null)
			memento.putString("discoveryType", settings.getDiscoveryType());
		for (Map.Entry<String, String> e : settings.getPersistentSettings().entrySet()) {
			IMemento child = memento.createChild("setting");
			child.putString("key", e.getKey());
			child.putString("value", e.getValue());
		}
	}

	public static ConnectionSettings restore(IMemento memento) {
		ConnectionSettings cs = new ConnectionSettings(memento.getString("discoveryType"));
		for (IMemento child : memento.getChildren("setting"))
			cs.setPersistentSetting(child.getString("key"), child.getString("value"));
		return cs;
	}
}
