/*
 * Supplies widget descriptors to a WidgetRegistry from two places: *.widgetdescriptor files
 * bundled in the plugin's widgets folder, and files in a widgets folder under the
 * eclipse.home.location directory. loadDescriptors scans that external folder and watches it with
 * a FileWatcher. Change events are collected into a set and handled as one batch on the display
 * thread 500 ms later. processFile tags each external file's descriptors with the file's
 * modification time and replaces them in the registry when that time changes. close removes the
 * watch, and loadDescriptors calls it first so a reload replaces the previous watch.
 */
package com.tallarix.gear.rice;

import com.tallarix.common.connection.util.FileWatcher;
import com.tallarix.gear.style.elementfactories.GlobalWidgetRegistry;
import com.tallarix.gear.style.elementfactories.WidgetDescriptor;
import com.tallarix.gear.style.elementfactories.WidgetRegistry;

import java.io.File;
import java.io.IOException;
import java.net.URI;
import java.net.URL;
import java.util.Collection;
import java.util.Enumeration;
import java.util.HashSet;
import java.util.LinkedList;
import java.util.List;
import java.util.Set;

import org.apache.commons.collections4.map.MultiValueMap;
import org.eclipse.swt.widgets.Display;

public class WidgetDescriptorLoader implements GlobalWidgetRegistry.IWidgetDescriptorLoader
{
	private FileWatcher watch = null;
	private File templateDir = null;
	private FileWatcher.FileChangeListener fcl = null;
	/**
	 * True while no batch is scheduled; the watcher callback clears it when scheduling, and the
	 * timed task sets it again under the same lock.
	 */
	private volatile boolean checkNeeded = true;
	private WidgetRegistry sharedReg;
	/**
	 * Maps each external file to the descriptors last registered from it; bundled descriptors
	 * never enter this map.
	 */
	private MultiValueMap<File, WidgetDescriptor> descriptorsForFiles = new MultiValueMap<>();
	
	/**
	 * Files reported by the watcher and not yet processed, guarded by synchronizing on the set
	 * itself.
	 */
	private Set<File> awaitingProcessing = new HashSet<>();
	
	/**
	 * Acts only when a watch was set up, then clears the fields so a second call does nothing.
	 */
	public void close() {
		if(watch != null && templateDir != null && fcl != null) {
			watch.removeWatch(templateDir, fcl);
			watch = null;
			templateDir = null;
			fcl = null;
		}
	}
	protected void processFile(File f) {
		if(f.getName().toLowerCase().endsWith(".widgetdescriptor")) {
			Collection<WidgetDescriptor> values = descriptorsForFiles.getCollection(f);
			// Reloads when the file has no recorded descriptors or the first one's stored time
			// differs from the file's current one. A deleted file reports 0, so its descriptors
			// are removed and none are loaded.
			if(values == null || values.isEmpty() 
					|| ((Long)values.iterator().next().getProperty("loader.mod")) != f.lastModified()) 
			{
				if(values != null) {
					// Copied to an array before the map entry is removed, so the unregister loop
					// does not depend on the removed collection.
					Object[] oldDescriptors = values.toArray();
					descriptorsForFiles.remove(f);
					for(Object obj : oldDescriptors) {
						sharedReg.unregisterDescriptor((WidgetDescriptor)obj);
					}
				}
				if(f.exists()) {
					try {
						for(WidgetDescriptor desc : WidgetDescriptor.getDescriptors(f)) {
							desc.putProperty("loader.file", f);
							desc.putProperty("loader.mod", f.lastModified());
							descriptorsForFiles.put(f, desc);
							sharedReg.registerDescriptor(desc);
						}
					} catch (Exception ex) {
						// A read or parse failure is printed and the file's old descriptors stay
						// removed.
						ex.printStackTrace();
					}
				}
			}
		}
	}
	public void processChanges(File directory, File[] changedFiles) {
		// Changes are ignored until loadDescriptors has supplied a registry.
		if(sharedReg == null) {
			return;
		}
		if(changedFiles != null) {
			for(File f : changedFiles) {
				processFile(f);
			}
		}
	}
	
	@Override
	public void loadDescriptors(WidgetRegistry shared) throws IOException {
		close();
		sharedReg = shared;
		List<WidgetDescriptor> foundDescriptors = new LinkedList<WidgetDescriptor>();
		//First, load up the plugin-embedded ones.
		Enumeration<URL> templateEnum = GearRicePlugin.getDefault()
				.getBundle().findEntries("widgets", "*.widgetdescriptor", false);
		while (templateEnum != null && templateEnum.hasMoreElements()) {
			for(WidgetDescriptor desc : WidgetDescriptor.getDescriptors(templateEnum.nextElement())) {
				foundDescriptors.add(desc);
			}
		}
		
		//Next, check for global ones, (and watch for updates to them)
		try {
			// Spaces are encoded as %20 so the location string parses as a URI; any failure here
			// is caught below and only the bundled descriptors are registered.
			File homeDir = new File(new URI(System.getProperty("eclipse.home.location").replace(" ", "%20")));
			if(homeDir.exists()) {
				templateDir = new File(homeDir, "widgets");
				if(templateDir.exists() && templateDir.isDirectory()) {
					fcl = new FileWatcher.FileChangeListener() {
						@Override
						public void fileChanged(final File directory, File[] changedFiles) {
							synchronized (awaitingProcessing) {
								for(File f : changedFiles) {
									awaitingProcessing.add(f);
								}
								if(checkNeeded) {
									checkNeeded = false;
									Display.getDefault().asyncExec(new Runnable() {
										@Override
										public void run() {
											// The 500 ms delay lets a burst of events accumulate;
											// files reported during the wait join the same batch.
											Display.getCurrent().timerExec(500, new Runnable() {
												@Override
												public void run() {
													File[] changedFiles = null;
													synchronized (awaitingProcessing) {
														checkNeeded = true;
														changedFiles = awaitingProcessing.toArray(new File[awaitingProcessing.size()]);
														awaitingProcessing.clear();
													}
													processChanges(directory, changedFiles);
												}
											});
										}
									});
								}
							}
						}
					};
					watch = FileWatcher.getFor(templateDir);
					watch.watchFile(templateDir, fcl);
					// Registers the folder's current files directly into the shared registry,
					// ahead of the bundled descriptors.
					processChanges(templateDir, templateDir.listFiles());
				}
			}
		} catch (Exception ex) {
			ex.printStackTrace();
		}
		//Finally, add all of the found descriptors to the shared repository
		for(WidgetDescriptor desc : foundDescriptors) {
			shared.registerDescriptor(desc);
		}
	}
}
