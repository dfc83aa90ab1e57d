/*
 * Wraps a Device as a node in the status tree by listening to it and turning its changes into tree
 * change, status and identifier events. The constructor snapshots the device's identifiers,
 * registers the wrapper in the global identifiable-object registry and attaches a listener, so the
 * device must be set before either step. The tree status is derived in order: frame offline gives
 * 3, device offline gives 2, and otherwise the device alarm is used. The wrapper also builds
 * names, tooltips, help context IDs and config dumps, and caches a permission check that every
 * device event clears.
 */
package com.tallarix.gear.rice.tree;

import com.tallarix.common.connection.ConnectionSettings;
import com.tallarix.gear.datasafe.DeviceSaver;
import com.tallarix.gear.device.Device;
import com.tallarix.gear.device.DeviceListener;
import com.tallarix.gear.device.DeviceListener2;
import com.tallarix.gear.device.IAlwaysRemovableDevice;
import com.tallarix.gear.device.IExtraInfoDevice;
import com.tallarix.gear.device.json.file.JsonFileDevice;
import com.tallarix.gear.param.OIDUtils;
import com.tallarix.gear.param.ObjectID;
import com.tallarix.gear.param.Param;
import com.tallarix.gear.param.ParamTable;
import com.tallarix.gear.rice.ExternalObjectImageDescriptor;
import com.tallarix.gear.rice.GearRicePlugin;
import com.tallarix.rice.dashboardsuite.decorators.StatusImageDescriptorFactory;
import com.tallarix.rice.dashboardsuite.help.IHelpProvider;
import com.tallarix.rice.dashboardsuite.identifiable.IIdentifiableObject;
import com.tallarix.rice.dashboardsuite.identifiable.IIdentifiableObjectListener;
import com.tallarix.rice.dashboardsuite.identifiable.IdentifiableObjectListenerManager;
import com.tallarix.rice.dashboardsuite.identifiable.IdentifiableObjectRegistryFactory;
import com.tallarix.rice.dashboardsuite.tree.ConnectableTreeObjectNodeOrderComparator;
import com.tallarix.rice.dashboardsuite.tree.IConfigDumpRoot2;
import com.tallarix.rice.dashboardsuite.tree.IConnectableTreeObject;
import com.tallarix.rice.dashboardsuite.tree.IRemovableTreeObject;
import com.tallarix.rice.dashboardsuite.tree.IToolTipProvider;
import com.tallarix.rice.dashboardsuite.tree.StatusTreeParent;
import com.tallarix.rice.dashboardsuite.tree.TreeObject;
import com.tallarix.rice.dashboardsuite.tree.TreeParent;
import com.tallarix.rice.dashboardsuite.ui.DelayedImageDescriptor;
import com.tallarix.rice.dashboardsuite.ui.DelayedURLImageDescriptor;
import com.tallarix.rice.dashboardsuite.ui.IDelayedImageListener;
import com.tallarix.rice.dashboardsuite.util.IImageDescriptorProvider;
import com.tallarix.rice.dashboardsuite.util.IRefreshableObject;

import java.io.File;
import java.io.IOException;
import java.net.URL;
import java.util.Collection;
import java.util.Comparator;
import java.util.Map;

import org.eclipse.jface.resource.ImageDescriptor;
import org.eclipse.ui.IActionFilter;
import org.w3c.dom.Document;
import org.w3c.dom.Element;

public class DeviceWrapper extends StatusTreeParent implements
		IDeviceWrapper, IIdentifiableObject, IImageDescriptorProvider,
		IRemovableTreeObject, IConnectableTreeObject, IHelpProvider,
		IConfigDumpRoot2, IToolTipProvider, IActionFilter, IRefreshableObject,
		Comparator<TreeObject> {

	public static final String FILE_EXTENSION_NAME = "openGear Device File";
	public static final String FILE_EXTENSION_NAME_JSON = "openGear JSON Device File";
	public static final String FILE_EXTENSION = ".ogd";
	public static final String FILE_EXTENSION_JSON = ".ogjson";

	public static final String CATEGORY = "openGear Devices";

	/**
	 * Snapshot of the device identifiers, kept so deviceChanged can tell whether they really
	 * changed before firing identifiersChanged.
	 */
	private String primaryIdentifier = null;
	private String[] secondaryIdentifiers = null;

	private Device device;
	/**
	 * Created in configureIdentifiers; carries identifier-changed and closed notifications to
	 * IIdentifiableObjectListeners.
	 */
	private IdentifiableObjectListenerManager groupManager;

	/**
	 * Only used by isPermissionDenied, which checks whether it is a FrameWrapper; it may be null.
	 */
	private TreeParent parent;

	public DeviceWrapper(final TreeParent parent, final Device theDevice) {
		// The default node-order comparator is replaced two lines below, so children end up
		// ordered by this class's compare, which is insertion order.
		super(ConnectableTreeObjectNodeOrderComparator.getDefault(), false);
		this.parent = parent;
		setComparator(this);
		device = theDevice;
		// Needs device assigned first, because it reads the device identifiers.
		configureIdentifiers();
		// dl is an instance field initializer, which Java runs before the constructor body, so it
		// is non-null here.
		device.addDeviceListener(dl);
		setHidden(device.isHidden());
	}

	/**
	 * Returns -1 for an object not in the child list, so compare sorts such an object before every
	 * child.
	 */
	protected int indexOf(TreeObject child) {
		return getChildList().indexOf(child);
	}

	/**
	 * Null versus null is unchanged, and one side null is changed. Differing lengths are changed:
	 * [a, b] against [a] returns true. Otherwise elements are compared with != (object identity),
	 * not equals.
	 */
	private boolean secondaryIdentifiersChanged() {
		final String[] newSecondaryIdentifiers = device.getSecondaryIdentifiers();
		if (secondaryIdentifiers == null && newSecondaryIdentifiers == null)
			return false;
		if (secondaryIdentifiers == null && newSecondaryIdentifiers != null)
			return true;
		if (secondaryIdentifiers != null && newSecondaryIdentifiers == null)
			return true;
		if (secondaryIdentifiers.length != newSecondaryIdentifiers.length)
			return true;
		for (int i = 0; i < secondaryIdentifiers.length; i++)
			if (secondaryIdentifiers[i] != newSecondaryIdentifiers[i])
				return true;
		return false;
	}

	/**
	 * Called once, from the constructor; the snapshot taken here is later refreshed only by
	 * deviceChanged.
	 */
	private void configureIdentifiers() {
		primaryIdentifier = device.getPrimaryIdentifier();
		secondaryIdentifiers = device.getSecondaryIdentifiers();
		groupManager = new IdentifiableObjectListenerManager(this);
		IdentifiableObjectRegistryFactory.getIdentifiableObjectRegistry()
				.addIdentifiableObject(this);
	}

	/**
	 * Lets the anonymous listener pass the wrapper, where a plain this would be the listener.
	 */
	private DeviceWrapper getThis() {
		return this;
	}

	@Override
	public boolean equals(Object obj) {
		// Two wrappers are equal when they wrap equal devices, whatever their parents are.
		if (obj instanceof DeviceWrapper) {
			return ((DeviceWrapper) obj).getDevice().equals(getDevice());
		}
		return false;
	}

	/**
	 * Equal wrappers wrap equal devices, so the hash is the device's.
	 */
	@Override
	public int hashCode() {
		return getDevice().hashCode();
	}

	/**
	 * Both flags are volatile, so a reset made in a listener callback is seen by any thread
	 * calling isPermissionDenied; the cache is rebuilt on the next call.
	 */
	private volatile boolean permissionDeniedCached = false;
	private volatile boolean permissionDenied = false;
	private DeviceListener dl = new DeviceListener2() {

		@Override
		public void deviceChanged(Device device) {
			setHidden(device.isHidden());
			permissionDeniedCached = false;
			// A null snapshot forces a refresh and an identifiersChanged event on every
			// deviceChanged.
			if (primaryIdentifier == null
					|| !primaryIdentifier.equals(getPrimaryIdentifier())
					|| secondaryIdentifiersChanged()) {
				primaryIdentifier = getPrimaryIdentifier();
				secondaryIdentifiers = getSecondaryIdentifiers();
				groupManager.fireIdentifiersChanged(getThis());
			}
			// A general change event is fired on every deviceChanged, whether or not the
			// identifiers moved.
			fireChange(getThis());
		}

		@Override
		public void deviceClosed(Device device) {
			permissionDeniedCached = false;
			// softClose removes this listener, so no further device events reach the wrapper.
			softClose();
		}

		@Override
		public void statusChanged(Device device) {
			permissionDeniedCached = false;
			fireChange(getThis());
			// The status code comes from this wrapper's device field, while the text comes from
			// the device passed in with the event.
			getStatusListenerManager().fireStatusChanged(getThis(),
					getStatusFromAlarm(DeviceWrapper.this.device.getStatus()),
					device.getStatusText());
		}

		@Override
		public void propertyUpdated(String propertyName, Object oldValue,
				Object newValue) {
			// Only a Boolean "DeviceHidden" update acts. If it differs from the current flag, the
			// flag is set; if it is the same and the node is visible, a change is fired; if it is
			// the same and hidden, nothing happens.
			if ("DeviceHidden".equals(propertyName)
					&& newValue instanceof Boolean) {
				if (isHidden() != ((Boolean) newValue).booleanValue()) {
					setHidden((Boolean) newValue);
				} else if (!isHidden()) {
					fireChange(DeviceWrapper.this);
				}
			}
		}
	};

    public DelayedImageDescriptor getImageDescriptor(final String imageURL, final IDelayedImageListener listener)
            throws IOException {
			if (imageURL == null) {
				return new DelayedURLImageDescriptor(getImageDescriptor(16));
            } else if (imageURL.toLowerCase().startsWith("eo://")) {
				String baseURL = null;
				Device d = getDevice();
				if (d != null) {
					baseURL = d.getBaseURL();
				}
				ObjectID eoNumber = OIDUtils.getFrom(imageURL
						.substring("eo://".length()));
                return new ExternalObjectImageDescriptor(getImageDescriptor(16), listener, getDevice(), eoNumber, baseURL,
                        getDevice().getCache());
			} else {
                return new DelayedURLImageDescriptor(new URL(imageURL), null, listener, getDevice().getCache());
			}
		}

    public ImageDescriptor getImageDescriptor(final int imgType) {
        return StatusImageDescriptorFactory.getDescriptor(getStatus(), imgType);
	}

	public String getDisplayName() {

        // A visible slot "3" with device name "X" gives "3: X"; with the slot hidden it gives "X".
        return (getDevice().isSlotNumberVisible() ? getDevice().getSlotName() + ": " : "") + getDevice().getDeviceName();
	}

	/**
	 * The checks run in order, so an online device shows its own text even when the frame reports
	 * otherwise.
	 */
	public String getStatusMessage() {
		// When there is a connection to the device and the device is online,
		// display its status.
		if (device.isOnline()) {
			return device.getStatusText();
		}
		// When there is no connection to the frame.
		if (!device.getFrame().isOnline()) {
			return device.getFrame().getStatusText();
		}
		if (!device.isInitialized()) {
			return "Device not initialized";
		}
		return "No connection to device.";
	}

	/**
	 * Alarm levels 0, 1 and 2 pass through; any other value, such as -1 or 5, becomes 3.
	 */
	private int getStatusFromAlarm(int deviceStatus) {
		if (deviceStatus == 0)
			return 0;
		if (deviceStatus == 1)
			return 1;
		if (deviceStatus == 2)
			return 2;
		return 3;
	}

	@Override
	public int getStatus() {
		// An offline frame gives 3 before the device itself is checked, so its status hides the
		// device's own status.
		if (!device.getFrame().isOnline()) {
			return 3;
		}
		if (!device.isOnline()) {
			return 2;
		}
		return getStatusFromAlarm(device.getStatus());
	}

	public boolean isStatusSuppressed() {
		return true;
	}

	public String getHardwareIdentifier() {
		return device.getHardwareIdentifier();
	}

	@Override
	public String getPrimaryIdentifier() {
		return device.getPrimaryIdentifier();
	}

	@Override
	public String[] getSecondaryIdentifiers() {
		return device.getSecondaryIdentifiers();
	}

	@Override
	public Object getObject() {
		return this;
	}

	@Override
	public void addIdentifiableObjectListener(
			IIdentifiableObjectListener listener) {
		groupManager.addListener(listener);
	}

	@Override
	public void removeIdentifiableObjectListener(
			IIdentifiableObjectListener listener) {
		groupManager.removeListener(listener);
	}

	@Override
	public void softClose() {
		groupManager.fireObjectClosed(getThis());
		fireClosed(this);
		getStatusListenerManager().removeAllListeners();
		device.removeDeviceListener(dl);
	}

	@Override
	public void close() {
		closeDevice();
	}

	/**
	 * Protected so a subclass can change what closing the wrapped device means.
	 */
	protected void closeDevice() {
		device.close();
	}

	public boolean isRemoveEnabled() {
		// An online device can still be removed if it implements IAlwaysRemovableDevice.
		if (!device.isOnline()) {
			return true;
		}
		if (device instanceof IAlwaysRemovableDevice) {
			return true;
		}
		return false;
	}

	public Device getDevice() {
		return device;
	}

	public String getDescription() {
        // Example: owner "F1", visible slot "3", name "X" gives "F1 - 3 - X".
        return getDevice().getOwnerName() + " - "
                + (getDevice().isSlotNumberVisible() ? getDevice().getSlotName() + " - " : "") + getDevice().getDeviceName();
	}

	public String getCategory() {
		return CATEGORY;
	}

	public ConnectionSettings getConnectionSettings() {

		// The settings belong to the frame that holds the device, not to the device.
		return
		getDevice()
				.getFrame().getConnectionSettings();
	}

	public boolean isAutoDetected() {
		return true;
	}

	/**
	 * Returns null when there is no parameter table or no software version parameter.
	 */
	public String getProductVersion() {
		ParamTable pTable = getDevice().getParams();
		if (pTable != null) {
			Param<?> p = pTable.get(Device.OID_SOFTWARE_VERSION);
			if (p != null) {
				return p.getValueAsString();
			}
		}
		return null;
	}

	/**
	 * This returns the context ID as a combination of the primary identifier,
	 * the product type (which names the manual) and the product version, each
	 * with its periods replaced with underscores.
	 */
	public String getContextID() {
		// Example: primary identifier "a.b", type "ABC" and version "1.2" give
		// "com.tallarix.gear.rice.a_b<br>ABC<br>1_2". With no version, the string ends in "<br>".
		String pVersion = getProductVersion();
		if (pVersion == null) {
			pVersion = "";
		}
		return "com.tallarix.gear.rice."
				+ getPrimaryIdentifier().replace('.', '_') + "<br>"
				+ device.getRealDeviceName().replace('.', '_') + "<br>"
				+ pVersion.replace('.', '_');
	}

	public boolean dumpConfig(File file, String selectedExtension,
			Map<String, Object> configOptions) throws IOException {
		// ".ogd" and ".xml" go to DeviceSaver and ".ogjson" to JsonFileDevice; any other extension
		// returns false without writing. The cache is included only when the options map holds
		// Boolean.TRUE under "datasafe.dumpcache", so null options mean no cache.
		if (FILE_EXTENSION.equals(selectedExtension)
				|| ".xml".equals(selectedExtension)) {
			return DeviceSaver.dumpDevice(file.getAbsolutePath(), getDevice(),
					configOptions != null
							&& Boolean.TRUE.equals(configOptions
									.get("datasafe.dumpcache")));
		} else if (FILE_EXTENSION_JSON.equals(selectedExtension)) {
			return JsonFileDevice
					.saveToJson(getDevice(), file,
							configOptions != null
									&& Boolean.TRUE.equals(configOptions
											.get("datasafe.dumpcache")));
		} else {
			return false;
		}
	}

	public Element dumpToElement(Document document,
			Collection<Object> dumpData) {
		// Unlike dumpConfig, the cache flag here comes from the system property
		// "datasafe.dumpcache" being "true". With no device, null is returned.
		if (isXmlDumpEnabled()) {
			Element appendElement = document.createElement("card");
			DeviceSaver
					.dumpDevice(
							document,
							appendElement,
							getDevice(),
							dumpData,
							"true"
									.equals(System
											.getProperty("datasafe.dumpcache")));
			return appendElement;
		}
		return null;
	}

	public String[] getFileExtensions() {
		// Parallel to getFileExtensionNames: the entry at each index names the extension at the
		// same index.
		return new String[] { FILE_EXTENSION, FILE_EXTENSION_JSON };
	}

	public String[] getFileExtensionNames() {
		return new String[] { FILE_EXTENSION_NAME, FILE_EXTENSION_NAME_JSON };
	}

	public boolean isXmlDumpEnabled() {
		if (getDevice() != null)
			return true;
		return false;
	}

	public String getToolTipText() {
		String toolTip = null;
		Device device = this.device;
		if (device != null) {
			String displayName = device.getDeviceName();
			// Example: long name "L", status "OK" and real name "R" differing from device name "X"
			// give "L - OK\nReal Device Name: R", with any extra info appended on a new line.
			toolTip = device.getLongName() + " - " + getStatusMessage();
			String realName = device.getRealDeviceName();
			if (realName != null && !realName.equals(displayName)) {
				toolTip += "\nReal Device Name: " + realName;
			}
		} else {
			toolTip = getDisplayName() + " - " + getStatusMessage();
		}
		if (device instanceof IExtraInfoDevice) {

			String extraInfo = ((IExtraInfoDevice) device).getExtraInfo();
			if (toolTip != null && extraInfo != null) {
				toolTip += "\n" + extraInfo;
			}
		}
		return toolTip;
	}

	public boolean isPermissionDenied() {
		TreeParent p = parent;
		// A denied parent frame answers true at once, without reading or filling the cache.
		if (p instanceof FrameWrapper) {
			if (((FrameWrapper) p).isPermissionDenied()) {
				return true;
			}
		}
		if (!permissionDeniedCached) {
			// Denied when either write or read permission is missing.
			permissionDenied = !GearRicePlugin.getDefault()
					.getFrameConnections()
					.isAllowedAtOrBelow(getHardwareIdentifier(), "write")
					|| !GearRicePlugin.getDefault().getFrameConnections()
							.isAllowedAtOrBelow(getHardwareIdentifier(),
									"read");
			permissionDeniedCached = true;
		}
		return permissionDenied;
	}

	/**
	 * This returns true if this object has the specified property and its value
	 * matches the given value. It should return <code>false</code> if the
	 * object does not have the property or the property's value does not match
	 * the given value.
	 * 
	 * @param target
	 *            the object to test the property of
	 * @param name
	 *            the name of the property, cannot be <code>null</code>
	 * @param value
	 *            the expected value of the property, cannot be
	 *            <code>null</code>
	 * @return <code>true</code> if the object's property matches the expected
	 *         value, and <code>false</code> otherwise
	 */
	public boolean testAttribute(Object target, String name, String value) {
		// Only the "permissionDenied" attribute is known; it matches when the value is "true" or
		// "false" as returned by isPermissionDenied.
		if ("permissionDenied".equals(name)
				&& String.valueOf(isPermissionDenied()).equals(value)) {
			return true;
		}
		return false;
	}

	public boolean isRefreshEnabled() {
		Device dev = getDevice();
		if (dev != null && dev.isOnline()) {
			return true;
		}
		return false;
	}

	public void refresh() {
		Device dev = getDevice();
		if (dev != null) {
			// Refreshes only online devices, so an offline device is left alone.
			if (isRefreshEnabled()) {
				dev.refreshAll();
			}
		}
	}

	@Override
	public int compare(TreeObject o1, TreeObject o2) {
		// Children keep the order in which they were added to the list.
		return ((Integer) indexOf(o1)).compareTo(indexOf(o2));
	}
}
