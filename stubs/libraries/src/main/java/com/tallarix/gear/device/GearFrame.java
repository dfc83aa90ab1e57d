/* Stand-in for the maker's frame library: a frame (over the network or from a file) holding cards in slots. */
package com.tallarix.gear.device;

import com.tallarix.common.connection.ConnectionSettings;
import com.tallarix.gear.dashlight.DashboardSettings;
import com.tallarix.gear.param.OIDUtils;
import com.tallarix.gear.param.ObjectID;
import com.tallarix.gear.param.Param;
import com.tallarix.gear.param.ParamString;

import java.util.List;
import java.util.concurrent.CopyOnWriteArrayList;

public abstract class GearFrame {
	public static final int CLOSE_PERMISSION_DENIED = 1;
	public static final int CLOSE_CONNECTION_LOST = 2;
	public static final int CLOSE_FORCED = 3;
	/** Params of the frame controller card in slot 0. */
	public static final ObjectID OID_FRAME_NAME = OIDUtils.getFrom(4096);
	public static final ObjectID OID_MASTER_PASSWORD = OIDUtils.getFrom(4097);
	public static final ObjectID OID_URM_STATE = OIDUtils.getFrom(4098);

	protected final DeviceTable devices = new DeviceTable();
	private final List<GearFrameListener> listeners = new CopyOnWriteArrayList<>();
	protected volatile ConnectionSettings settings;
	protected volatile String name;
	protected volatile String hardwareIdentifier;
	protected volatile int status = 3;
	protected volatile String statusText = "Connecting";
	protected volatile boolean online;
	protected volatile boolean closed;
	/** 0 no user rights, 1 unlocked, 2 locked. */
	protected volatile int urmState;

	protected GearFrame(ConnectionSettings settings) {
		this.settings = settings;
		this.name = settings.getSetting("node-name");
	}

	public void addGearFrameListener(GearFrameListener listener) {
		if (!listeners.contains(listener)) {
			listeners.add(listener);
		}
	}

	protected void fireDeviceAdded(Device device) {
		for (GearFrameListener l : listeners) {
			l.deviceAdded(this, device);
		}
	}

	protected void fireDeviceRemoved(Device device) {
		for (GearFrameListener l : listeners) {
			l.deviceRemoved(this, device);
		}
	}

	protected void fireFrameClosed(int closeCode) {
		for (GearFrameListener l : listeners) {
			l.frameClosed(this, closeCode);
		}
	}

	protected void fireStatusChanged() {
		for (GearFrameListener l : listeners) {
			l.statusChanged(this, status, statusText);
		}
	}

	protected void firePropertyUpdated(String property, Object oldValue, Object newValue) {
		for (GearFrameListener l : listeners) {
			if (l instanceof GearFrameListener2) {
				((GearFrameListener2) l).propertyUpdated(property, oldValue, newValue);
			}
		}
	}

	protected void setStatus(int status, String statusText) {
		if (this.status != status || !statusText.equals(this.statusText)) {
			this.status = status;
			this.statusText = statusText;
			fireStatusChanged();
		}
	}

	/** Adds an initialized card and announces it. */
	protected void addDevice(Device device) {
		devices.add(device);
		fireDeviceAdded(device);
	}

	/** Closes a card here and takes it out of the frame. */
	protected void removeDevice(Device device) {
		if (devices.remove(device)) {
			device.markClosed();
			fireDeviceRemoved(device);
		}
	}

	public ConnectionSettings getConnectionSettings() {
		return settings;
	}

	public void setConnectionSettings(ConnectionSettings settings) {
		this.settings = settings;
	}

	public String getPrimaryIdentifier() {
		return DashboardSettings.getPrimaryIdentifier(settings);
	}

	public String[] getSecondaryIdentifiers() {
		return null;
	}

	public String getHardwareIdentifier() {
		return hardwareIdentifier;
	}

	public String getName() {
		return name;
	}

	/** Renames the frame and its "node-name" setting; fires "node-name". */
	public void setName(String newName) {
		String old = name;
		name = newName;
		settings.setPersistentSetting("node-name", newName);
		if (!newName.equals(old)) {
			firePropertyUpdated("node-name", old, newName);
		}
	}

	public String getLongName() {
		return name;
	}

	public String getCategory() {
		String category = settings.getSetting("node-category");
		return category != null ? category : "openGear Frames";
	}

	public int getStatus() {
		return status;
	}

	public String getStatusText() {
		return statusText;
	}

	public boolean isOnline() {
		return online && !closed;
	}

	public boolean isClosed() {
		return closed;
	}

	public String getConfigURL() {
		return settings.getSetting("config-url");
	}

	public boolean hasConfigURL() {
		return getConfigURL() != null;
	}

	public DeviceTable getDevices() {
		return devices;
	}

	public Device getConfigurationDevice() {
		return null;
	}

	public int getURMState() {
		return urmState;
	}

	/** The master password param of the frame controller (slot 0), null when the frame has none. */
	public ParamString getMasterPasswordParam() {
		Device controller = devices.get(0);
		Param<?> p = controller == null ? null : controller.getParams().get(OID_MASTER_PASSWORD);
		return p instanceof ParamString ? (ParamString) p : null;
	}

	/** Here: changes the values held locally; network frames send the change to the frame. */
	public void changePasswordAndLock(boolean enableURM, boolean changePassword, String newPassword) {
		Device controller = devices.get(0);
		ParamString password = getMasterPasswordParam();
		if (changePassword && password != null) {
			controller.applyParamValue(password, newPassword);
		}
		urmState = enableURM ? 2 : 1;
		Param<?> urm = controller == null ? null : controller.getParams().get(OID_URM_STATE);
		if (urm != null) {
			controller.applyParamValue(urm, Integer.toString(urmState));
		}
	}

	/** Here: removes the offline cards locally; network frames ask the frame to forget them. */
	public void closeAllDeadDevices() {
		for (Device d : devices) {
			if (!d.isOnline()) {
				removeDevice(d);
			}
		}
	}

	/** Marks the frame closed now; closes its cards and tells the listeners on another thread. */
	public void closeGearFrameNewThread(int reason) {
		if (closed) {
			return;
		}
		closed = true;
		new Thread(() -> {
			disconnect();
			closeNow(reason);
		}, "Close frame " + name).start();
	}

	/** Ends the connection to the frame before a requested close; nothing here. */
	protected void disconnect() {
	}

	protected void closeNow(int reason) {
		closed = true;
		online = false;
		for (Device d : devices) {
			removeDevice(d);
		}
		fireFrameClosed(reason);
	}

	@Override
	public String toString() {
		return name;
	}
}
