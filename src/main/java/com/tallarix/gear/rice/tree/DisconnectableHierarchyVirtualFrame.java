/*
 * A hierarchy virtual frame that can be disconnected. Disconnecting fires a connectionState change
 * from true to false, replaces this node with a FilePlaceholder built from the same settings, and
 * closes the frame. The settings must hold a "file" entry, which provides the fallback display
 * name.
 */
package com.tallarix.gear.rice.tree;

import com.tallarix.common.connection.ConnectionSettings;
import com.tallarix.rice.dashboardsuite.util.IDisconnectableObject;

import java.io.File;
import java.io.IOException;

import javax.xml.parsers.ParserConfigurationException;

import org.eclipse.jface.util.PropertyChangeEvent;
import org.xml.sax.SAXException;

public class DisconnectableHierarchyVirtualFrame extends HierarchyVirtualFrame
		implements IDisconnectableObject {

	private ConnectionSettings cs;
	private File file = null;
	private boolean connected = true;

	public DisconnectableHierarchyVirtualFrame(ConnectionSettings cs)
			throws SAXException, IOException, ParserConfigurationException {
		// The superclass constructor reads the settings and can fail with SAX, IO or
		// parser-configuration errors, which pass straight to the caller.
		super(cs);
		this.cs = cs;
		file = new File(cs.getSetting("file"));
	}

	public boolean isConnected() {
		return connected;
	}

	public boolean isDisconnectEnabled() {
		return true;
	}

	public void connect() {
		// Only resets the flag and fires the event; the frame is not reloaded.
		connected = true;
		firePropertyChange(new PropertyChangeEvent(this, "connectionState",
				false, true));
	}

	public void disconnect() {
		// A frame with no parent has no tree position to replace, so the call does nothing and
		// connected stays true.
		if (getParent() == null)
			return;
		connected = false;
		firePropertyChange(new PropertyChangeEvent(this, "connectionState",
				true, false));
		// The placeholder reuses the same settings, so the frame can be rebuilt from it later.
		fireReplace(this, new FilePlaceholder(cs));
		close();
	}

	/**
	 * Shows the name it was renamed to, else only the file name, without its directory.
	 */
	public String getDisplayName() {
		if (file == null)
			return "";
		return super.getDisplayName() != null ? super.getDisplayName() : file.getName();
	}

}
