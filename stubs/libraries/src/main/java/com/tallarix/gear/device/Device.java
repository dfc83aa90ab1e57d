/* Stand-in for the maker's frame library: a card (in a frame or a file) with its params, state and listeners. */
package com.tallarix.gear.device;

import com.tallarix.common.connection.util.cache.ICacheableInfoFactory;
import com.tallarix.gear.dashlight.DashboardSettings;
import com.tallarix.gear.param.OIDUtils;
import com.tallarix.gear.param.ObjectID;
import com.tallarix.gear.param.OidMenu;
import com.tallarix.gear.param.Param;
import com.tallarix.gear.param.ParamString;
import com.tallarix.gear.param.ParamTable;

import java.io.IOException;
import java.net.MalformedURLException;
import java.net.URL;
import java.util.ArrayList;
import java.util.List;
import java.util.concurrent.CopyOnWriteArrayList;

public abstract class Device implements IExternalObjectFetcher {
	/** DeviceListener2 property fired when a param's value changed: oldValue = old text, newValue = the Param. */
	public static final String PARAM_VALUE = "ParamValue";
	/** DeviceListener2 property fired when the frame refused a value: oldValue = the Param, newValue = the message. */
	public static final String PARAM_ERROR = "ParamError";
	public static final ObjectID OID_SOFTWARE_VERSION = OIDUtils.getFrom(267);

	protected final ParamTable params = new ParamTable();
	private final List<DeviceListener> listeners = new CopyOnWriteArrayList<>();
	protected GearFrame frame;
	protected int slot;
	protected volatile String name;
	protected String type;
	protected String compatibleVersion;
	protected String dataSafeName;
	protected int dataSafeState = 1;
	protected String uploadURL;
	protected boolean firstBirthday;
	protected volatile boolean online = true;
	protected volatile boolean initialized;
	protected volatile boolean closed;
	protected volatile int status;
	protected volatile String statusText = "OK";
	private ICacheableInfoFactory cache;

	protected Device(GearFrame frame, int slot, String name, String type) {
		this.frame = frame;
		this.slot = slot;
		this.name = name;
		this.type = type;
		this.dataSafeName = type;
	}

	public void addDeviceListener(DeviceListener listener) {
		listeners.add(listener);
	}

	public void removeDeviceListener(DeviceListener listener) {
		listeners.remove(listener);
	}

	protected void fireDeviceChanged() {
		for (DeviceListener l : listeners) {
			l.deviceChanged(this);
		}
	}

	protected void fireStatusChanged() {
		for (DeviceListener l : listeners) {
			l.statusChanged(this);
		}
	}

	protected void fireDeviceClosed() {
		for (DeviceListener l : listeners) {
			l.deviceClosed(this);
		}
	}

	protected void firePropertyUpdated(String property, Object oldValue, Object newValue) {
		for (DeviceListener l : listeners) {
			if (l instanceof DeviceListener2) {
				((DeviceListener2) l).propertyUpdated(property, oldValue, newValue);
			}
		}
	}

	/** A user's change of a param (already checked by the Param). Here: kept locally; network cards send it to the frame. */
	public void setParamValue(Param<?> param, String value) {
		applyParamValue(param, value);
	}

	/** Sets a param's value held here and fires PARAM_VALUE when it changed. */
	public void applyParamValue(Param<?> param, String value) {
		String old = param.getValueAsString();
		if (param.updateValueFromString(value)) {
			firePropertyUpdated(PARAM_VALUE, old, param);
		}
	}

	protected void setOnline(boolean online) {
		if (this.online != online) {
			this.online = online;
			fireStatusChanged();
			fireDeviceChanged();
		}
	}

	protected void setStatus(int status, String statusText) {
		if (this.status != status || !statusText.equals(this.statusText)) {
			this.status = status;
			this.statusText = statusText;
			fireStatusChanged();
		}
	}

	protected void setName(String name) {
		String old = this.name;
		if (!name.equals(old)) {
			this.name = name;
			firePropertyUpdated("DeviceName", old, name);
			fireDeviceChanged();
		}
	}

	protected void setInitialized(boolean initialized) {
		this.initialized = initialized;
		fireDeviceChanged();
	}

	/** Closes the card here only (no message to the frame). */
	protected final void markClosed() {
		if (!closed) {
			closed = true;
			fireDeviceClosed();
		}
	}

	public void close() {
		markClosed();
	}

	public void refreshAll() {
	}

	public void reboot() throws IOException {
		throw new IOException(getDeviceName() + " cannot be rebooted");
	}

	public boolean isHidden() {
		return false;
	}

	public boolean isOnline() {
		return online;
	}

	public boolean isInitialized() {
		return initialized;
	}

	public boolean isClosed() {
		return closed;
	}

	public int getStatus() {
		return status;
	}

	public String getStatusText() {
		return statusText;
	}

	public GearFrame getFrame() {
		return frame;
	}

	public int getSlot() {
		return slot;
	}

	public String getSlotName() {
		return "Slot " + slot;
	}

	public boolean isSlotNumberVisible() {
		return frame != null;
	}

	public String getDeviceName() {
		return name;
	}

	/** The card's product type. */
	public String getRealDeviceName() {
		return type;
	}

	public String getLongName() {
		return name + " (" + type + " " + getCurrentVersion() + ")";
	}

	public String getOwnerName() {
		return frame == null ? "" : frame.getName();
	}

	public String getPrimaryIdentifier() {
		return (frame == null ? "" : frame.getPrimaryIdentifier() + "/") + slot + "/" + type;
	}

	public String[] getSecondaryIdentifiers() {
		String hw = getHardwareIdentifier();
		return hw == null ? new String[0] : new String[] {hw};
	}

	/** The frame's hardware id + ",slot<N>" (a permission-id path), null when the frame has none. */
	public String getHardwareIdentifier() {
		String frameId = frame == null ? null : frame.getHardwareIdentifier();
		return frameId == null ? null : frameId + ",slot" + slot;
	}

	public ParamTable getParams() {
		return params;
	}

	public String getParamValue(ObjectID oid, Object unused) {
		Param<?> p = params.get(oid);
		return p == null ? null : p.getValueAsString();
	}

	public String getIndexedTouchParameterValue(int oid, int index) {
		Param<?> p = params.get(OIDUtils.getFrom(oid));
		if (p instanceof ParamString && index < ((ParamString) p).getValue().length) {
			return ((ParamString) p).getValue(index);
		}
		return p == null ? null : p.getValueAsString();
	}

	public String getCurrentVersion() {
		return getParamValue(OID_SOFTWARE_VERSION, null);
	}

	public String getCompatibleVersion() {
		return compatibleVersion != null ? compatibleVersion : getCurrentVersion();
	}

	public String getDataSafeName() {
		return dataSafeName;
	}

	/** 1/7 usable, 2 slot disabled, 3 device disabled, 4 unavailable, 5 device offline, 6 frame offline, 0 unknown. */
	public int getDataSafeEnabledState() {
		if (frame != null && !frame.isOnline()) {
			return 6;
		}
		if (!online) {
			return 5;
		}
		return dataSafeState;
	}

	public boolean isDataSafeAvaliable() {
		return dataSafeName != null;
	}

	/** null (upload over the frame connection), "Disabled", or an http URL. */
	public String getUploadURL() {
		return uploadURL;
	}

	public boolean isUploadDisabled() {
		return "Disabled".equals(uploadURL);
	}

	public String getUploadIDDefault() {
		return type;
	}

	public String getUploadID(int loadType) {
		return type;
	}

	/** "card/<slot>/" resolved against the frame's base URL (which may name a file, e.g. the frame's index XML). */
	public String getBaseURL() {
		String base = frame == null ? null : frame.getConnectionSettings().getSetting("base-url");
		try {
			return base == null ? null : new URL(new URL(base), "card/" + slot + "/").toExternalForm();
		} catch (MalformedURLException e) {
			return null;
		}
	}

	public ICacheableInfoFactory getCache() {
		return getCache(true);
	}

	public synchronized ICacheableInfoFactory getCache(boolean create) {
		if (cache == null && create) {
			cache = new EOInfoCacheFactory() {
				@Override
				public IExternalObjectFetcher getFetcher() {
					return Device.this;
				}
			};
		}
		return cache;
	}

	public boolean isCacheInitialized() {
		return initialized;
	}

	@Override
	public ExternalObject getExternalObject(int id) {
		return null;
	}

	public String getDeviceWizard() {
		return null;
	}

	public boolean isFirstBirthday() {
		return firstBirthday;
	}

	public boolean isAllowed(String permission) {
		return DashboardSettings.getFrameConnectionManager().isAllowedAtOrBelow(getHardwareIdentifier(), permission);
	}

	/** Read-only params. */
	public DeviceMenu getStatusMenu() {
		return menu(1, "Status", true);
	}

	/** Writable params. */
	public DeviceMenu getConfigMenu() {
		return menu(2, "Configuration", false);
	}

	public DeviceMenu getExtraMenu() {
		return null;
	}

	private DeviceMenu menu(int id, String title, boolean readOnly) {
		List<ObjectID> oids = new ArrayList<>();
		for (Param<?> p : params) {
			if (p.isReadOnly() == readOnly) {
				oids.add(p.getOid());
			}
		}
		if (oids.isEmpty()) {
			return null;
		}
		String hw = getHardwareIdentifier();
		String menuHw = hw == null ? null : hw + ",menu" + id;
		OidMenu oidMenu = new OidMenu(id, title, menuHw == null ? null : menuHw + ",oidmenu" + id, oids.toArray(new ObjectID[0]));
		return new DeviceMenu(id, title, menuHw, List.of(oidMenu));
	}

	@Override
	public String toString() {
		return getSlotName() + ": " + name;
	}
}
