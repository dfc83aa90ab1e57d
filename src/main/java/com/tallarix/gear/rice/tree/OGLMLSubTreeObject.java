/*
 * Represents a tree node that takes its settings from a ConnectionSettings and binds lazily to a
 * DeviceWrapper. checkDeviceWrapper finds that wrapper in one of three ways: by "parent-id" in the
 * identifiable-object registry, by "parent-slot" among the children of the nearest FrameWrapper,
 * or else from the nearest DeviceWrapper ancestor. Most device-dependent methods run it first.
 * Once bound, the node listens to the wrapper so it can close with it or follow its replacement,
 * and it registers in the registry when it has a node-id. A SelfUpdatingXMLTreeHelper builds and
 * refreshes XML-described children, creating nested nodes of this class for the "opengear-oglml"
 * equipment type.
 */
package com.tallarix.gear.rice.tree;

import com.tallarix.common.connection.ConnectionSettings;
import com.tallarix.common.connection.IUpdateableConnectable;
import com.tallarix.common.connection.util.IDirtyStateObject;
import com.tallarix.common.connection.util.StringParseUtils;
import com.tallarix.common.connection.util.cache.ICacheableInfoFactory;
import com.tallarix.common.oglml.RebuildEvent;
import com.tallarix.common.oglml.context.IStyledElementContext;
import com.tallarix.common.oglml.utils.NodeDataTracker;
import com.tallarix.common.util.stringfixers.StringFixerRegistry;
import com.tallarix.gear.dashlight.StructuredDevicePage;
import com.tallarix.gear.datasafe.ISaveableDevice;
import com.tallarix.gear.device.Device;
import com.tallarix.gear.device.IAlwaysRemovableDevice;
import com.tallarix.gear.style.OGLMLDevicePage;
import com.tallarix.rice.dashboardsuite.editor.IEditableObject;
import com.tallarix.rice.dashboardsuite.editor.IEmbeddedEditorProviderSwing;
import com.tallarix.rice.dashboardsuite.editor.IExtendedEditorObject;
import com.tallarix.rice.dashboardsuite.editor.IdentifiableObjectEditorInput;
import com.tallarix.rice.dashboardsuite.help.IHelpProvider;
import com.tallarix.rice.dashboardsuite.identifiable.IIdentifiableObject;
import com.tallarix.rice.dashboardsuite.identifiable.IIdentifiableObjectListener;
import com.tallarix.rice.dashboardsuite.identifiable.IdentifiableObjectListenerManager;
import com.tallarix.rice.dashboardsuite.identifiable.IdentifiableObjectRegistryFactory;
import com.tallarix.rice.dashboardsuite.tree.IConnectableTreeObject;
import com.tallarix.rice.dashboardsuite.tree.IRemovableTreeObject;
import com.tallarix.rice.dashboardsuite.tree.ITreeObjectListener;
import com.tallarix.rice.dashboardsuite.tree.TreeObject;
import com.tallarix.rice.dashboardsuite.tree.TreeParent;
import com.tallarix.rice.dashboardsuite.tree.xmlbased.IAcceptsXMLChildren;
import com.tallarix.rice.dashboardsuite.tree.xmlbased.ISelfUpdateListener;
import com.tallarix.rice.dashboardsuite.tree.xmlbased.SelfUpdatingXMLTreeHelper;
import com.tallarix.rice.dashboardsuite.ui.DelayedImageDescriptor;
import com.tallarix.rice.dashboardsuite.ui.IDelayedImageListener;
import com.tallarix.rice.dashboardsuite.util.IImageDescriptorProvider2;
import com.tallarix.rice.dashboardsuite.util.IURLImageDescriptorProvider;
import com.tallarix.rice.dashboardsuite.util.TreeObjectSaveable;

import java.awt.Component;
import java.io.IOException;
import java.net.MalformedURLException;
import java.net.URL;

import org.eclipse.core.runtime.CoreException;
import org.eclipse.jface.resource.ImageDescriptor;
import org.eclipse.ui.IEditorInput;
import org.w3c.dom.Element;

public class OGLMLSubTreeObject extends TreeParent implements
		IImageDescriptorProvider2, IURLImageDescriptorProvider,
		IDelayedImageListener, IEditableObject, IIdentifiableObject,
		IRemovableTreeObject, IDeviceWrapper, IUpdateableConnectable,
		IConnectableTreeObject, IDirtyStateObject, IHelpProvider,
		IEmbeddedEditorProviderSwing, IAcceptsXMLChildren,
		IExtendedEditorObject {
	
	/**
	 * Value of the "equipmentType" setting that makes the XML helper create a nested
	 * OGLMLSubTreeObject instead of its default tree object.
	 */
	public static final String EQUIP_TYPE = "opengear-oglml";

	private IdentifiableObjectListenerManager groupManager;
	/**
	 * Written inside the synchronized setDeviceWrapper but read without the lock in many methods;
	 * volatile makes the latest assignment visible to those reads.
	 */
	private volatile DeviceWrapper dw;
	private ConnectionSettings cs;
	private DelayedImageDescriptor desc;
	private String imageURL;
	private SelfUpdatingXMLTreeHelper xmlHelper = null;
	
	/**
	 * Attached only to the currently bound wrapper: closes this node when that wrapper closes, and
	 * rebinds when the tree replaces it with another DeviceWrapper.
	 */
	private ITreeObjectListener treeListener = new ITreeObjectListener() {
		@Override
		public void treeObjectUpdated(TreeObject obj) {
		}

		@Override
		public void treeObjectClosed(TreeObject obj) {
			if (obj == dw){
				close();
			}
		}

		@Override
		public void replaceTreeObject(TreeObject oldObject,
				TreeObject newObject) {
			if (oldObject == dw && newObject instanceof DeviceWrapper){
				setDeviceWrapper((DeviceWrapper) newObject);
			}
		}
	};

	/**
	 * cs is assigned first because configureIdentifiers and checkDeviceWrapper read it. With a
	 * null dw, as the factory passes, no parent is set yet, so the ancestor searches find nothing
	 * until setParent retries.
	 */
	public OGLMLSubTreeObject(DeviceWrapper dw, ConnectionSettings cs) {
		this.cs = cs;
		setDeviceWrapper(dw);
		checkDeviceWrapper();
		configureIdentifiers();
		configureXMLAcceptor();
	}
	
	/**
	 * Uses the cache of a DefaultDeviceWrapper only if one is already bound when the constructor
	 * reaches this call; otherwise the helper gets a null cache.
	 */
	protected void configureXMLAcceptor(){
		ICacheableInfoFactory myCache = null;
		if (dw instanceof DefaultDeviceWrapper){
			myCache = ((DefaultDeviceWrapper)dw).getCache();
		}
		// Refreshes children every 10 000 ms unless initFromXML applies a "refresh-interval". The
		// update listener ignores both success and failure.
		xmlHelper = new SelfUpdatingXMLTreeHelper(this, this,
				new ISelfUpdateListener() {
					@Override
					public void updateComplete(boolean success) {
					}

					@Override
					public void updateException(Exception ex) {
					}
				}, 10 * 1000 /* every 10 seconds */, myCache){
			@Override
			protected TreeObject createTreeObjectFromSettings(
					ConnectionSettings settings) {
				if (settings == null){
					return null;
				}
				String equipType = settings.getSetting("equipmentType");
				// Child settings of the OGLML equipment type become nested nodes of this class;
				// every other type goes to the helper's default creation.
				if (equipType != null && EQUIP_TYPE.equals(equipType)){
					return new OGLMLSubTreeObject(dw, settings);
				} else {
					return super.createTreeObjectFromSettings(settings);
				}
			}
		};
	}
	
	/**
	 * Moves the listener from the old wrapper to the new one. Passing the same wrapper does
	 * nothing, and passing null only detaches, with no identifier update or change event.
	 */
	protected synchronized void setDeviceWrapper(DeviceWrapper dw){
		if (this.dw != dw){
			if (this.dw != null){
				this.dw.removeTreeObjectListener(treeListener);
			}
			this.dw = dw;
			if (dw != null){
				dw.addTreeObjectListener(treeListener);
				// Registers or re-announces identifiers now that getDevice can return a device.
				configureIdentifiers();
				fireChange(this);
			}
		}
	}
	
	@Override
	public void setParent(TreeParent parent) {
		super.setParent(parent);
		
		// A new parent can make the slot or ancestor lookups succeed, so resolution is retried
		// after reparenting.
		checkDeviceWrapper();
	}
	
	/**
	 * Reentrancy guard. setDeviceWrapper calls configureIdentifiers, which calls getDevice, which
	 * calls checkDeviceWrapper again; nested calls only report whether dw is set.
	 */
	private boolean inCheckWrapper = false;
	
	protected boolean checkDeviceWrapper() {
		if (inCheckWrapper){
			if (dw != null){
				return true;
			} else {
				return false;
			}
		} else {
			try {
				inCheckWrapper = true;
				if (dw != null) {
					return true;
				}
				// Step 1: an explicit parent-id is looked up in the global registry, and the
				// registered object must be a DeviceWrapper.
				String parentID = cs
						.getSetting("parent-id");
				if (parentID != null) {
					IIdentifiableObject iObj = IdentifiableObjectRegistryFactory
							.getIdentifiableObjectRegistry()
							.findIdentifiableObject(parentID);
					if (iObj != null) {
						Object obj = iObj.getObject();
						if (obj instanceof DeviceWrapper) {
							setDeviceWrapper((DeviceWrapper) obj);
							return true;
						}
					}
				}
				// Step 2: "parent-slot" "3" binds to the first DeviceWrapper child of the nearest
				// FrameWrapper ancestor whose device reports slot 3.
				String parentSlot = cs
						.getSetting("parent-slot");
				if (parentSlot != null) {
					int parentSlotInt = StringParseUtils.parseInt(parentSlot);
					TreeObject to = this;
					while (!(to instanceof FrameWrapper) && to != null) {
						to = to.getParent();
					}
					if (to instanceof FrameWrapper) {
						if (((FrameWrapper) to).hasChildren()) {
							for (TreeObject obj : ((FrameWrapper) to)
									.getUnsortedChildren()) {
								if (obj instanceof DeviceWrapper) {
									Device dev = ((DeviceWrapper) obj)
											.getDevice();
									if (dev != null
											&& dev.getSlot() == parentSlotInt) {
										setDeviceWrapper((DeviceWrapper) obj);
										return true;
									}
								}
							}

						}
					}
				}
				// Step 3 runs only when neither setting exists. If either one is set but fails to
				// match, no ancestor fallback is tried.
				if (parentSlot == null && parentID == null) {
					TreeObject to = this;
					while (!(to instanceof DeviceWrapper) && to != null) {
						to = to.getParent();
					}
					if (to instanceof DeviceWrapper) {
						setDeviceWrapper((DeviceWrapper) to);
						return true;
					}
				}
			} finally {
				inCheckWrapper = false;
			}
		}
		// Reached only when no step bound a wrapper.
		return dw != null;
	}
	
	/**
	 * The first time both a device and a non-blank node-id exist, the node creates its listener
	 * manager and adds itself to the registry once; later calls only notify listeners that
	 * identifiers changed.
	 */
	protected void configureIdentifiers(){
		if (getDevice() == null){
			return;
		}
		
		if (getPrimaryIdentifier() != null){
			if (groupManager == null){
				groupManager = new IdentifiableObjectListenerManager(this);
				IdentifiableObjectRegistryFactory
						.getIdentifiableObjectRegistry()
						.addIdentifiableObject(this);
			} else {
				groupManager.fireIdentifiersChanged(this);
			}
		}
	}

	@Override
	public String getDisplayName() {
		return cs.getSetting("node-name");
	}

	protected String getImageURL() {
		String strURL = cs.getSetting("node-image-url");
		// A relative setting is resolved against the connection settings; a malformed URL yields
		// null, so callers fall back to the wrapper's image.
		if (strURL != null && !strURL.isEmpty()){
			try{
				return ConnectionSettings.toURLStr(cs, strURL);
			} catch (MalformedURLException e){
				return null;
			}
		} else {
			return null;
		}
	}

	@Override
	public ImageDescriptor getImageDescriptor(int size) {
		// Starts a new delayed load only when the resolved URL differs from the one last
		// requested, cancelling the earlier load; otherwise it reuses the pending descriptor. An
		// IOException or a missing custom image falls through to the wrapper's own descriptor of
		// the given size.
		try{
			checkDeviceWrapper();
			String imageURL = getImageURL();
			if (dw != null && imageURL != null && !imageURL.equals(this.imageURL)) {
				this.imageURL = imageURL;
				if (desc != null) {
					desc.cancel();
				}
				desc = dw.getImageDescriptor(imageURL, this);
				if (desc != null) {
					return desc.getDescriptorToUse();
				}
			} else if (desc != null){
				return desc.getDescriptorToUse();
			}
		} catch (IOException e){
		}

		return dw != null ? dw.getImageDescriptor(size) : null;
	}

	@Override
	public void checkImageDescriptor() {
		// Reads desc once so that the cancel check and the reset act on the same descriptor.
		DelayedImageDescriptor delayedDescriptor = desc;
		if (delayedDescriptor != null && delayedDescriptor.isCanceled()) {
			desc = null;
			getImageDescriptor(16);
		}
	}

	@Override
	public void imageReady(final DelayedImageDescriptor descriptor) {
		// Tree listeners re-query getImageDescriptor once the delayed image has arrived.
		fireChange(this);
	}

	@Override
	public String getEditorID() {
		// A device on its first birthday opens the "wizard" editor; every other device opens
		// "default".
		if (getDevice().isFirstBirthday()){
			return getEditorID("wizard");
		} else {
			return getEditorID("default");
		}
	}

	@Override
	public IEditorInput getEditorInput() {
		if (getDevice().isFirstBirthday()){
			return getEditorInput("wizard");
		} else {
			return getEditorInput("default");
		}
	}

	@Override
	public boolean isEditorEnabled() {
		return isEditorEnabled("default");
	}

	@Override
	public String getEditorID(String editorType) {
		return "com.tallarix.gear.rice.editors.DefaultDeviceEditor";
	}

	@Override
	public IEditorInput getEditorInput(String editorType) {
		return new IdentifiableObjectEditorInput(this, editorType);
	}

	@Override
	public boolean isEditorEnabled(String editorType) {
		checkDeviceWrapper();
		
		// The device must be both initialized and online, and a wrapper must be bound.
		boolean editorEnabled = dw != null ? (dw.getDevice().isInitialized() && dw
				.getDevice().isOnline()) : false;

		// && binds tighter than ||, so the result is (device ready and "default") or ("wizard" and
		// a wizard-url setting). The wizard is therefore enabled whenever wizard-url is set,
		// regardless of device state.
		editorEnabled = editorEnabled && "default".equals(editorType) 
				|| "wizard".equals(editorType) && getConnectionSettings().getSetting("wizard-url")!= null ;
				
		return editorEnabled;
	}

	@Override
	public String getPrimaryIdentifier() {
		// A null, empty or whitespace-only node-id counts as no identifier.
		String nodeID = cs.getSetting("node-id");
		if (nodeID != null && nodeID.trim().length() > 0) {
			return nodeID;
		}
		return null;
	}

	@Override
	public String[] getSecondaryIdentifiers() {
		String myPrimary = getPrimaryIdentifier();
		if (myPrimary == null || myPrimary.isEmpty() || dw == null){
			return null;
		}

		// When the node's id starts with the device's primary id, the remaining suffix is appended
		// to each of the device's secondary ids. For example, device "d1", node "d1/p2" and
		// secondaries {"A","B"} give {"A/p2","B/p2"}, and null entries stay null.
		String devicePrimary = dw.getPrimaryIdentifier();
		if (devicePrimary == null || myPrimary.indexOf(devicePrimary) !=0){
			return null;
		}
		String myNewPrimary = myPrimary.substring(devicePrimary.length());
		
		String[] secondary = dw.getSecondaryIdentifiers();
		if (secondary == null){
			return null;
		}
		String[] newSecond = new String[secondary.length];
		for(int i=0; i<secondary.length; i++){
			if (secondary[i] != null){
				newSecond[i] = secondary[i] + myNewPrimary;
			}
		}
		return newSecond;
	}

	@Override
	public Object getObject() {
		return this;
	}

	@Override
	public void addIdentifiableObjectListener(
			IIdentifiableObjectListener listener) {
		// Before registration there is no manager, so listeners added then are dropped.
		if (groupManager != null){
			groupManager.addListener(listener);
		}
	}

	@Override
	public void removeIdentifiableObjectListener(
			IIdentifiableObjectListener listener) {
		if (groupManager != null){
			groupManager.removeListener(listener);
		}
	}

	@Override
	public String getDescription() {
		// "long-name" overrides the description; otherwise it reads "owner - slot - name", with
		// the slot part only when the device shows slot numbers.
		String nameOverride = cs.getSetting("long-name");
		if (nameOverride != null){
			return nameOverride;
		}
		Device d = getDevice();
		if (d == null){
			return "[waiting for device]";
		}
		return d.getOwnerName()
				+ " - "
				+ (getDevice().isSlotNumberVisible() ? (getDevice().getSlotName() + " - ") : "") + getDisplayName();
	}

	@Override
	public void close() {
		// The refresh thread is stopped before the children are closed, so it cannot re-add them.
		// Identifier listeners are told next, the wrapper listener is removed, and tree listeners
		// are notified last.
		if (xmlHelper != null){
			xmlHelper.stopRefreshThread();
			xmlHelper.closeAll();
		}
		if (groupManager != null){
			groupManager.fireObjectClosed(this);
		}
		if (dw != null){
			dw.removeTreeObjectListener(treeListener);
		}
		
		fireClosed(this);
	}

	@Override
	public boolean isRemoveEnabled() {
		// An online device blocks removal unless it is an IAlwaysRemovableDevice; an offline
		// device, or no device at all, allows removal.
		Device device = getDevice();
		if (device != null){
			if (device.isOnline() && !(device instanceof IAlwaysRemovableDevice)){
				return false;
			} else {
				return true;
			}
		} else {
			return true;
		}
	}

	@Override
	public ConnectionSettings getConnectionSettings() {
		return cs;
	}

	@Override
	public String getOGLMLUrl() {
		return getOGLMLUrl("default");
	}
	
	public String getOGLMLUrl(String editorType){
		// "default" is matched ignoring case and "wizard" exactly. A malformed config-url falls
		// through and returns null.
		if (editorType.equalsIgnoreCase("default"))
		{
			try {
				return ConnectionSettings.toURLStr(cs, cs
						.getSetting("config-url"));
			} catch (MalformedURLException e) {
			}
		}
		
		if ("wizard".equals(editorType)){
			return getWizard();
		}
		
		return null;
	}

	
	
	/**
	 * This function returns the URL of the Wizard editor to open. It uses a 
	 * fallback approach and looks in different areas to locate the desired URL. 
	 * 
	 * First is looks for it on the connection settings itself. 
	 * Then travels up the tree looking for the wizard setting as well. 
	 * Then asks the device for its wizard. 
	 * THEN, simply grabs from the config url and hopes for the best. 
	 */
	private String getWizard() {
		try {
			if (cs.hasSetting("wizard-url")){
				return  ConnectionSettings.toURLStr(cs,  cs.getSetting("wizard-url"));
			} else {
				TreeParent myParent = this.getParent();
				while (myParent instanceof IConnectableTreeObject){
					ConnectionSettings parentcs = ((IConnectableTreeObject)myParent).getConnectionSettings();
					if (parentcs.hasSetting("wizard-url")){
						// An ancestor's wizard-url is returned as stored, without toURLStr
						// resolution, and the search stops at the first ancestor that is not an
						// IConnectableTreeObject.
						return parentcs.getSetting("wizard-url"); 
					}
					myParent = myParent.getParent();
				}
				// If we get here, we have no URLs to look at. So we look at the device.
				if (getDevice().getDeviceWizard() != null){
					return getDevice().getDeviceWizard();
				} else {
					// And if we got here, then we have no luck and we'll just hope that guessing the url tends to work. 
					return ConnectionSettings.toURLStr(cs,  cs.getSetting("config-url"));
				}
				
			}
		} catch (MalformedURLException e){
			return null;
		}
	}
	
	
	@Override
	public Device getDevice() {
		// Calling this triggers wrapper resolution, so the first device query after reparenting
		// can bind the node.
		checkDeviceWrapper();
		return dw != null ? dw.getDevice() : null;
	}

	@Override
	public void softClose() {
		close();
	}

	@Override
	public boolean updateConnectionSettings(ConnectionSettings newSettings) {
		try{
			// Settings equal to the current ones are accepted at once. Settings whose config-url,
			// resolved against the old settings, differs from the current OGLML URL are rejected,
			// so this node is not reused for a different page.
			if (newSettings.getHasSameSettings(cs, false, true)){
				return true;
			}
			String oglmlURL = getOGLMLUrl();
			try{
				String newOGLMLURL = ConnectionSettings.toURLStr(cs, newSettings.getSetting("config-url"));
				if (oglmlURL != null){
					if (!oglmlURL.equals(newOGLMLURL)){
						return false;
					}
				}
			} catch (MalformedURLException e){
				return false;
			}
			String primary = getPrimaryIdentifier();
			if (primary != null){
				// The node-id is copied into the new settings so the registry identity survives
				// the swap and the final comparison ignores its absence.
				newSettings.setPersistentSetting("node-id", primary);
			}
			if (!newSettings.getHasSameSettings(cs, false, true)){
				cs = newSettings;
				fireChange(this);
			}
			return true;
		} finally {
			// Runs on every exit path; it only resolves a wrapper if none is bound yet.
			checkDeviceWrapper();
		}
	}

	@Override
	public String getCategory() {
		// The category comes from a connectable parent, with a fixed fallback when there is none.
		if (getParent() instanceof IConnectableTreeObject){
			return ((IConnectableTreeObject)getParent()).getCategory();
		} else {
			return "openGear Devices";
		}
	}

	@Override
	public boolean isAutoDetected() {
		return true;
	}
	
	@Override
	public int getDirtyState() {
		// Only a bound wrapper whose device implements ISaveableDevice can report DIRTY; every
		// other case is CLEAN.
		if (dw != null){
			Device device = dw.getDevice();
			if (device instanceof ISaveableDevice){
				// Non-root devices only report dirty outside of a save-all.
				if (((ISaveableDevice)device).isSaveableRoot() || !TreeObjectSaveable.isSaveAllBeingCalled()){
					if( ((ISaveableDevice)device).isDirty() ) {
						return DIRTY;
					}
				}
			}
		}
		return CLEAN;
	}


	@Override
	public String getContextID() {
		return dw != null ? dw.getContextID() : null;
	}



	@Override
	public Component[] createContents(Element memento) {

		IStyledElementContext parentContext = null;
		// The parent styling context is taken from the memento's "populatedContext" user data.
		// With no memento there is no context and no loading indicator.
		final Object context = (memento == null) ? null
				: NodeDataTracker.getNodeDataTracker(memento).getUserData(
						memento, "populatedContext");
		if (context instanceof IStyledElementContext) {
			parentContext = (IStyledElementContext) context;
		}
		// The loading indicator is hidden only when the ID-fixed "showload" attribute is exactly
		// "false".
		boolean showLoad = memento == null ? false : !"false"
				.equals(StringFixerRegistry.getSingleton().fixID(
						memento.getAttribute("showload"), parentContext));
		final IStyledElementContext pContext = parentContext;
		Device d = getDevice();
		final StructuredDevicePage dPage = new OGLMLDevicePage(null, memento, d, null, getOGLMLUrl(), false, showLoad, null);
		
		// The page is registered for cleanup with the context. When the page closes, its parent is
		// rebuilt, unless the context itself has already closed.
		if (pContext != null){
			pContext.addElementToCleanUp(dPage);
			dPage.setCloseAction(new Runnable() {
				@Override
				public void run() {
					if (pContext != null && !pContext.isClosed()){
						pContext.rebuild(dPage.getParent(), new RebuildEvent(dPage));
					}
				}
			});
		}
		
		return new Component[] {dPage};
	}

	/**
	 * Returns the intended URL to be used when getting the icon for this
	 * identifiable object.
	 * 
	 * @return the URL or null if none.
	 */
	@Override
	public URL getIconURL(final int size) {
		String strURL = cs.getSetting("node-image-url");
		if (strURL != null && !strURL.isEmpty()){
			try{
				// Resolved the same way as getImageURL, but returned as a URL object.
				return new URL(ConnectionSettings.toURLStr(cs, strURL));
			} catch (MalformedURLException e){
				return null;
			}
		} else {
			return null;
		}
	}

	@Override
	public boolean initFromXML(Element element) {
		// Creates the settings if none exist, then merges the element's properties in as
		// persistent settings.
		ConnectionSettings cs = this.cs;
		if (cs == null){
			cs = new ConnectionSettings();
			this.cs = cs;
		}
		cs.addPersistentSettings(xmlHelper.getPropsFromElement(element));
		if (!cs.hasSetting("base-url")) { 
			// The helper's index URL becomes a temporary base-url, so it is used for resolution
			// but never persisted.
			String base = xmlHelper != null ? xmlHelper.getIndexURL() : null;
			if (base != null) {
				cs.setTemporarySetting("base-url",
						base);
			}
		}
		if (cs.hasSetting("refresh-interval")) {
			// Uses the same units as the 10 000 default; a non-numeric value throws
			// NumberFormatException.
			xmlHelper.setUpdateInterval(Long.parseLong(cs
					.getSetting("refresh-interval")));
		}
		// A change is fired only when the helper reports that children were added or changed.
		if (xmlHelper.initChildElements(this, element)) {
			fireChange(this);
		}
		return true;
	}

	@Override
	public TreeObject addOrGetChild(Element childNode) {
		try {
			// The helper looks up an existing child by this node's primary id and these settings,
			// or creates one; a CoreException yields null.
			ConnectionSettings privateSettings = cs;
			return xmlHelper.addOrGetChild(getPrimaryIdentifier(),
					privateSettings == null ? getConnectionSettings()
							: privateSettings, null, childNode, true);
		} catch (CoreException e) {
			return null;
		}
	}
}
