package com.tallarix.gear.rice.tree;

import com.tallarix.common.connection.ConnectionSettings;
import com.tallarix.common.connection.util.cache.ICacheableInfoFactory;
import com.tallarix.common.lnf.UIUtils;
import com.tallarix.common.oglml.IXMLLayoutDescriptor;
import com.tallarix.common.oglml.RebuildEvent;
import com.tallarix.common.oglml.SubElementLayoutDescriptor;
import com.tallarix.common.oglml.XMLLayoutDescriptor;
import com.tallarix.common.oglml.context.IStyledElementContext;
import com.tallarix.common.oglml.utils.NodeDataTracker;
import com.tallarix.common.util.IMustBeClosed;
import com.tallarix.common.util.stringfixers.StringFixerRegistry;
import com.tallarix.gear.dashlight.DevicePage;
import com.tallarix.gear.dashlight.StructuredDevicePage;
import com.tallarix.gear.device.Device;
import com.tallarix.gear.device.DeviceListener2;
import com.tallarix.gear.device.EOInfoCacheFactory;
import com.tallarix.gear.device.IDeviceImageData;
import com.tallarix.gear.device.IExternalObjectFetcher;
import com.tallarix.gear.device.SimpleDeviceImageData;
import com.tallarix.gear.rice.ExternalObjectImageDescriptor;
import com.tallarix.gear.rice.GearRicePlugin;
import com.tallarix.gear.style.OGLMLDevicePage;
import com.tallarix.gear.toucheditor.TouchDevicePage;
import com.tallarix.gear.toucheditor.TouchDeviceTallAspectPage;
import com.tallarix.gear.ui.impl.DeviceUIResourceService;
import com.tallarix.rice.dashboardsuite.actions.OpenEditableObjectAction;
import com.tallarix.rice.dashboardsuite.decorators.StatusImageDescriptorFactory;
import com.tallarix.rice.dashboardsuite.dnd.ISerializableDataProvider;
import com.tallarix.rice.dashboardsuite.editor.IEditableObject;
import com.tallarix.rice.dashboardsuite.editor.IEmbeddedEditorProviderSwing;
import com.tallarix.rice.dashboardsuite.editor.IExtendedEditorObject;
import com.tallarix.rice.dashboardsuite.editor.IdentifiableObjectEditorInput;
import com.tallarix.rice.dashboardsuite.tree.IActionProvider;
import com.tallarix.rice.dashboardsuite.tree.TreeObject;
import com.tallarix.rice.dashboardsuite.tree.TreeParent;
import com.tallarix.rice.dashboardsuite.tree.xmlbased.IAcceptsXMLChildren;
import com.tallarix.rice.dashboardsuite.tree.xmlbased.ISelfUpdateListener;
import com.tallarix.rice.dashboardsuite.tree.xmlbased.SelfUpdatingXMLTreeHelper;
import com.tallarix.rice.dashboardsuite.ui.DelayedImageDescriptor;
import com.tallarix.rice.dashboardsuite.ui.IDelayedImageListener;
import com.tallarix.rice.dashboardsuite.util.IImageDescriptorProvider2;
import com.tallarix.swingbean.chooser.IFileChooserParamProvider;
import com.tallarix.swingbean.chooser.IFileChooserParameter;
import com.tallarix.swingbean.chooser.SimpleFileChooserParameter;

import java.awt.Color;
import java.awt.Component;
import java.awt.Container;
import java.awt.Dimension;
import java.io.IOException;
import java.io.InputStream;
import java.io.Serializable;
import java.net.MalformedURLException;

import javax.swing.JComponent;
import javax.swing.JLabel;
import javax.swing.JViewport;
import javax.swing.SwingUtilities;
import javax.swing.text.View;
import javax.xml.parsers.ParserConfigurationException;

import org.eclipse.core.runtime.CoreException;
import org.eclipse.jface.action.Action;
import org.eclipse.jface.action.IAction;
import org.eclipse.jface.resource.ImageDescriptor;
import org.eclipse.swt.graphics.ImageData;
import org.eclipse.ui.IEditorInput;
import org.w3c.dom.Element;
import org.w3c.dom.Node;
import org.w3c.dom.NodeList;
import org.xml.sax.SAXException;

/**
 * The basic node, suitable for possible extension.
 */
public class DefaultDeviceWrapper extends DeviceWrapper implements IEditableObject, 
		IExtendedEditorObject, IActionProvider, IAcceptsXMLChildren, 
		IEmbeddedEditorProviderSwing, ISerializableDataProvider, 
		IFileChooserParamProvider, IImageDescriptorProvider2 {

	private Action defaultAction = new OpenEditableObjectAction();
	
	private DelayedImageDescriptor delayedDescriptor = null;
	private ImageDescriptor cachedDescriptor = null;
	
	private boolean imageDescriptorError = false;
	private SelfUpdatingXMLTreeHelper xmlHelper = null;
	/**
	 * Kept so that close and softClose can take it off the device again.
	 */
	private DeviceListener2 deviceListener;
	private ConnectionSettings privateConnectionSettings = null;
	private InternalEOInfoCacheFactory myCache = new InternalEOInfoCacheFactory();

	/**
	 * Constructs a new node, wiring in a device, and setting the default action 
	 * to "open".
	 * 
	 * @param parent the parent of the new node
	 * @param theDevice the device this node represents
	 */
	public DefaultDeviceWrapper(TreeParent parent, Device theDevice) {
		super(parent, theDevice);
		
		// The helper must exist before the listener below and the initial index URL use it. Field
		// initialisers have already run, so myCache is non-null when the helper receives it;
		// subclass fields have not.
		xmlHelper = initXMLHelper();
		
		// Keeps the XML child tree in step with the device's index URL and closes the children
		// when the device closes, until this node is closed.
		theDevice.addDeviceListener(
				deviceListener = new DeviceListener2() {

					public void deviceChanged(Device theDevice) {
						// Lets the next getImageDescriptor call try loading the device image
						// again.
						imageDescriptorError = false;
						
						String indexURL = null;
						// index URL parameter of the device information block
						indexURL = theDevice.getIndexedTouchParameterValue(65293, 65533);
						// Settings read from XML are dropped only when an index URL was already in
						// use; settings loaded before any index URL existed are kept.
						if (xmlHelper.getIndexURL() != null)
							privateConnectionSettings = null; //make sure that it will be automatically rebuilt
						// A blank or whitespace-only URL clears the index instead of being
						// resolved against the connection settings.
						if (indexURL != null && indexURL.trim().length() > 0) {
							try {
								String urlFinal = ConnectionSettings.toURLStr(getConnectionSettings(), indexURL);
								xmlHelper.setIndexURL(urlFinal);
								xmlHelper.refresh(false);
							} catch (MalformedURLException error) {
								xmlHelper.setIndexURL(null);
							}
						} else {
								xmlHelper.setIndexURL(null);
						}
					}

					public void deviceClosed(Device theDevice) {
						// The same order close() and softClose() use: stop refreshing first, then
						// close the children.
						xmlHelper.stopRefreshThread();
						xmlHelper.closeAll();
					}

					public void statusChanged(Device theDevice) {
					}

					/**
					 * Listens for an update that may indicate the index URL has changed.
					 * <br>
					 * {@inheritDoc}
					 */
					public void propertyUpdated(String name, Object oldValue, Object newValue) {
						handleDevicePropertyUpdated(name, oldValue, newValue);
					}
			
				}
		);

		// Only records the index URL at construction; the first refresh happens on a later device
		// change or index-url update. Unlike deviceChanged, a whitespace-only value is not treated
		// as empty here.
		if (theDevice != null) {
			String indexURL = theDevice.getIndexedTouchParameterValue(65293, 65533);
			if (indexURL != null && !indexURL.isEmpty()) {
				try {
					String finalURL = ConnectionSettings.toURLStr(getConnectionSettings(), indexURL);
					xmlHelper.setIndexURL(finalURL);
				} catch (MalformedURLException error) {
					//Invalid Index URL, not much we can do
				}
			}
		}
	}
	
	/**
	 * Initialises and returns a {@link SelfUpdatingXMLTreeHelper} object, to help
	 * construct the child elements under this one.  We only wrap this in a
	 * a separate method so that we can override it, or otherwise customize,
	 * later.
	 * 
	 * @return the initialised XML-based tree helper
	 */
	protected SelfUpdatingXMLTreeHelper initXMLHelper() {
		// 10000L is only the starting update interval; a "refresh-interval" setting read in
		// initFromXML replaces it.
		return new SelfUpdatingXMLTreeHelper(this, this, new ISelfUpdateListener() {
			public void updateComplete(boolean success) {
			}

			public void updateException(Exception e) {
			}} , 10000L, myCache) {
			/* (non-Javadoc)
			 * @see com.tallarix.rice.dashboardsuite.tree.xmlbased.SelfUpdatingXMLTreeHelper#createTreeObjectFromSettings(com.tallarix.common.connection.ConnectionSettings)
			 */
			@Override
			protected TreeObject createTreeObjectFromSettings(ConnectionSettings childSettings) {
				// Children whose equipmentType is exactly "opengear-oglml" become OGLML sub-nodes;
				// null settings yield no child; anything else uses the helper's default.
				if (childSettings == null) return null;
				String equipType = childSettings.getSetting("equipmentType");
				if (equipType != null && "opengear-oglml".equals(equipType))
					return new OGLMLSubTreeObject(DefaultDeviceWrapper.this, childSettings);
				return super.createTreeObjectFromSettings(childSettings);
			}

		};
		
	}
	
	/**
	 * Reviews any changes in the device, and respond where appropriate.
	 * 
	 * @param name the name of the value that changed
	 * @param oldValue the old value
	 * @param newValue the new value
	 */
	protected void handleDevicePropertyUpdated(String name, Object oldValue, Object newValue) {
		// Resets every image state so the next getImageDescriptor call starts a fresh load from
		// the new URL.
		if ("node-image-url".equals(name)) {
			imageDescriptorError = false;
			cachedDescriptor = null;
			// Read once into a local so the null check and the cancel act on the same descriptor.
			DelayedImageDescriptor descriptor = delayedDescriptor;
			if (descriptor != null) {
				delayedDescriptor = null;
				descriptor.cancel();
			}
			fireChange(this);
		} else if ("DeviceName".equals(name)) {
			fireChange(this);
		} else if ("index-url".equals(name)) {
			//If the index URL changes, get rid of the stored private connection settings as to not override the new setting
			if (xmlHelper.getIndexURL() != null) 
				privateConnectionSettings = null; //make sure that it will be automatically rebuilt
			try {
				// An empty value closes the existing children as well as clearing the URL; a
				// malformed one below is handled the same way.
				if (newValue == null || newValue.toString().trim().length() == 0) {
					xmlHelper.setIndexURL(null);
					xmlHelper.closeAll();
				} else {
					xmlHelper.setIndexURL(ConnectionSettings.toURLStr(getConnectionSettings(), newValue.toString()));
					xmlHelper.refresh(false);
				}
			} catch (MalformedURLException error) {
				xmlHelper.setIndexURL(null);
				xmlHelper.closeAll();
			}
		}
	}
	
	/**
	 * Returns the "default" editor type by default
	 * 
	 * @return the ID of the default device editor
	 */
	public String getEditorID() {
		return getEditorID("default");
	}

	/**
	 * Returns the editor input for the "default" editor type.
	 * 
	 * @return an editor input for this node
	 */
	public IEditorInput getEditorInput() {
		return getEditorInput("default");
	}
	
	/**
	 * Tells the caller whether the default editor for this object should be enabled.
	 * 
	 * @return true if the device is initialised and online
	 */
	public boolean isEditorEnabled() {
		return isEditorEnabled("default");
	}

	/**
	 * Returns the ID of the editor that should be used to edit this device wrapper.
	 * 
	 * @param type the type of editor required
	 * 
	 * @return the ID of the default device editor
	 */
	public String getEditorID(String type) {
		return "com.tallarix.gear.rice.editors.DefaultDeviceEditor";
	}

	/**
	 * Returns the editor input for this node.
	 * 
	 * @param type the type of editor required
	 * 
	 * @return an editor input for this node
	 */
	public IEditorInput getEditorInput(String type) {
		return new IdentifiableObjectEditorInput(this, type);
	}
	
	/**
	 * Tells the caller whether the editor for this object should be enabled.
	 * 
	 * @param type the type of editor required
	 * 
	 * @return true for the default editor of an initialised, online device,
	 * or for the wizard editor when the device has a wizard
	 */
	public boolean isEditorEnabled(String type) {
		// "default" needs an initialised, online device; "wizard" needs only a non-null wizard;
		// any other type is disabled.
		String wizard = getDevice().getDeviceWizard();
		if ((getDevice().isInitialized() && getDevice().isOnline() && "default".equals(type))||
			("wizard".equals(type) && wizard != null))
			return true;
		else
			return false;
	}
	
	/**
	 * Returns the action to be executed when the user double-clicks on this item.
	 * 
	 * @return an action that opens a new editor for this object
	 */
	public IAction getDefaultAction() {
		return defaultAction;
	}
	
	public ImageDescriptor getImageDescriptor(int statusLevel) {
		if (imageDescriptorError)
			return super.getImageDescriptor(statusLevel);
		try {
			IDeviceImageData deviceImageData = DeviceUIResourceService.getSingleton().getUIResources(getDevice()).getDeviceImageData();
			// Image lookup order: the device's UI resources first, then "node-image-url" from the
			// XML settings, resolved against those same settings.
			if (deviceImageData == null && this.privateConnectionSettings != null) {
				String imgURL = this.privateConnectionSettings.getSetting("node-image-url");
				if (imgURL != null) {
					String imgURLBase = ConnectionSettings.toURLStr(privateConnectionSettings, imgURL);
					if (imgURLBase != null)
						deviceImageData = new SimpleDeviceImageData(imgURLBase, false);
				}
			}
			// Image data that has an ID but is not loaded yet is fetched in the background through
			// a delayed descriptor.
			if (deviceImageData != null && deviceImageData.getImageDataID() != null &&
							!deviceImageData.isInitialized()) {
				DelayedImageDescriptor oldCurrent = delayedDescriptor;
				// The same location reuses the pending descriptor, so repeated calls do not
				// restart the load. A different location cancels the old one first.
				if (oldCurrent != null && oldCurrent.getImageLocation().equals(deviceImageData.getImageDataID()))
					return oldCurrent.getDescriptorToUse();
				else if (oldCurrent != null)
					oldCurrent.cancel();
					
				// The plain status image serves as the placeholder; imageReady fires a change so
				// the tree asks for the image again.
				delayedDescriptor = new ExternalObjectImageDescriptor(super.getImageDescriptor(statusLevel), new IDelayedImageListener() {
	
					public void imageReady(DelayedImageDescriptor descriptor) {
						fireChange(DefaultDeviceWrapper.this);
					}
					
				}, deviceImageData, myCache);
				if (!delayedDescriptor.isReady()) {
					return super.getImageDescriptor(statusLevel);
				} else {
					return StatusImageDescriptorFactory.getDescriptor(this.getStatus(), statusLevel);
				}
			} else {
				// Loaded image data is decoded only once. The cached result is kept until a
				// node-image-url update or a new image URL from initFromXML clears it.
				if (cachedDescriptor != null)
					return cachedDescriptor;
				if (deviceImageData != null && deviceImageData.isInitialized()) {
					InputStream is = deviceImageData.getImageInputStream();
					if (is != null) {
						try {
							cachedDescriptor = ImageDescriptor.createFromImageData(new ImageData(is));
						} finally {
							is.close();
						}
						return cachedDescriptor;
					}
				}
			}
		} catch (Exception ex) {
			// fall back to the default image
		}
		return super.getImageDescriptor(statusLevel);
	}
	
	/**
	 * Checks the image descriptor of this node, and tries to replace
	 * its own status image with whatever is appropriate.
	 */
	public void checkImageDescriptor() {
		// A cancelled descriptor is dropped and a new load is started. The returned descriptor is
		// ignored; the result shows up through the imageReady change event.
		DelayedImageDescriptor desc = delayedDescriptor;
		if (desc != null && desc.isCanceled()) {
			delayedDescriptor = null;
			getImageDescriptor(16);
		}
	}
	
	/* (non-Javadoc)
	 * @see com.tallarix.gear.rice.tree.DeviceWrapper#isStatusSuppressed()
	 */
	public boolean isStatusSuppressed() {
		// An explicit "status-overlay" setting wins. Without one, a ready external image decides.
		// Otherwise the overlay is shown only when the setting is exactly "true"; for example,
		// "false", an absent setting or no settings at all all suppress it.
		ConnectionSettings settings = privateConnectionSettings;
		if (settings == null || !settings.hasSetting("status-overlay")) {
			DelayedImageDescriptor descriptor = delayedDescriptor;
			if (descriptor instanceof ExternalObjectImageDescriptor && descriptor.isReady()) {
				return ((ExternalObjectImageDescriptor) descriptor).isStatusOverlayHidden();
			}
		}
		if (settings != null)
			return !("true".equals(settings.getSetting("status-overlay")));
		else
			return true;
	}

	/**
	 * Populates any miscellaneous settings from the XML element, and then passes it
	 * down to all applicable listeners.
	 * 
	 * @param element the element from which properties should be obtained
	 * 
	 * @return true, unless there was an unrecoverable error
	 */
	public boolean initFromXML(Element element) {
		// Created on the first call; later calls merge into the same object, so values from
		// earlier XML persist.
		ConnectionSettings connectionSettings = privateConnectionSettings;
		if (connectionSettings == null) {
			connectionSettings = new ConnectionSettings();
			privateConnectionSettings = connectionSettings;
		}
		// Captured before the merge so a changed image URL can be detected.
		String oldConnectionSettingsImage = connectionSettings.getSetting("node-image-url");
		connectionSettings.addPersistentSettings(xmlHelper.getPropsFromElement(element));
		// Relative URLs in the XML resolve against the index URL, which is added only as a
		// temporary setting and only when the XML gives no base-url.
		if (!connectionSettings.hasSetting("base-url")) {
			String base = (xmlHelper != null) ? xmlHelper.getIndexURL() : null;
			if (base != null) {
				connectionSettings.setTemporarySetting("base-url", base);
			}
		}
		boolean forceFire = false;
		if (connectionSettings.hasSetting("node-image-url")) {
			String newConnectionSettingsImage = connectionSettings.getSetting("node-image-url");
			// The cancelled descriptor stays in the field, and checkImageDescriptor replaces it
			// later. forceFire redraws the node even when the children did not change.
			if (!newConnectionSettingsImage.equals(oldConnectionSettingsImage)) {
				forceFire = true;
				DelayedImageDescriptor d = delayedDescriptor;
				if (d != null) {
					d.cancel();
				}
				this.cachedDescriptor = null;
			}
		}
		if (connectionSettings.hasSetting("refresh-interval"))
			xmlHelper.setUpdateInterval(Long.parseLong(connectionSettings.getSetting("refresh-interval")));
		if (xmlHelper.initChildElements(this, element) || forceFire)
			fireChange(this);
		return true;
	}
	
	/**
	 * A short-cut for adding or obtaining an existing subelement of the parent
	 * device.  Standard settings are inherited from the parent, and in turn
	 * from those specified for this element.
	 * 
	 * @param childNode the XML node that contains all relevant properties
	 * 
	 * @return an existing tree object, or a newly-added one; will return
	 * <code>null</code> if the element or device is invalid
	 */
	public TreeObject addOrGetChild(Element childNode) {
		try {
			final ConnectionSettings privateSettings = privateConnectionSettings;
			// Children inherit the XML-supplied settings once initFromXML has run, and the device
			// connection settings before that.
			return xmlHelper.addOrGetChild(this.getPrimaryIdentifier(), (privateSettings == null) ? getConnectionSettings() : privateSettings, null, childNode, true);
		} catch (CoreException error) {
			return null;
		}
	}
	
	/**
	 * Creates one or more new components to be embedded into the provided memento.
	 * 
	 * @param memento	 whatever object was used to set these children in the first place 
	 * @return 	one or more new components that have been created to represent the children
	 * of this object in the tree.  Will return <code>null</code> if there is
	 * no device.
	 */
	public Component[] createContents(Element memento) {
		Device dev = getDevice();
		if (dev == null) return null;
		StructuredDevicePage dp = null;
		Element descriptorElement = null;
		
		if (memento != null) {
			NodeList nl = memento.getChildNodes();
			// When several "oglml" children exist, the last one wins.
			for (int i = 0; i < nl.getLength(); i++) {
				Node node = nl.item(i);
				if (node instanceof Element && ((Element) node).getTagName().equals("oglml")) {
					descriptorElement = (Element) node;
				}
			}
		}
		
		IStyledElementContext parentContext = null;
		
		Object context = memento == null ? null : NodeDataTracker.getNodeDataTracker(memento).getUserData(memento, "populatedContext");
		if (context instanceof IStyledElementContext) {
			parentContext = (IStyledElementContext) context;
		}
		
		Object descriptor = null;
		// A "template" attribute skips the device's own layout. Otherwise an "oglml" child with
		// targetid selects a sub-element of the device layout, one without targetid is the layout
		// itself, and the memento's own targetid applies only when there is no "oglml" child.
		if (memento == null || !memento.hasAttribute("template")) {
			descriptor = DeviceUIResourceService.getSingleton().getUIResources(getDevice()).getLayoutDescriptor(null);
			if (descriptorElement == null && memento != null && memento.hasAttribute("targetid") && descriptor instanceof IXMLLayoutDescriptor) {
				descriptor = new SubElementLayoutDescriptor(memento.getAttribute("targetid"), (IXMLLayoutDescriptor) descriptor);
			} else if (descriptorElement != null) {
				if (descriptorElement.hasAttribute("targetid")) {
					if (descriptor instanceof IXMLLayoutDescriptor)
						descriptor = new SubElementLayoutDescriptor(descriptorElement.getAttribute("targetid"), (IXMLLayoutDescriptor) descriptor);
				} else {
					descriptor = new XMLLayoutDescriptor(descriptorElement);
				}
			}
		}
		// Any other template value leaves descriptor null here. Failures loading the bundled
		// summary grid are shown as a label with the error message instead of being thrown.
		if (descriptor == null && memento != null && memento.hasAttribute("template") && "summary".equals(memento.getAttribute("template"))) {
			try {
				descriptor = new XMLLayoutDescriptor(GearRicePlugin.getDefault().getBundle().getResource("templates/summary.grid").openStream());
			} catch (ParserConfigurationException e) {
				return new Component[] {new JLabel(e.getMessage())};
			} catch (SAXException e) {
				return new Component[] {new JLabel(e.getMessage())};
			} catch (IOException e) {
				return new Component[] {new JLabel(e.getMessage())};
			}
		}

		// With no memento the load indicator is off. Otherwise it is on unless the attribute,
		// after fixID, is exactly "false".
		boolean showload = memento == null ? false : !("false".equals(StringFixerRegistry.getSingleton().fixID(memento.getAttribute("showload"), parentContext)));
		
		// Page choice order: an XML descriptor chosen above, then the device's XML layout, then
		// the "touch" template (tall variant in narrow mode), then a plain DevicePage.
		dp = descriptor instanceof IXMLLayoutDescriptor ? 
				new OGLMLDevicePage(null, memento, dev, (IXMLLayoutDescriptor) descriptor, null, false, showload, null)
				: ((DeviceUIResourceService.getSingleton().getUIResources(getDevice()).getLayoutDescriptor(null) instanceof IXMLLayoutDescriptor) ?
						new OGLMLDevicePage(null, memento, dev, false, showload, null)
						: ((memento != null && "touch".equals(memento.getAttribute("template"))) ?
								(UIUtils.isNarrowMode() ?
										new TouchDeviceTallAspectPage(null, memento, dev, false, showload, null)
										: new TouchDevicePage(null, memento, dev, false, showload, null)
								)
								: new DevicePage(null, memento, dev, false, showload, null)
						)
					);
		final IStyledElementContext pContext = parentContext;
		final StructuredDevicePage dPage = dp;
		if (pContext != null) {
			// The page must implement IMustBeClosed, or this cast throws. The close action
			// rebuilds the parent later on the Swing event thread and is skipped if the context
			// has closed by then.
			pContext.addElementToCleanUp((IMustBeClosed) dp);
			dp.setCloseAction(new Runnable() {
				public void run() {
					SwingUtilities.invokeLater(
							new Runnable() {
								public void run() {
									if (pContext != null && !pContext.isClosed()) {
										pContext.rebuild(dPage.getParent(), new RebuildEvent(dPage));
									}
								}
							}
							);
				}
			});
		} 
		// Non-opaque, so the parent's background shows through the page.
		dp.setOpaque(false);
		return new Component[] {dp};
	}

	/**
	 * Provides a cache based on a cache that may be obtained from the device
	 */
	protected class InternalEOInfoCacheFactory extends EOInfoCacheFactory {
		/**
		 * Returns the device.
		 */
		public IExternalObjectFetcher getFetcher() {
			// The device itself fetches external objects for this cache.
			return DefaultDeviceWrapper.this.getDevice();
		}

		/**
		 * Returns the cache associated with the device.
		 */
		@Override
		public ICacheableInfoFactory getDefaultFactory() {
			return DefaultDeviceWrapper.this.getDevice().getCache(true);
		}
	}

	/**
	 * @see com.tallarix.rice.dashboardsuite.dnd.ISerializableDataProvider#getSerializableData()
	 */
	public Serializable getSerializableData() {
		ConnectionSettings connectionSettings = privateConnectionSettings;
		// A new settings object is returned each time, so receivers never hold
		// privateConnectionSettings itself. node-name and node-id are always written last.
		ConnectionSettings mySettings = new ConnectionSettings();
		
		if (this.delayedDescriptor != null) 
			mySettings.setPersistentSetting("node-image-url", this.delayedDescriptor.getImageLocation());
		mySettings.addAllSettings(connectionSettings);
		mySettings.setPersistentSetting("node-name", this.getDisplayName());
		mySettings.setPersistentSetting("node-id", this.getPrimaryIdentifier());
		return mySettings;
	}
	
	/**
	 * Attempts to remove a child from this element, and also notifies
	 * the XML tree helper that children may have been removed.
	 * 
	 * @param child the child to remove
	 * @param fireEvent specifies whether a "change" event should be fired
	 * 
	 * @return false if the removal failed in some way; otherwise, true 
	 * 
	 * @see com.tallarix.rice.dashboardsuite.tree.TreeParent#removeChild(com.tallarix.rice.dashboardsuite.tree.TreeObject, boolean)
	 */
	public boolean removeChild(TreeObject child, boolean fireEvent) {
		// After a successful removal the helper refreshes, as long as the device is still open, so
		// its view of the children stays in step.
		if (super.removeChild(child, fireEvent)) {
			if (getDevice() != null && !getDevice().isClosed())
				xmlHelper.refresh(false);
			return true;
		} else {
			return false;
		}
	}

	/**
	 * Returns the parameters offered when saving this device to a file.
	 * 
	 * @see com.tallarix.swingbean.chooser.IFileChooserParamProvider#getConfigDumpParameters()
	 */
	public IFileChooserParameter[] getConfigDumpParameters() {
		// Saving for offline use is offered, and checked by default, only when the device cache is
		// already initialised; otherwise it is shown disabled and unchecked, next to a warning.
		if (getDevice().isCacheInitialized()) {
			return new IFileChooserParameter[] { new SimpleFileChooserParameter("datasafe.dumpcache", "Save for offline configuration", Boolean.class, true, true, null, true),
					new SimpleFileChooserParameter("filenav.add", "Add to File Navigator", Boolean.class, Boolean.FALSE, true, null, true)};
		} else {
			JComponent warningLabel = new JLabel("<html><p align=\"center\"><strong>Warning:</strong><br/>To configure a device in offline mode, its editor tabs must be open when this file is created.</p></html>") {
				public Dimension getPreferredSize(boolean forWidth, int other) {
					// The label's HTML view is sized at a fixed width with zero height, so its
					// preferred height becomes the wrapped height for that width.
					View view = (View)getClientProperty("html");
					view.setSize(forWidth?other:0, forWidth?0:other);
					float w = view.getPreferredSpan(View.X_AXIS);
					float h = view.getPreferredSpan(View.Y_AXIS);
					return new Dimension((int) Math.ceil(w), (int) Math.ceil(h));
				}
				
				public Dimension getPreferredSize() {
					Container c;
					// Wraps to the nearest enclosing viewport's width. With no viewport, or one of
					// zero width, it falls back to the unwrapped size.
					for (c = this.getParent(); c != null; c = c.getParent()) {
						if (c instanceof JViewport)
							break;
					}
					if (c != null && c.getWidth() > 0) {
						return getPreferredSize(true, c.getWidth());
					} else {
						return super.getPreferredSize();
					}
				}
			};
			warningLabel.setForeground(Color.YELLOW);
			return new IFileChooserParameter[] { 
					new SimpleFileChooserParameter("datasafe.dumpcache.warning", null, JComponent.class, warningLabel, false, null, true),
					new SimpleFileChooserParameter("datasafe.dumpcache", "Save for offline configuration (Editor must be open)", Boolean.class, false, false, null, false),
					new SimpleFileChooserParameter("filenav.add", "Add to File Navigator View", Boolean.class, Boolean.FALSE, true, null, true)};
		}
	}

	/**
	 * Returns the cache used to fetch external objects for this node.
	 */
	public ICacheableInfoFactory getCache() {
		return myCache;
	}

	/* (non-Javadoc)
	 * @see com.tallarix.gear.rice.tree.DeviceWrapper#close()
	 */
	@Override
	public void close() {
		// The helper may already be null if a constructor fails partway, hence the check; children
		// close before the superclass closes the node.
		if (xmlHelper != null) {
			xmlHelper.stopRefreshThread();
			xmlHelper.closeAll();
		}
		getDevice().removeDeviceListener(deviceListener);
		super.close();
	}

	/* (non-Javadoc)
	 * @see com.tallarix.gear.rice.tree.DeviceWrapper#softClose()
	 */
	@Override
	public void softClose() {
		if (xmlHelper != null) {
			xmlHelper.stopRefreshThread();
			xmlHelper.closeAll();
		}
		getDevice().removeDeviceListener(deviceListener);
		super.softClose();
	}

}
