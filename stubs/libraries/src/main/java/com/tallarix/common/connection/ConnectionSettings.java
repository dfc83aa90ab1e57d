/* Stand-in for the maker's connection library: a connection's key->String settings, a persistent (saved) and a temporary layer. */
package com.tallarix.common.connection;

import java.io.Serializable;
import java.net.MalformedURLException;
import java.net.URL;
import java.util.LinkedHashMap;
import java.util.Map;

public class ConnectionSettings implements Serializable {
	private static final long serialVersionUID = 1L;
	private final Map<String, String> persistent = new LinkedHashMap<>();
	private final Map<String, String> temporary = new LinkedHashMap<>();
	private final String discoveryType;

	public ConnectionSettings() {
		this(null);
	}

	public ConnectionSettings(String discoveryType) {
		this.discoveryType = discoveryType;
	}

	public String getDiscoveryType() {
		return discoveryType;
	}

	/** The persistent value, else the temporary one. */
	public synchronized String getSetting(String key) {
		String value = persistent.get(key);
		return value != null ? value : temporary.get(key);
	}

	public synchronized String getPersistentSetting(String key) {
		return persistent.get(key);
	}

	public synchronized boolean hasSetting(String key) {
		return getSetting(key) != null;
	}

	/** A null value removes the key. */
	public synchronized void setPersistentSetting(String key, String value) {
		if (value == null) {
			persistent.remove(key);
		} else {
			persistent.put(key, value);
		}
	}

	public synchronized void setTemporarySetting(String key, String value) {
		if (value == null) {
			temporary.remove(key);
		} else {
			temporary.put(key, value);
		}
	}

	public synchronized void addPersistentSettings(Map<String, String> settings) {
		if (settings != null) {
			persistent.putAll(settings);
		}
	}

	public synchronized Map<String, String> getPersistentSettings() {
		return new LinkedHashMap<>(persistent);
	}

	public void addAllSettings(ConnectionSettings other) {
		if (other == null) {
			return;
		}
		Map<String, String> p, t;
		synchronized (other) {
			p = new LinkedHashMap<>(other.persistent);
			t = new LinkedHashMap<>(other.temporary);
		}
		synchronized (this) {
			persistent.putAll(p);
			temporary.putAll(t);
		}
	}

	/** Same persistent settings (and temporary ones when asked), "node-id" left out when asked. */
	public boolean getHasSameSettings(ConnectionSettings other, boolean includeTemporary, boolean ignoreNodeId) {
		if (other == null) {
			return false;
		}
		Map<String, String> mine = getPersistentSettings(), theirs = other.getPersistentSettings();
		if (ignoreNodeId) {
			mine.remove("node-id");
			theirs.remove("node-id");
		}
		if (!mine.equals(theirs)) {
			return false;
		}
		if (includeTemporary) {
			synchronized (this) {
				synchronized (other) {
					return temporary.equals(other.temporary);
				}
			}
		}
		return true;
	}

	/** Resolves a possibly relative URL against the settings' "base-url" (else "http://" + "address"). */
	public static String toURLStr(ConnectionSettings settings, String url) throws MalformedURLException {
		if (url == null) {
			return null;
		}
		if (url.matches("^[a-zA-Z][a-zA-Z0-9+.-]*:.*")) {
			return new URL(url).toExternalForm();
		}
		String base = settings == null ? null : settings.getSetting("base-url");
		if (base == null && settings != null && settings.getSetting("address") != null) {
			base = "http://" + settings.getSetting("address") + "/";
		}
		if (base == null) {
			throw new MalformedURLException("No base URL to resolve " + url);
		}
		return new URL(new URL(base), url).toExternalForm();
	}

	@Override
	public synchronized String toString() {
		return "ConnectionSettings" + persistent + temporary;
	}
}
