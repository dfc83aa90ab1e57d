/* Stand-in for the maker's connection library: watches a directory and reports changed, added and deleted files off the UI thread. */
package com.tallarix.common.connection.util;

import java.io.File;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.concurrent.CopyOnWriteArrayList;

public class FileWatcher {
	public interface FileChangeListener {
		void fileChanged(File directory, File[] changedFiles);
	}

	private static final Map<File, FileWatcher> WATCHERS = new HashMap<>();
	private static final long POLL_MS = Long.getLong("filewatcher.poll", 1000);

	private final File directory;
	private final List<FileChangeListener> listeners = new CopyOnWriteArrayList<>();
	private Thread thread;

	private FileWatcher(File directory) {
		this.directory = directory;
	}

	public static synchronized FileWatcher getFor(File directory) {
		return WATCHERS.computeIfAbsent(directory.getAbsoluteFile(), FileWatcher::new);
	}

	public synchronized void watchFile(File dir, FileChangeListener listener) {
		listeners.add(listener);
		if (thread == null) {
			thread = new Thread(this::poll, "FileWatcher " + directory);
			thread.setDaemon(true);
			thread.start();
		}
	}

	public synchronized void removeWatch(File dir, FileChangeListener listener) {
		listeners.remove(listener);
		if (listeners.isEmpty() && thread != null) {
			thread.interrupt();
			thread = null;
		}
	}

	private void poll() {
		Map<File, Long> known = snapshot();
		while (!Thread.currentThread().isInterrupted()) {
			try {
				Thread.sleep(POLL_MS);
			} catch (InterruptedException e) {
				return;
			}
			Map<File, Long> now = snapshot();
			List<File> changed = new ArrayList<>();
			for (Map.Entry<File, Long> e : now.entrySet())
				if (!e.getValue().equals(known.get(e.getKey())))
					changed.add(e.getKey());
			for (File f : known.keySet())
				if (!now.containsKey(f))
					changed.add(f);
			known = now;
			if (!changed.isEmpty())
				for (FileChangeListener l : listeners)
					l.fileChanged(directory, changed.toArray(new File[0]));
		}
	}

	private Map<File, Long> snapshot() {
		Map<File, Long> map = new HashMap<>();
		File[] files = directory.listFiles();
		if (files != null)
			for (File f : files)
				map.put(f, f.lastModified() * 31 + f.length());
		return map;
	}
}
