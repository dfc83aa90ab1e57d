/* Stand-in for the maker's connection library: the frames added by hand; those with rememberConnection=true are kept in a file across restarts. */
package com.tallarix.common.connection.manual;

import com.tallarix.common.connection.ConnectionSettings;

import java.io.File;
import java.io.IOException;
import java.net.URLDecoder;
import java.net.URLEncoder;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.util.ArrayList;
import java.util.List;
import java.util.Map;

import org.eclipse.core.runtime.Platform;
import org.osgi.framework.Bundle;
import org.osgi.framework.FrameworkUtil;

public class ManualConnectionFinder {
	private final List<ConnectionSettings> settings = new ArrayList<>();
	private boolean loaded;

	/** Adds the settings, or replaces the stored ones with the same "node-id"; then saves the remembered ones. */
	public synchronized void addConnectionSettings(ConnectionSettings cs) {
		load();
		if (!settings.contains(cs)) {
			settings.removeIf(s -> sameNode(s, cs));
			settings.add(cs);
		}
		save();
	}

	public synchronized void removeConnectionSettings(ConnectionSettings cs) {
		load();
		settings.removeIf(s -> s == cs || sameNode(s, cs));
		save();
	}

	private static boolean sameNode(ConnectionSettings a, ConnectionSettings b) {
		String id = a.getSetting("node-id");
		return id != null && id.equals(b.getSetting("node-id"));
	}

	public synchronized List<ConnectionSettings> getConnectionSettings() {
		load();
		return new ArrayList<>(settings);
	}

	private File getFile() {
		Bundle bundle = FrameworkUtil.getBundle(ManualConnectionFinder.class);
		if (bundle != null) {
			return Platform.getStateLocation(bundle).append("manual-connections.txt").toFile();
		}
		return new File(System.getProperty("java.io.tmpdir"), "manual-connections.txt");
	}

	private void load() {
		if (loaded) {
			return;
		}
		loaded = true;
		File file = getFile();
		if (!file.exists()) {
			return;
		}
		try {
			for (String line : Files.readAllLines(file.toPath(), StandardCharsets.UTF_8)) {
				if (line.isBlank()) {
					continue;
				}
				ConnectionSettings cs = new ConnectionSettings("MANUAL");
				for (String pair : line.split("&")) {
					String[] kv = pair.split("=", 2);
					cs.setPersistentSetting(URLDecoder.decode(kv[0], StandardCharsets.UTF_8), URLDecoder.decode(kv[1], StandardCharsets.UTF_8));
				}
				settings.add(cs);
			}
		} catch (IOException e) {
			System.err.println("Cannot read " + file + ": " + e);
		}
	}

	private void save() {
		StringBuilder sb = new StringBuilder();
		for (ConnectionSettings cs : settings) {
			if (!"true".equals(cs.getSetting("rememberConnection"))) {
				continue;
			}
			String sep = "";
			for (Map.Entry<String, String> e : cs.getPersistentSettings().entrySet()) {
				sb.append(sep).append(URLEncoder.encode(e.getKey(), StandardCharsets.UTF_8)).append('=')
						.append(URLEncoder.encode(e.getValue(), StandardCharsets.UTF_8));
				sep = "&";
			}
			sb.append('\n');
		}
		File file = getFile();
		try {
			file.getParentFile().mkdirs();
			Files.writeString(file.toPath(), sb, StandardCharsets.UTF_8);
		} catch (IOException e) {
			System.err.println("Cannot write " + file + ": " + e);
		}
	}
}
