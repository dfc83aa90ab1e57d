/* Stand-in for the maker's dashboard suite: picks the tree object factory (extension point treeObjectFactories) by file extension or equipment type. */
package com.tallarix.rice.dashboardsuite.util;

import com.tallarix.common.connection.ConnectionSettings;
import com.tallarix.rice.dashboardsuite.Activator;
import com.tallarix.rice.dashboardsuite.tree.ICSTreeObjectFactory;
import com.tallarix.rice.dashboardsuite.tree.TreeObject;

import java.util.LinkedHashSet;
import java.util.Map;
import java.util.Set;
import java.util.concurrent.ConcurrentHashMap;

import org.eclipse.core.runtime.CoreException;
import org.eclipse.core.runtime.IConfigurationElement;
import org.eclipse.core.runtime.Platform;

public class CSTreeObjectFactoriesRegistry {
	public static final String EXTENSION_POINT = "com.tallarix.rice.dashboardsuite.treeObjectFactories";
	private static final CSTreeObjectFactoriesRegistry DEFAULT = new CSTreeObjectFactoriesRegistry();

	private final Map<IConfigurationElement, ICSTreeObjectFactory> factories = new ConcurrentHashMap<>();
	private final Map<String, TreeObject> repos = new ConcurrentHashMap<>();

	public static CSTreeObjectFactoriesRegistry getDefault() {
		return DEFAULT;
	}

	/** The node the matching factory makes for the settings, or null when no factory matches. */
	public TreeObject getTreeObject(ConnectionSettings cs) {
		IConfigurationElement element = find(cs);
		if (element == null)
			return null;
		try {
			ICSTreeObjectFactory factory = factories.get(element);
			if (factory == null) {
				factory = (ICSTreeObjectFactory) element.createExecutableExtension("class");
				factories.put(element, factory);
			}
			return factory.getTreeObject(cs);
		} catch (CoreException e) {
			Activator.getDefault().getLog().log(e.getStatus());
			return null;
		}
	}

	private static IConfigurationElement find(ConnectionSettings cs) {
		IConfigurationElement[] elements = Platform.getExtensionRegistry().getConfigurationElementsFor(EXTENSION_POINT);
		String extension = cs.getSetting("file-extension");
		for (IConfigurationElement e : elements)
			if (matches(e.getAttribute("fileExtension"), extension))
				return e;
		String type = cs.getSetting("equipmentType");
		for (IConfigurationElement e : elements)
			if (matches(e.getAttribute("equipmentType"), type))
				return e;
		return null;
	}

	private static boolean matches(String list, String value) {
		if (list == null || value == null)
			return false;
		for (String s : list.split(","))
			if (s.trim().equalsIgnoreCase(value))
				return true;
		return false;
	}

	/** Every file extension (without dot) some factory accepts. */
	public Set<String> getFileExtensions() {
		Set<String> result = new LinkedHashSet<>();
		for (IConfigurationElement e : Platform.getExtensionRegistry().getConfigurationElementsFor(EXTENSION_POINT)) {
			String list = e.getAttribute("fileExtension");
			if (list != null)
				for (String s : list.split(","))
					result.add(s.trim());
		}
		return result;
	}

	/** Records the node that owns the settings' "repo-url"; true when the repository was not known yet. */
	public boolean checkAndRegisterRepo(ConnectionSettings cs, TreeObject owner) {
		String repo = cs.getSetting("repo-url");
		return repo != null && repos.putIfAbsent(repo, owner) == null;
	}
}
