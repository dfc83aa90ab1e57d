/* Stand-in for the maker's dashboard suite: the product tree (frames, files, tree views) made from connection settings, kept in a memento across restarts. */
package com.tallarix.rice.dashboardsuite.tree;

import com.tallarix.common.connection.ConnectionSettings;
import com.tallarix.rice.dashboardsuite.actions.ConnectTreeObjectAction;
import com.tallarix.rice.dashboardsuite.util.CSTreeObjectFactoriesRegistry;
import com.tallarix.rice.dashboardsuite.util.IConditionallyPersistableElement;
import com.tallarix.rice.dashboardsuite.util.IDisconnectableObject;

import java.io.File;

import org.eclipse.core.runtime.IAdaptable;
import org.eclipse.ui.IElementFactory;
import org.eclipse.ui.IMemento;
import org.eclipse.ui.IPersistableElement;
import org.eclipse.ui.PlatformUI;

public class ProductTreeManager {
	private final ProductTreeRoot root = new ProductTreeRoot();
	private boolean restored;

	public TreeParent getProductTreeRoot() {
		return root;
	}

	/** Makes the node for the settings through the tree object factories and puts it in the tree; connects it when asked. Null when no factory takes the settings. */
	public TreeObject addProduct(ConnectionSettings cs, boolean connect) {
		TreeObject node = CSTreeObjectFactoriesRegistry.getDefault().getTreeObject(cs);
		if (node != null)
			place(node, connect, true);
		return node;
	}

	/** Puts a parentless node under the root; with connect, a disconnected node connects in the background (report: a failure is shown). */
	private void place(TreeObject node, boolean connect, boolean report) {
		if (node.getParent() == null)
			root.addChild(node);
		if (connect && node instanceof IDisconnectableObject && !((IDisconnectableObject) node).isConnected())
			ConnectTreeObjectAction.connectInBackground((IDisconnectableObject) node, report);
	}

	/** Adds a file (card, frame or tree view file) to the tree, not yet opened. */
	public TreeObject addFile(File file) {
		String name = file.getName();
		int dot = name.lastIndexOf('.');
		ConnectionSettings cs = new ConnectionSettings();
		cs.setPersistentSetting("file", file.getAbsolutePath());
		cs.setPersistentSetting("file-extension", dot >= 0 ? name.substring(dot + 1).toLowerCase() : "");
		cs.setPersistentSetting("node-name", name);
		return addProduct(cs, false);
	}

	/** One "product" child per persistable root node: its factory id and its own state. A frame added by hand without "remember" is for this session only. */
	public void saveState(IMemento memento) {
		for (TreeObject node : root.getChildren()) {
			if (!(node instanceof IPersistableElement))
				continue;
			if (node instanceof IConnectableTreeObject && "false".equals(((IConnectableTreeObject) node).getConnectionSettings().getSetting("rememberConnection")))
				continue;
			if (node instanceof IConditionallyPersistableElement && !((IConditionallyPersistableElement) node).isPersistable())
				continue;
			IPersistableElement p = (IPersistableElement) node;
			IMemento child = memento.createChild("product");
			child.putString("factoryId", p.getFactoryId());
			p.saveState(child);
		}
	}

	/** Rebuilds the saved nodes through their element factories (once per session); those saved with reconnect=true connect again. */
	public void restoreState(IMemento memento) {
		if (restored)
			return;
		restored = true;
		if (memento == null)
			return;
		for (IMemento child : memento.getChildren("product")) {
			IElementFactory factory = PlatformUI.getWorkbench().getElementFactory(child.getString("factoryId"));
			IAdaptable element = factory != null ? factory.createElement(child) : null;
			if (element instanceof TreeObject)
				place((TreeObject) element, "true".equals(child.getString("reconnect")), false);
		}
	}
}
