/* Stand-in for the maker's dashboard suite: the host bundle's plug-in class (product tree manager, part stacks, image loader queue). */
package com.tallarix.rice.dashboardsuite;

import com.tallarix.common.connection.util.QueueThread;
import com.tallarix.rice.dashboardsuite.tree.ProductTreeManager;
import com.tallarix.rice.dashboardsuite.urm.UserRightsService;
import com.tallarix.rice.dashboardsuite.util.ActivePartStack;

import java.util.Map;
import java.util.WeakHashMap;

import org.eclipse.jface.resource.ImageDescriptor;
import org.eclipse.ui.IWorkbenchWindow;
import org.eclipse.ui.plugin.AbstractUIPlugin;
import org.osgi.framework.BundleContext;

public class Activator extends AbstractUIPlugin {
	public static final String PLUGIN_ID = "com.tallarix.rice.dashboardsuite";
	private static Activator plugin;

	private final ProductTreeManager productTreeManager = new ProductTreeManager();
	private final Map<IWorkbenchWindow, ActivePartStack> partStacks = new WeakHashMap<>();
	private QueueThread imageLoader;
	private final UserRightsService userRights = new UserRightsService();

	public static Activator getDefault() {
		return plugin;
	}

	public void start(BundleContext context) throws Exception {
		super.start(context);
		plugin = this;
		userRights.start(context);
	}

	public void stop(BundleContext context) throws Exception {
		userRights.stop();
		synchronized (this) {
			if (imageLoader != null)
				imageLoader.close();
			imageLoader = null;
		}
		plugin = null;
		super.stop(context);
	}

	public ProductTreeManager getProductTreeManager() {
		return productTreeManager;
	}

	/** The window's parts, most recently activated first. */
	public synchronized ActivePartStack getPartStack(IWorkbenchWindow window) {
		return partStacks.computeIfAbsent(window, ActivePartStack::new);
	}

	public synchronized QueueThread getImageDescriptorLoader() {
		if (imageLoader == null)
			imageLoader = new QueueThread("Image descriptor loader", 2, true);
		return imageLoader;
	}

	public static ImageDescriptor getImageDescriptor(String path) {
		return imageDescriptorFromPlugin(PLUGIN_ID, path);
	}
}
