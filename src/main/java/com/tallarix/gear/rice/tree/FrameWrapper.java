package com.tallarix.gear.rice.tree;

import com.tallarix.common.connection.ConnectionSettings;
import com.tallarix.common.connection.IUpdateableConnectable;
import com.tallarix.common.connection.rice.util.ConnectionSettingsPersistable;
import com.tallarix.gear.dashlight.DashboardSettings;
import com.tallarix.gear.datasafe.DeviceSaver;
import com.tallarix.gear.datasafe.FileCollectionGearFrame;
import com.tallarix.gear.device.Device;
import com.tallarix.gear.device.GearFrame;
import com.tallarix.gear.device.IConnectableGearFrame;
import com.tallarix.gear.device.IConnectableGearFrame.ConnectionResponse;
import com.tallarix.gear.device.URMGearFrameListener;
import com.tallarix.gear.rice.GearRicePlugin;
import com.tallarix.gear.rice.actions.ForceConnectAction;
import com.tallarix.rice.dashboardsuite.actions.ConnectTreeObjectAction;
import com.tallarix.rice.dashboardsuite.actions.OpenEditableObjectAction;
import com.tallarix.rice.dashboardsuite.decorators.StatusImageDescriptorFactory;
import com.tallarix.rice.dashboardsuite.editor.IEditableObject;
import com.tallarix.rice.dashboardsuite.editor.IdentifiableObjectEditorInput;
import com.tallarix.rice.dashboardsuite.identifiable.IIdentifiableObject;
import com.tallarix.rice.dashboardsuite.identifiable.IIdentifiableObjectListener;
import com.tallarix.rice.dashboardsuite.identifiable.IdentifiableObjectListenerManager;
import com.tallarix.rice.dashboardsuite.identifiable.IdentifiableObjectRegistryFactory;
import com.tallarix.rice.dashboardsuite.tree.IActionProvider;
import com.tallarix.rice.dashboardsuite.tree.IConfigDumpObject;
import com.tallarix.rice.dashboardsuite.tree.IConnectableTreeObject;
import com.tallarix.rice.dashboardsuite.tree.IToolTipProvider;
import com.tallarix.rice.dashboardsuite.tree.StatusTreeParent;
import com.tallarix.rice.dashboardsuite.tree.TreeObject;
import com.tallarix.rice.dashboardsuite.tree.TreeParent;
import com.tallarix.rice.dashboardsuite.util.CSTreeObjectFactoriesRegistry;
import com.tallarix.rice.dashboardsuite.util.IConditionallyPersistableElement;
import com.tallarix.rice.dashboardsuite.util.IDisconnectableObject;
import com.tallarix.rice.dashboardsuite.util.IImageDescriptorProvider;
import com.tallarix.rice.dashboardsuite.util.IStatusListener;
import com.tallarix.rice.dashboardsuite.util.IStatusProvider;
import com.tallarix.urm.core.PermissionException;
import com.tallarix.urm.core.permission.IPermissionsService;
import com.tallarix.urm.core.permission.IUserListener;
import com.tallarix.urm.core.userprofile.IUser;

import java.io.IOException;
import java.util.Collection;
import java.util.Objects;

import org.eclipse.jface.action.IAction;
import org.eclipse.jface.resource.ImageDescriptor;
import org.eclipse.jface.util.PropertyChangeEvent;
import org.eclipse.ui.IEditorInput;
import org.eclipse.ui.IMemento;
import org.eclipse.ui.plugin.AbstractUIPlugin;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;
import org.w3c.dom.Document;
import org.w3c.dom.Element;

/**
 * A wrapper for a GearFrame that implements the necessary RICE interfaces.
 * 
 * @see StatusTreeParent
 * @see GearFrame
 */
public abstract class FrameWrapper extends StatusTreeParent implements IConnectableTreeObject,
		IConditionallyPersistableElement, IEditableObject, IIdentifiableObject, IToolTipProvider,
		IImageDescriptorProvider, IActionProvider, IDisconnectableObject, IConfigDumpObject,
		IUserListener, IUpdateableConnectable {

    /**
     * Logging mechanism.
     */
    private static Logger cat =
			 LoggerFactory.getLogger(FrameWrapper.class);
    
    /** The mutex to synchronize on connection and disconnection. */
    private Object connectMutex = new Object();
    
    /** The frame listener that notifies the framewrapper of any changes from its parent gearframe object. */
    private URMGearFrameListener frameListener = new URMGearFrameListener(){
        /**
         * A device was removed from the frame.
         * 
         * @param frame
         *            The frame that sent the event
         * @param device
         *            the Device that was removed
         */
        @Override
        public void deviceRemoved(GearFrame frame, Device device) {
        }

        /**
         * A device was added to the frame.
         * 
         * @param frame
         *            The frame that sent the event
         * @param device
         *            the Device that was added
         */
        @Override
        public void deviceAdded(GearFrame frame, Device device) {
        }

        /**
         * The frame was closed
         * 
         * @param gearFrame
         *            GearFrame that was closed.
         * @param closeCode
         *            the reason code for the close; 1 marks permission as denied
         * @see GearFrame
         */
        @Override
        public void frameClosed(GearFrame gearFrame, int closeCode) {
            // Close code 1 marks permission as denied, which changes the icon, tool tip and status
            // message. Children are cleared for every close code.
            if(closeCode == GearFrame.CLOSE_PERMISSION_DENIED) {
                permissionDenied = true;
            }
            clearChildren();
        }

        /**
         * The status of a gear frame changed.
         * 
         * @param frame
         *            the GearFrame that was changed.
         * @param status
         *            the status alarm.
         * @param statusText
         *            the status text.
         */
        @Override
        public void statusChanged(GearFrame frame, int status, String statusText) {
            // The raw alarm is mapped through getStatusFromAlarm before it reaches the listeners.
            // fireChange then refreshes the tree entry.
            getStatusListenerManager().fireStatusChanged(FrameWrapper.this, getStatusFromAlarm(status), statusText);
            fireChange(FrameWrapper.this);
        }

		/**
		 * URM identifiers updated on the frame. Update local values
		 * 
		 * @param frame
		 *            GearFrame with updated values
		 */
		@Override
		public void urmIdentifiersUpdated(GearFrame frame) {
			configureIdentifiers();
		}

		/**
		 * Propagates a property change in the gear frame to listeners connected
		 * to the tree object. Sub-classes should override this method to change
		 * property behaviour for the frame property updates.
		 * 
		 * @param propertyName
		 *            The name of the changed property.
		 * @param oldValue
		 *            The value of the property before the change.
		 * @param newValue
		 *            The value of the property after the change.
		 */
		public void propertyUpdated(String propertyName, Object oldValue, Object newValue) {
			framePropertyUpdated(propertyName, oldValue, newValue);
		}
    };
    

	/**
	 * Specifies whether the disconnect action is enabled.
	 */
	private boolean disconnectEnabled = true;
    
	/**
	 * A task used to connect the frame wrapper to a frame.
	 */
	private IAction connectAction = new ConnectTreeObjectAction();

	/**
	 * A task used to force connect the frame wrapper to a frame.
	 */
	private IAction forceAction = new ForceConnectAction();

	/**
	 * Default action which opens the editor.
	 */
	private IAction defaultAction = new OpenEditableObjectAction();

	/**
	 * The cached hardware identifier of the wrapped gear frame. This would be
	 * null if it is unknown
	 */
	private String hardwareIdentifier = null;

	/**
	 * The cached primary identifier of the wrapped OPengear frame. This would
	 * be null if we have never connected to the OPengear frame.
	 */
	private String primaryIdentifier = null;

	/**
	 * The cached secondary identifiers of the wrapped OPengear frame. This
	 * would be a zero length array if we have never connected to the OPengear
	 * frame.
	 */
	private String[] secondaryIdentifiers = null;

	/**
	 * The backing opengear frame for this view
	 */
	private GearFrame frame;
	
	/**
	 * The cached connection settings of backing opengear frame.
	 */
	private ConnectionSettings cachedConnectionSettings;
	
    /**
     * remember connection state across sessions
     */
    private boolean rememberConnectionSetting;
    
    /**
     * flag to signify that this frame was auto-detected by SLP
     */
    private boolean autoDetected;
    
	/**
	 * True if permission on the frame is refused.
	 */
	private boolean permissionDenied = false;
    
	/**
	 * reference to listener manager
	 */
	private IdentifiableObjectListenerManager groupManager;
	
	/**
	 * Used to resend the primary and secondary identifiers whenever the status
	 * changes.
	 */
	private IStatusListener statusAndIdentifierListener = new IStatusListener()
	{
		public void statusChanged(final IStatusProvider provider, int status, String statusText)
		{
			// The provider is always this wrapper, because the listener is registered on itself in
			// configureIdentifiers. While no primary identifier is known, every status event
			// re-caches and fires identifiersChanged. Otherwise it fires only on a primary change,
			// or on a secondary change while connected.
			if (primaryIdentifier == null
					|| !primaryIdentifier.equals(((IIdentifiableObject) provider).getPrimaryIdentifier())
                    || secondaryIdentifiersChanged())
			{
				primaryIdentifier = ((IIdentifiableObject) provider).getPrimaryIdentifier();
				secondaryIdentifiers = ((IIdentifiableObject) provider).getSecondaryIdentifiers();
				groupManager.fireIdentifiersChanged(FrameWrapper.this);
			}
		}
	};

	/**
	 * Handles a frame property change event. Subclasses should override this method 
	 * to provide additional property handling behaviour.
	 * 
	 * @param propertyName The name of the changed property.
	 * @param oldValue The value of the property before the change.
	 * @param newValue The value of the property after the change.
	 */
	protected void framePropertyUpdated(String propertyName, Object oldValue, Object newValue) {
		// Only a "node-name" change refreshes the tree entry by default.
		if ("node-name".equals(propertyName)) {
			fireChange(this);
		}
	}
	
    /**
     * Create an FrameWrapper
     * 
     * @param frame
     */
    public FrameWrapper(GearFrame frame, boolean disconnectEnabled) {
        // The settings constructor runs first and reads the settings from the frame.
        // disconnectEnabled is set before initFrame attaches the frame.
        this(frame.getConnectionSettings());
        this.disconnectEnabled = disconnectEnabled;
        initFrame(frame);
    }

	/**
	 * Create a disconnected frame wrapper from settings.
	 * 
	 * @param settings
	 *            The settings used to connect to a frame
	 */
	public FrameWrapper(ConnectionSettings settings) {
		super(new DeviceWrapperComparator(), false);
		this.cachedConnectionSettings = settings;
		// Runs before any frame is set, so the identifiers come from the settings. This call must
		// precede any use of groupManager, such as adding or removing listeners.
		configureIdentifiers();
		configurePersistance();
		GearRicePlugin.getDefault().registerFrameWrapper(this);
	}

	/**
	 * Check if secondary identifiers have changed
	 * 
	 * @return True if secondary identifiers changed
	 */
	private boolean secondaryIdentifiersChanged() {

		// Check if we are connected. If not, return false.
		if (!isConnected()) {
			// While disconnected this always reports no change, so only a primary identifier
			// change can trigger a re-send.
			return false;
		}

		// Cache secondary identifiers
		String[] newSecondaryIdentifiers = frame.getSecondaryIdentifiers();

		// if both arrays null, then no change
		if (secondaryIdentifiers == null && newSecondaryIdentifiers == null) {
			return false;
		}

		// If one is null, but not other - yes changed
		if (secondaryIdentifiers == null && newSecondaryIdentifiers != null) {
			return true;
		}
		// Both arrays are non-null past this point, so the length and element checks below are
		// reached only with two arrays.
		if (secondaryIdentifiers != null && newSecondaryIdentifiers == null) {
			return true;
		}

		// If array lengths differ, it has changed
		if (secondaryIdentifiers.length != newSecondaryIdentifiers.length) {
			return true;
		}

		// Check each individually
		for (int i = 0; i < secondaryIdentifiers.length; i++) {
			// Each element of the cached array must be non-null for this comparison.
			if (!secondaryIdentifiers[i].equals(newSecondaryIdentifiers[i])) {
				return true;
			}
		}
		return false;
	}

	
	/**
	 * Load cached identifiers from frame or settings and fire identifiers
	 * changed event.
	 */
	private void configureIdentifiers() {
		// configure the cached identifiers
        if (isConnected()) {
            // The live frame supplies all three identifiers.
            primaryIdentifier = frame.getPrimaryIdentifier();
            secondaryIdentifiers = frame.getSecondaryIdentifiers();
            hardwareIdentifier = frame.getHardwareIdentifier();
        } else {
            // While disconnected, the primary and hardware identifiers come from the stored
            // settings. The secondary list is reset to an empty array.
            primaryIdentifier = DashboardSettings.getPrimaryIdentifier(getConnectionSettings());
            secondaryIdentifiers = new String[0];
            hardwareIdentifier = DashboardSettings.getURMIdentifier(getConnectionSettings());
        }

		// Using group manager?
		if (groupManager == null) {
			// The first call, from the settings constructor, creates the manager, registers this
			// object and attaches the status listener. Every later call, such as from initFrame or
			// urmIdentifiersUpdated, only fires identifiersChanged. The manager is therefore
			// non-null once construction finishes.
			groupManager = new IdentifiableObjectListenerManager(this);

			// Register group
			IdentifiableObjectRegistryFactory.getIdentifiableObjectRegistry().addIdentifiableObject(this);
			addStatusListener(statusAndIdentifierListener);
		} else {

			// Already had group. Assume changed.
			groupManager.fireIdentifiersChanged(this);
		}
	}
	
	/**
	 * Used for configuring values that are required to be persistent across different connections.
	 */
	private void configurePersistance() {
        String autoDetect = getConnectionSettings().getDiscoveryType();
        // The value must be exactly "SLP", including case. A null discovery type counts as not
        // auto-detected.
        setAutoDetected(autoDetect != null && autoDetect.equals("SLP"));
        
        String rememberValue = getConnectionSettings().getSetting("rememberConnection");
        // Boolean.valueOf is true only for "true" in any case. A missing setting or any other text
        // gives false.
        rememberConnectionSetting = (rememberValue != null && Boolean.valueOf(rememberValue));
    }
    

	/**
	 * Get the underlying GearFrame
	 * 
	 * @return the working GearFrame
	 */
	public GearFrame getFrame() {
		return frame;
	}

	/**
	 * Get an ImageDescriptor for this object
	 * 
	 * @return the ImageDescriptor
	 */
	protected ImageDescriptor getImage() {
		// The field is read once into a local. A concurrent disconnect that nulls it then cannot
		// affect the instanceof check and cast that follow.
		GearFrame tmpFrame = frame;
		if (tmpFrame instanceof IConnectableGearFrame) {
			IConnectableGearFrame ogf = (IConnectableGearFrame) tmpFrame;

			// Connection-response icons take precedence over the permission lock and the status
			// colours.
			switch (ogf.getForceType()) {
                case Refused:
                case InvalidDataReceived:
                case Unknown:
				return AbstractUIPlugin.imageDescriptorFromPlugin("com.tallarix.gear.rice",
						"/icons/frame-orange-16.gif");
                case URMRequired:
				return AbstractUIPlugin.imageDescriptorFromPlugin("com.tallarix.gear.rice",
						"/icons/frame-lock-gray-16.gif");
                case BadPassword:
				return AbstractUIPlugin.imageDescriptorFromPlugin("com.tallarix.gear.rice",
						"/icons/frame-lock-red-16.gif");
                case Missing:
				return AbstractUIPlugin.imageDescriptorFromPlugin("com.tallarix.gear.rice",
						"/icons/frameplaceholder16.gif");
            default:
                break;
			}
		} else if (tmpFrame instanceof FileCollectionGearFrame && "opengear.devicefiles.misc".equals(tmpFrame.getPrimaryIdentifier())) {
			return AbstractUIPlugin.imageDescriptorFromPlugin("com.tallarix.gear.rice", "/icons/file-frame.gif");
		}

		if (isPermissionDenied()) {
			return AbstractUIPlugin.imageDescriptorFromPlugin("com.tallarix.gear.rice", "/icons/frame-lock-16.gif");
		}

		// Status 0 is green, 1 yellow, 2 red and 3 gray. Any other value, such as 4, gets the
		// plain frame icon.
		switch (getStatus()) {
        case 0:
			return AbstractUIPlugin.imageDescriptorFromPlugin("com.tallarix.gear.rice",
					"/icons/frame-green-16.gif");
        case 1:
			return AbstractUIPlugin.imageDescriptorFromPlugin("com.tallarix.gear.rice",
					"/icons/frame-yellow-16.gif");
        case 2:
			return AbstractUIPlugin.imageDescriptorFromPlugin("com.tallarix.gear.rice",
					"/icons/frame-red-16.gif");
        case 3:
			return AbstractUIPlugin.imageDescriptorFromPlugin("com.tallarix.gear.rice",
					"/icons/frame-gray-16.gif");
        default:
			return AbstractUIPlugin.imageDescriptorFromPlugin("com.tallarix.gear.rice",
					"/icons/frameiconx16.gif");

		}
	}
    
    /**
     * Get the image descriptor for 16x16 and 32x32 images.
     * 
     * @return the image descriptor
     */
    @Override
	public ImageDescriptor getImageDescriptor(int imgType) {

		// A disconnected wrapper shows the placeholder unless permission was denied. In that case
		// it falls through so the lock icon can show.
		if (!this.isConnected() && !isPermissionDenied()) {
			return AbstractUIPlugin.imageDescriptorFromPlugin("com.tallarix.gear.rice",
					"/icons/frameplaceholder16.gif");
		}

		// Only the 16 size uses the frame-specific icons. Every other size uses the generic status
		// image for the same status.
		if (imgType == 16) {
			return getImage();
		}

		return StatusImageDescriptorFactory.getDescriptor(getStatus(), imgType);
    }

    /**
     * Overridden to make the method accessible within this package.
     * {@inheritDoc}
     */
    @Override
    protected void fireChange(TreeObject sender) {
        super.fireChange(sender);
    }

    /**
     * Get the status message for this object.
     * 
     * @return The status message for this object.
     */
    public String getStatusMessage() {
		if (isConnected()) {
            return frame.getStatusText();
        } else if (isPermissionDenied()) {
			return "Permission denied";
		} else {
            return "Disconnected";
        }
    }

    /**
     * Convert passed status into a RICE IStatusLevel value.
     * 
     * @param status
     * @return IStatusLevel
     */
    private int getStatusFromAlarm(int status) {
        // Alarm values 0, 1, 2 and 4 pass through unchanged, and every other value maps to 3. For
        // example, alarm 3 gives 3, alarm 7 gives 3 and alarm -1 gives 3.
        if (status == 0) {
            return 0;
        } else if (status == 1) {
            return 1;
        } else if (status == 2) {
            return 2;
        } else if (status == 4) {
            return 4;
        } else {
            return 3;
        }
    }
    
	/**
	 * Check the status of this object
	 * 
	 * @return the status of the backing OPenGear frame, or the unknown status if not connected
	 */
	public int getStatus() {
		// A disconnected wrapper reports 3, the same level as an unrecognised alarm.
		return isConnected() ? getStatusFromAlarm(frame.getStatus()) : 3;
	}

	/**
	 * Always returns true as we manually fetch and fire status changed event on
	 * attached listeners.
	 * 
	 * @return True, to avoid chained event updates.
	 */
	public boolean isStatusSuppressed() {
		// True means status is not chained from children; this wrapper fires its own status
		// events.
		return true;
	}


	/**
	 * Close this object, this will close the frame also.
	 */
	public void close() {
		// Teardown order matters. The wrapper is unregistered and detached from its parent first.
		// Group listeners are told of the close before they are removed. The frame is closed,
		// closed listeners are fired, and property listeners are removed last.
		GearRicePlugin plugin = GearRicePlugin.getDefault();
		if (plugin != null) {
			plugin.unregisterFrameWrapper(this);
		}

		TreeParent parent = getParent();
		if (parent != null) {
			parent.removeChild(this);
		}

		if (statusAndIdentifierListener != null) {
			removeStatusListener(statusAndIdentifierListener);
		}

		if (groupManager != null) {
			groupManager.fireObjectClosed(this);
			groupManager.removeAllListeners();
		}

		getStatusListenerManager().removeAllListeners();
		
		// An already-closed frame is not closed again. The frame field is kept, unlike in
		// disconnect.
		if (frame != null && frame.isClosed() == false) {
			// Closing a connected frame so force disconnection code 3.
			frame.closeGearFrameNewThread(GearFrame.CLOSE_FORCED);
		}
		
		fireClosed(this);
		removeAllPropertyChangeListeners();
	}

	/**
	 * The frame wrapper can be auto-detected or user-defined.
	 * @param val
	 */
	public void setAutoDetected(boolean val) {
		autoDetected = val;
	}

	/**
	 * The frame can be either auto-detected or user defined. This value is used to determine how
	 * the frame was created.
	 * @return True if the frame wrapper was auto-detected.
	 */
	public boolean isAutoDetected() {
		return autoDetected;
	}

	/**
	 * Used for persisting this frame wrapper.
	 * @return True always.
	 */
	public boolean isPersistable() {
		return true;
	}

	/**
	 * Get a display name for this object, the frame name if connected and
	 * otherwise the node name from the connection settings.
	 * 
	 * @return display name, or null if none is known yet.
	 */
	public String getDisplayName() {
        if (isConnected()) {
            // Use the frame name.
			return frame.getName();
        } else {
            // Use the settings name property.
			return getConnectionSettings().getSetting("node-name");
		}

	}
    
	/**
	 * @return Returns the connection settings. If the frame is connected, the
	 *         current active values are used, otherwise, the stored values are
	 *         supplied.
	 * @see com.tallarix.common.connection.rice.util.IConnectable#getConnectionSettings()
	 */
	public ConnectionSettings getConnectionSettings() {
		// While connected, the cache is refreshed from the frame. After a disconnect this returns
		// the last live settings.
		if (isConnected()) {
			cachedConnectionSettings = frame.getConnectionSettings();
		}
		return cachedConnectionSettings;
	}

	/**
	 * Get the factory id for CSTreeObjectElementFactory.
	 * 
	 * @return com.tallarix.rice.dashboardsuite.tree.CSTreeObjectElementFactory
	 */
	public String getFactoryId() {
		return "com.tallarix.rice.dashboardsuite.tree.CSTreeObjectElementFactory";
	}

	/**
	 * Save the state of this object to the passed IMemento
	 * 
	 * @param memento
	 *            the IMemento to saver state too.
	 */
	public void saveState(IMemento memento) {
		if (isPersistable()) {
			// Save our reconnection state
			memento.putString("reconnect", Boolean.toString(isConnected()));

			// Save connection settings
			ConnectionSettingsPersistable csp = new ConnectionSettingsPersistable(this.getConnectionSettings());
			csp.saveState(memento.createChild("connectionSettings"));
		}
	}
    
	/**
	 * Get the ID of an editor for editing this object. 
	 * @return the ID used for the Eclipse editor PPR. 
	 */
	public String getEditorID() {
		return "com.tallarix.gear.rice.editors.FrameEditor";
	}

	/**
	 * Create an EditorInput for editing this object. 
	 * @return Editor input
	 * @see IEditableObject#getEditorInput()
	 */
	public IEditorInput getEditorInput() {
		return new IdentifiableObjectEditorInput(this);
	}

	/**
	 * Get the primary identifier of the connected frame. If we have never
	 * connected a cached value is returned.
	 * 
	 * @return The primary identifier, null if never connected.
	 */
	@Override
	public String getPrimaryIdentifier() {

		// The lookup order is the live frame, then the cached value, then the "node-id" setting.
		// It returns null only when all three are missing.
		if (isConnected()) {
			return frame.getPrimaryIdentifier();
		} else if (primaryIdentifier != null) {
			return primaryIdentifier;
		}

		ConnectionSettings cs = getConnectionSettings();
		return cs != null ? cs.getSetting("node-id") : null;
	}

    /**
     * Get the Hardware Identifier value from the Connectable Frame.
     * 
     * @return the Hardware Identifier value from the Connectable Frame.
     */
	public String getHardwareIdentifier() {

        // See if we are connected?
		if (isConnected()) {
            // Extract value from frame and cache it.
            String tmpIdent = frame.getHardwareIdentifier();
			// Only a non-null identifier replaces the cache. The frame's value is still returned
			// even when it is null.
			if (tmpIdent != null)
				this.hardwareIdentifier = tmpIdent;

            // Return the value from the frame.
            return tmpIdent;
        } else {
            // The last known or if none known, null.
            return hardwareIdentifier;
        }

	}

	/**
	 * Get the secondary identifiers of the connected frame. If we have never
	 * connected a cached value is returned.
	 * 
	 * @return The secondary identifiers, empty array if never connected or none known.
	 * 
	 */
	@Override
	public String[] getSecondaryIdentifiers() {

		if (isConnected()) {
			return frame.getSecondaryIdentifiers();
		}

		// While disconnected, this returns the cached array, which is empty after an offline
		// configureIdentifiers.
		return secondaryIdentifiers;
	}

	/**
	 * Get the object
	 * 
	 * @return this frame wrapper
	 */
	public Object getObject() {
		return this;
	}

	/**
	 * Add an IIdentifiableObjectListener to listen for changes in this object.
	 * 
	 * @param listener
	 *            the object listener to add
	 */
	@Override
	public void addIdentifiableObjectListener(IIdentifiableObjectListener listener) {
		groupManager.addListener(listener);
	}

	/**
	 * Remove an IIdentifiableObjectListener from listening for changes in this
	 * object.
	 * 
	 * @param listener
	 *            the object listener to remove
	 */
	@Override
	public void removeIdentifiableObjectListener(IIdentifiableObjectListener listener) {
		groupManager.removeListener(listener);
	}

	/**
	 * The editor is only enabled if the frame is connected, online and has a
	 * config url.
	 * 
	 * @return true if the editor is enabled
	 */
	@Override
	public boolean isEditorEnabled() {
        if (isConnected() && frame.hasConfigURL() && frame.isOnline()) {
            return true;
        } else {
            return false;
        }
    }

	/**
	 * Get the tool tip text for this object.
	 * 
	 * @return the object tool tip text
	 */
	@Override
	public String getToolTipText() {

		if (isPermissionDenied()) {

			// Handle missing password case
			GearFrame tmpFrame = frame;
			if (tmpFrame instanceof IConnectableGearFrame) {
				IConnectableGearFrame ogf = (IConnectableGearFrame) tmpFrame;
				if (ogf.getForceType() == IConnectableGearFrame.ConnectionResponse.URMRequired) {
					return "Permission denied: Password required";
				}
                if (ogf.getForceType() == IConnectableGearFrame.ConnectionResponse.BadPassword) {
					return "Permission denied: Incorrect password";
				}
			}

			// String.valueOf renders a missing display name as the text "null" instead of
			// throwing.
			return new StringBuilder(String.valueOf(getDisplayName())).append("\nPermission denied").toString();
		}

		if (isConnected()) {
			return new StringBuilder(String.valueOf(frame.getLongName())).append("\nStatus: ").append(frame.getStatusText()).toString();
		} else {
			// Builds "name:address:port", and each part is appended only when its setting exists.
			StringBuilder name = new StringBuilder(String.valueOf(getDisplayName()));

			ConnectionSettings cs = getConnectionSettings();
			if (cs != null) {
				String address = cs.getSetting("address");
				if (address != null) {
					name.append(":");
					name.append(address);
				}

				String port = cs.getSetting("port");
				if (port != null) {
					name.append(":");
					name.append(port);
				}
			}

			return name + "\nStatus: " + getStatusMessage();
		}

	}

	@Override
	public boolean equals(Object obj) {
		if (obj == this)
			return true;
		if (!(obj instanceof FrameWrapper)) {
			return false;
		}
        // Equality rests on the primary identifier alone. A wrapper whose identifier is null
        // equals only itself.
        if (((FrameWrapper) obj).getPrimaryIdentifier() == null || !((FrameWrapper) obj).getPrimaryIdentifier().equals(getPrimaryIdentifier())){
			return false;
		}
		return true;
	}

    /**
     * Force a full refresh (and reformat) of this TreeObject.
     * 
     */
	@Override
	public void refresh() {
		// Fires on the parent so that the parent and its children are redrawn.
		fireChange(getParent());
	}

    /**
     * Return the default IAction for this interface. e.g. when the Enter key is
     * pressed on this object in the Tree.
     * 
     * @return the default action for this object.
     */
	@Override
	public IAction getDefaultAction() {

		// Connected and refused gives the force action. Connected and accepted gives the editor.
		// Disconnected gives connect.
		if (isConnected()) {
			// Connected, so return "Edit" if successful connection and force
			// action if refused.
			if (isConnectionRefused()) {
				return forceAction;
			}

			return defaultAction;
		}
		// Not connected, return the connect action
		return connectAction;
	}
    
	/**
	 * Check if this object can be removed. Always returns true.
	 * 
	 * @return true if this object can be removed.
	 * @see com.tallarix.rice.dashboardsuite.tree.IConnectableTreeObject#isRemoveEnabled()
	 */
	@Override
	public boolean isRemoveEnabled() {
	    return true;
    }
    
	/**
	 * Returns the name of the opengear frame wrapper.
	 * 
	 * @see com.tallarix.rice.dashboardsuite.tree.IConnectableTreeObject#getDescription()
	 */
	@Override
	public String getDescription() {
	    return getDisplayName();
	}
    
	/**
	 * Disconnect this frame from the backing com.tallarix.gear.server and fires a connection
	 * state property changed.
	 */
    @Override
	public void disconnect() {
		// Serialised with connect on the same mutex. wasConnected is captured before the frame is
		// dropped, so the connectionState event carries true then false.
		synchronized(connectMutex){
            // Cached value of connected
            boolean wasConnected = this.isConnected();
            
            // Disconnect enabled?
			if (this.isDisconnectEnabled()) {
				GearRicePlugin plugin = GearRicePlugin.getDefault();

				// If there is a password in memory, clear it.
                if (plugin != null) {
                    DashboardSettings settings = plugin.getFrameConnections();
                    if (settings != null) {
                        settings.setDefaultPasswordToTry(null);
                    }
                }

				// isDisconnectEnabled already required a connection, so frame is non-null here. It
				// is nulled right after the close request, so isConnected is false before the
				// change and status events fire.
				frame.closeGearFrameNewThread(GearFrame.CLOSE_FORCED);
				frame = null;
				
				this.fireChange(this);
				getStatusListenerManager().fireStatusChanged(this,getStatus(), getStatusMessage());
				
				// Update the change state.
				this.firePropertyChange(new PropertyChangeEvent(this, "connectionState", wasConnected, isConnected()));
			}
		}
	}

	/**
	 * Connect this frame to the backing com.tallarix.gear.server.
	 */
	@Override
	public void connect() {
		synchronized(connectMutex){
			// Returns silently when the plugin or its frame connections are unavailable. The
			// denied flag is cleared before the attempt and is set again only by a
			// PermissionException.
			if (GearRicePlugin.getDefault() == null || 
				GearRicePlugin.getDefault().getFrameConnections() == null) {
				return;
			}
			boolean wasPermissionDenied = isPermissionDenied();
			permissionDenied = false;
			try {
				// A new connection opens only when there is no frame or it is closed. An open
				// frame that was denied is asked to reconnect. An open, permitted frame is left as
				// it is.
				if (frame == null || frame.isClosed()) {
					DashboardSettings dashSettings = GearRicePlugin.getDefault().getFrameConnections();
					if (dashSettings != null) {
						initFrame(dashSettings.openConnection(getConnectionSettings()));
					}
				} else if (wasPermissionDenied) {
					if (frame instanceof IConnectableGearFrame) {
						((IConnectableGearFrame)frame).reconnect();						
					}
				}
			} catch (PermissionException e) {
				permissionDenied = true;
			} catch (IOException | IllegalArgumentException e) {
				cat.warn("Unable to initialize gear frame", e);
			}
		}
	}
    
	/**
	 * Creates a wrapper for the passed gear frame.
	 * 
	 * @param frame The gear frame to wrap.
	 */
	protected void initFrame(GearFrame frame) {
		// The old connection state is read before the frame is assigned; the frame is then assigned
		// so that isConnected, configurePersistance and configureIdentifiers all read the live frame
		// rather than the stored settings. The listener is attached before the change and status
		// events fire.
		boolean wasConnected = this.isConnected();
		this.frame = frame;
		configurePersistance();
		configureIdentifiers();
		// Add the frame listener, used to listen for changes in the backing frame.
		frame.addGearFrameListener(frameListener);
		this.fireChange(this);
		getStatusListenerManager().fireStatusChanged(this,getStatus(), getStatusMessage());
		
		// Update the change state.
		this.firePropertyChange(new PropertyChangeEvent(this, "connectionState", wasConnected, isConnected()));
	}

    /**
     * Check if the frame is online (i.e. has received a valid configUrl).
     * 
     * @return True if the working frame is online (i.e. has received a valid configUrl)
     */
    public boolean isOnline() {
        GearFrame frame = getFrame();
        if (frame != null && frame.isOnline()) {
            return true;
        }
        return false;
    }
    
    /**
     * Check if the frame requires a password.
     * 
     * @return true if the node requires a password.
     */
    public boolean isPasswordRequired() {
        // Handle missing password case
        GearFrame tmpFrame = frame;
        if (tmpFrame instanceof IConnectableGearFrame) {
            IConnectableGearFrame ogf = (IConnectableGearFrame) tmpFrame;

            if (ogf.getForceType() == IConnectableGearFrame.ConnectionResponse.URMRequired 
                	|| ogf.getForceType() == IConnectableGearFrame.ConnectionResponse.BadPassword) {
                return true;
            }
        }
        return false;
    }
    
    /**
     * Check if we require a password or have an invalid one. Used to set the
     * image state if there is no gear frame.
     * 
     * @return true if permission denied (i.e. incorrect password) or missing.
     */
    public boolean isPermissionDenied() {
		// Denied means the flag is set, or the frame reports URMRequired or BadPassword.
		if (permissionDenied || isPasswordRequired())
			return true;

		return false;
	}
	
	/**
	 * Checks if a connection was refused for the OPengear frame.
	 * 
	 * @return true, if the frame exists and a connection was actively refused.
	 */
	public boolean isConnectionRefused() {
        GearFrame frame = getFrame();
        if (frame instanceof IConnectableGearFrame) {
            // Any connection response other than None counts as refused.
            if (((IConnectableGearFrame) frame).getForceType() != ConnectionResponse.None) {
                return true;
            }
        }

        // No frame or not of the correct type.
        return false;
    }
    
    /**
     * Try the passed password to connect to the frame.
     * 
     * @param password
     *            the password to try
     * @param force
     *            true to force the connection
     * @param wait
     *            true to wait for connection
     * @param timeout
     *            how long to wait for connection and join before returning,
     *            0 for no timeout
     * @return the connection response
     * @throws InterruptedException
     *             Waiting for join was interrupted.
     * @throws IOException
     *             Waiting for join failed due to disconnection.
     */
    public ConnectionResponse tryPassword(String password, boolean force, boolean wait, long timeout) throws InterruptedException, IOException {
		// A password is tried only when permission is denied, a password is given and a connectable
		// frame exists. Otherwise None is returned without contacting the frame.
		if (isPermissionDenied() && password != null && frame instanceof IConnectableGearFrame) {
            // Try password
			return ((IConnectableGearFrame) frame).tryMasterPassword(password, force, wait, timeout);
        } else {
            return ConnectionResponse.None;
        }
    }
    
    /**
     * Force connection.
     * 
     * @param waitForConnect
     *            true to wait for connection
     * @param timeout
     *            how long to wait for connection and join before returning,
     *            0 for no timeout
     * @return the connection response
     * @throws InterruptedException
     *             If the connection was interrupted.
     * @throws IOException
     *             If the connection was closed.
     */
    public ConnectionResponse forceConnect(boolean waitForConnect, long timeout) throws InterruptedException, IOException {
        GearFrame frame = getFrame();

        // Forcing applies only to a connectable frame that is not yet online. Otherwise None is
        // returned.
        if (frame instanceof IConnectableGearFrame && isOnline() == false) {
            return ((IConnectableGearFrame) frame).forceConnect(waitForConnect, timeout);
        } else {
            return ConnectionResponse.None;
        }
    }
    
    /**
	 * Used to display the connection state in the GUI.
	 * @return True if we are currently logged in.
	 */
	public boolean isConnected() {
		if (frame == null || frame.isClosed()) {
			return false;
		} else return true;
	}
    
    /**
     * Indicates that it is allowed to disconnect.
     * @return True if it is allowed to disconnect.
     */
	public boolean isDisconnectEnabled() {
		// Requires a live connection as well as the enabled flag.
		if (disconnectEnabled && isConnected()) {
			return true;
		} else {
			return false;
		}
	}

	/* (non-Javadoc)
     * @see com.tallarix.rice.dashboardsuite.tree.IConfigDumpObject#dumpToElement(org.w3c.dom.Document,
     *      java.util.Collection)
     */
    @Override
    public Element dumpToElement(Document document, Collection<Object> dumpData) {
        if (isXmlDumpEnabled()) {
            return DeviceSaver.dumpFrame(document, getFrame(), dumpData, true);
        }
        return null;
    }

    /*
     * (non-Javadoc)
     * 
     * @see com.tallarix.rice.dashboardsuite.tree.IConfigDumpObject#isXmlDumpEnabled()
     */
    @Override
    public boolean isXmlDumpEnabled() {
        if (getFrame() != null) {
            return true;
        }
        return false;
    }

	@Override
    public void userChanged(IPermissionsService service, IUser newUser) {
        // A user change retries the connection only while permission is denied.
        if (isPermissionDenied()) {
            connect();
        }
    }

	/**
	 * Updates the frame wrapper connection settings. If they have changed and
	 * the frame is currently active, then the values are used to update the
	 * gear frame connection. This method calls
	 * {@link com.tallarix.gear.device.GearFrame#setConnectionSettings(ConnectionSettings)}
	 * which will update the node url to reflect any changes.
	 */
	@Override
	public boolean updateConnectionSettings(ConnectionSettings newSettings) {
		// Null settings are rejected, and nothing is changed.
		if (newSettings == null) {
			return false;
		}
        
        // check to see if setting changed. if not present and we store it, bring it back
        if (!newSettings.hasSetting("rememberConnection") && rememberConnectionSetting) {
            // Carries the remembered-connection choice forward when new settings omit it.
            newSettings.setPersistentSetting("rememberConnection", Boolean.TRUE.toString());
        }
            
        // Captured before the settings are replaced. While disconnected, the name comes from those
        // settings and may change.
        String oldName = getDisplayName();
        
		// If we have a cached connection settings, check for a change in the
		// repository information.
        boolean checkRepo = this.cachedConnectionSettings != null
            && !this.cachedConnectionSettings.hasSetting("repo-url")
            && newSettings.hasSetting("repo-url");

		// Store the settings.
		this.cachedConnectionSettings = newSettings;

		GearFrame frame = getFrame();
		// A non-null frame reconfigures itself from the new settings, even when it is closed. Only
		// a frameless wrapper fires its own change on a rename.
		if (frame != null) {
			// If the frame is connected, pass the settings to it so it can
			// reconfigure.
			frame.setConnectionSettings(newSettings);
		} else if (!Objects.equals(oldName, getDisplayName())) {
			fireChange(this);
		}

		// If the settings were lacking in a repository URL and now have one,
		// use this to pickup a flash frame configuration.
        if (checkRepo) {
            // Runs only when "repo-url" is newly present, meaning the old settings lacked it and
            // the new ones have it.
            CSTreeObjectFactoriesRegistry.getDefault().checkAndRegisterRepo(getConnectionSettings(), this);
        }

		return true;
	}

}
