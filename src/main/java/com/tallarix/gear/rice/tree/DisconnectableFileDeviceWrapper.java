/*
 * A file-backed device wrapper that can be disconnected. Disconnecting fires a connectionState
 * change from true to false, swaps this node in the tree for a FilePlaceholder built from the same
 * settings, then closes the device. The node shows the name of the file from the "file" setting.
 */
package com.tallarix.gear.rice.tree;

import com.tallarix.common.connection.ConnectionSettings;
import com.tallarix.gear.dashlight.contexts.DeviceReferenceTracker;
import com.tallarix.rice.dashboardsuite.util.IDisconnectableObject;

import java.io.File;

import org.eclipse.jface.util.PropertyChangeEvent;

/**
 * This is a wrapper that is useful only when you are storing a disconnected
 * file in a dashboard.
 */
public class DisconnectableFileDeviceWrapper extends FileDeviceWrapper
						implements IDisconnectableObject {

	private ConnectionSettings cs;
	private File file = null;
	/**
	 * Starts connected; connect sets the flag again and fires an event, but does not reopen
	 * anything.
	 */
	private boolean connected = true;

	public DisconnectableFileDeviceWrapper(ConnectionSettings cs,
			DeviceReferenceTracker theDevice) {
		super(null, theDevice);
		this.cs = cs;
		// The settings must carry a "file" entry, because new File(null) throws
		// NullPointerException.
		file = new File(cs.getSetting("file"));
	}

	public boolean isConnected() {
		return connected;
	}

	public boolean isDisconnectEnabled() {
		return true;
	}

	public void connect() {
		connected = true;
		firePropertyChange(new PropertyChangeEvent(this, "connectionState",
				false, true));
	}

	public void disconnect() {
		// Without a parent, nothing happens and the flag stays true; otherwise the event fires
		// first, then the tree swap, then close.
		if (getParent() == null)
			return;
		connected = false;
		firePropertyChange(new PropertyChangeEvent(this, "connectionState",
				true, false));
		fireReplace(this, new FilePlaceholder(cs));
		close();
	}

	public String getDisplayName() {
		if (file == null)
			return "";
		return file.getName();
	}

}
