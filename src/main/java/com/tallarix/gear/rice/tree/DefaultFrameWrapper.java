/*
 * A tree node that stands for one frame and its devices. The constructors and initFrame add a
 * child wrapper for each initialized device, and a shared FrameListener keeps the children, the
 * cached node image and the cached editor override in step with later frame events. The node icon
 * is loaded in the background through a delayed descriptor that reports back via fireChange, or
 * decoded once from the frame's image stream. A SelfUpdatingXMLTreeHelper builds extra children
 * from XML, is re-read from the connection settings whenever they may have changed, and is stopped
 * when the frame goes offline, closes, or the node closes.
 */
package com.tallarix.gear.rice.tree;

import com.tallarix.common.connection.ConnectionSettings;
import com.tallarix.common.connection.util.cache.ICacheableInfoFactory;
import com.tallarix.gear.device.Device;
import com.tallarix.gear.device.DeviceListener;
import com.tallarix.gear.device.EOInfoCacheFactory;
import com.tallarix.gear.device.GearFrame;
import com.tallarix.gear.device.GearFrameListener;
import com.tallarix.gear.device.GearFrameListener2;
import com.tallarix.gear.device.IConnectableGearFrame;
import com.tallarix.gear.device.IDeviceImageData;
import com.tallarix.gear.device.IExternalObjectFetcher;
import com.tallarix.gear.rice.ExternalObjectImageDescriptor;
import com.tallarix.gear.rice.GearRicePlugin;
import com.tallarix.gear.rice.util.CustomDeviceNodeFactoryRegistry;
import com.tallarix.gear.ui.impl.GearFrameUIResourceService;
import com.tallarix.rice.dashboardsuite.decorators.StatusImageDescriptorFactory;
import com.tallarix.rice.dashboardsuite.editor.IEditableObject;
import com.tallarix.rice.dashboardsuite.editor.IdentifiableObjectEditorInput;
import com.tallarix.rice.dashboardsuite.identifiable.IIdentifiableObjectListener;
import com.tallarix.rice.dashboardsuite.identifiable.IdentifiableObjectEvent;
import com.tallarix.rice.dashboardsuite.tree.ConfigDumpUtils;
import com.tallarix.rice.dashboardsuite.tree.IConfigDumpRoot;
import com.tallarix.rice.dashboardsuite.tree.TreeObject;
import com.tallarix.rice.dashboardsuite.tree.xmlbased.IAcceptsXMLChildren;
import com.tallarix.rice.dashboardsuite.tree.xmlbased.ISelfUpdateListener;
import com.tallarix.rice.dashboardsuite.tree.xmlbased.SelfUpdatingXMLTreeHelper;
import com.tallarix.rice.dashboardsuite.ui.DelayedImageDescriptor;
import com.tallarix.rice.dashboardsuite.ui.DelayedURLImageDescriptor;
import com.tallarix.rice.dashboardsuite.ui.IDelayedImageListener;
import com.tallarix.rice.dashboardsuite.util.IImageDescriptorProvider2;
import com.tallarix.rice.dashboardsuite.util.IURLImageDescriptorProvider;
import com.tallarix.swingbean.chooser.IFileChooserParamProvider;
import com.tallarix.swingbean.chooser.IFileChooserParameter;

import java.io.IOException;
import java.io.InputStream;
import java.net.MalformedURLException;
import java.net.URL;
import java.util.Iterator;

import org.eclipse.core.runtime.CoreException;
import org.eclipse.core.runtime.IAdaptable;
import org.eclipse.jface.resource.ImageDescriptor;
import org.eclipse.jface.util.PropertyChangeEvent;
import org.eclipse.swt.graphics.ImageData;
import org.eclipse.ui.IEditorInput;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;
import org.w3c.dom.Element;

/**
 * Default implementation for frame wrapper tree objects.
 */
public class DefaultFrameWrapper extends FrameWrapper implements IAcceptsXMLChildren, IConfigDumpRoot, IFileChooserParamProvider,
        IURLImageDescriptorProvider, IImageDescriptorProvider2
{
    /**
     * Display label for FILE_EXTENSION. getFileExtensionNames and getFileExtensions each return a
     * one-element array, so the label and the extension pair up by index.
     */
    public static final String FILE_EXTENSION_NAME = "openGear Frame File";
    
    public static final String FILE_EXTENSION = ".frame";
        
    /**
     * Used only to log a failed device-node factory lookup in addChildDevice.
     */
    private static Logger cat = LoggerFactory.getLogger(DefaultFrameWrapper.class);

    /**
     * Set when reading the frame's image stream throws IOException. While it is true,
     * getImageDescriptor goes straight to the superclass. initFrame and a node-image-url update
     * clear it.
     */
    private boolean imageDescriptorError = false;
    /**
     * The current background image loader, or null. Methods copy it into a local before testing
     * it, so a check and the use that follows see the same object even if another call replaces
     * the field in between.
     */
    private DelayedImageDescriptor delayedDescriptor = null;
    /**
     * Image decoded once from the device image stream. initFrame, deviceAdded and a node-image-url
     * update clear it so the image is read again.
     */
    private ImageDescriptor cachedDescriptor = null;
    
    /**
     * Built by initXMLHelper from both constructors. close and the frame listener call it without
     * a null check, so both rely on it having been set.
     */
    private SelfUpdatingXMLTreeHelper xmlHelper;
    /**
     * This field initializer runs after the superclass constructor returns and before the
     * constructor body calls initXMLHelper, so createXMLHelper gets a non-null cache through
     * getCache.
     */
    private InternalEOInfoCacheFactory cache = new InternalEOInfoCacheFactory(); 
    /**
     * Created on the first initFrame and then reused, so later calls register this same instance
     * rather than a new listener each time.
     */
    private GearFrameListener frameListener;
        
    public DefaultFrameWrapper(ConnectionSettings settings)
    {
        super(settings);
        initXMLHelper();
    }

    public DefaultFrameWrapper(GearFrame frame, boolean disconnectEnabled)
    {
        super(frame, disconnectEnabled);
        initXMLHelper();
    }

    protected void initXMLHelper()
    {
        ConnectionSettings cs = getConnectionSettings();        
        if (cs != null && cs.getPersistentSetting("base-url") == null)
        {
            String address = cs.getSetting("address");
            if (address != null) getConnectionSettings().setTemporarySetting("base-url", "http://" + address);
        }
        xmlHelper = createXMLHelper();
        try
        {
            xmlHelper.initFromConnectionSettings(getConnectionSettings());
        }
        catch (MalformedURLException mue)
        {
        }
    }
    
    /**
     * Overridable factory for the XML helper. A finished update fires a change on this node
     * whether or not it succeeded, and update exceptions are dropped.
     */
    protected SelfUpdatingXMLTreeHelper createXMLHelper()
    {
        return new SelfUpdatingXMLTreeHelper(this, this, new ISelfUpdateListener()
        {            
            public void updateComplete(boolean success)
            {
                fireChange(DefaultFrameWrapper.this);
            }

            public void updateException(Exception ex)
            {
            }
        }, 10000L, getCache());
    }
    
    /**
     * Memo flag for getOverriddenEditableObject. Any change to the device set or to config-url
     * clears it, so the next call works the override out again. It is volatile because the first
     * check in that method reads it without holding the lock.
     */
    private volatile boolean deviceEditChecked = false;
    private volatile IEditableObject overriddenEditableObject;
    
    /**
     * Returns null for a disconnected frame, a null or closed device, or a device that already has
     * a wrapper among the children. The wrapper comes from the registered factory when there is
     * one. It falls back to DefaultDeviceWrapper when no factory is found, the factory returns
     * null, or the lookup throws CoreException.
     */
    public synchronized IDeviceWrapper addChildDevice(Device device) {
        // Cleared before the early returns, so even a rejected call makes the editor override be
        // worked out again.
        deviceEditChecked = false;
        if (!isConnected() || device == null || device.isClosed() || getDeviceWrapper(device) != null) {
            return null;
        }
        
        IDeviceWrapper treeObj = null;
        try
        {
            ICustomDeviceNodeFactory factory = getDeviceNodeFactory(device);
            if(factory != null)
            {
                treeObj = factory.getTreeObject(this, device);                   
            }
        }
        catch (CoreException e)
        {
            cat.error("Unable to initialize child device.", e);
        }

        if( treeObj == null) {
            treeObj = new DefaultDeviceWrapper(this, device);
        }
        

        // When a wrapper's primary identifier changes, the wrapper is soft-closed and the same
        // device is added again. The re-add yields a new node only if getDeviceWrapper no longer
        // finds the old wrapper; otherwise the duplicate check returns null.
        treeObj.addIdentifiableObjectListener(new IIdentifiableObjectListener()
        {
            public void identifiersChanged(IdentifiableObjectEvent e)
            {
                if (e.primaryIdentifierChanged && e.identifiableObject instanceof IDeviceWrapper)
                {
                    ((IDeviceWrapper)e.identifiableObject).softClose();
                    addChildDevice(((IDeviceWrapper)e.identifiableObject).getDevice());
                }
            }
            
            public void objectClosed(IdentifiableObjectEvent e)
            {
                // Detaches this listener once its wrapper closes, so a closed wrapper does not
                // keep the listener.
                e.identifiableObject.removeIdentifiableObjectListener(this);
            }
        });
        // Only wrappers that are TreeObjects become children. Any other wrapper keeps its listener
        // but is not added, and the method returns null for it.
        if (treeObj instanceof TreeObject)
        {
            this.addChild((TreeObject)treeObj);
            return treeObj;
        }
        return null;
    }

    protected ICustomDeviceNodeFactory getDeviceNodeFactory(Device device) throws CoreException
    {
        return CustomDeviceNodeFactoryRegistry.getDefault().getTreeObjectFactory(device);
    }
        
    /**
     * Devices that are already initialized are added now. Each of the others gets a one-time
     * listener that adds it on its first change after it becomes initialized.
     */
    protected void addDiscoveredDevices(GearFrame frame)
    {
        if (frame == null) return;
        Iterator<Device> it = frame.getDevices().iterator();
        while (it.hasNext())
        {
            Device device = it.next();
            if (device.isInitialized())
            {
                addChildDevice(device);
            }
            else
            {
                device.addDeviceListener(new DeviceListener()
                {
                    
                    public void deviceChanged(Device device)
                    {
                        if (device.isInitialized())
                        {
                            // The listener removes itself before adding the device, so later
                            // changes to the same device do not call addChildDevice again.
                            device.removeDeviceListener(this);
                            addChildDevice(device);
                        }
                    }
                    
                    public void deviceClosed(Device device)
                    {
                    }
                    
                    public void statusChanged(Device device)
                    {
                    }
                });
            }
        }
    }
    
    /**
     * Clears the image state and cancels any pending loader before rebinding, so the next
     * getImageDescriptor starts a fresh load for the new frame. The devices are added before the
     * listener is registered and the change is fired. The XML helper is then re-initialized from
     * the settings and refreshed.
     */
    protected void initFrame(GearFrame frame)
    {
        imageDescriptorError = false;
        cachedDescriptor = null;
        DelayedImageDescriptor descriptor = delayedDescriptor;
        if (descriptor != null)
        {
            delayedDescriptor = null;
            descriptor.cancel();
        }
        super.initFrame(frame);
        addDiscoveredDevices(frame);
        
        if (frameListener == null) frameListener = new FrameListener();
        frame.addGearFrameListener(frameListener);
        
        fireChange(this);
        // Reinitialize the XML helper for the new frame.
        if (xmlHelper != null)
        {
            try
            {
                xmlHelper.initFromConnectionSettings(getConnectionSettings());
                xmlHelper.refresh(false);
            }
            catch (MalformedURLException mue)
            {
            }            
        }
    }
    
    /**
     * Uses the frame's category when a frame is bound. Otherwise it uses the node-category
     * setting, and failing that the fixed default "openGear Frames".
     */
    public String getCategory()
    {
        GearFrame frame = getFrame();
        if (frame != null) return frame.getCategory();
        String catString = getConnectionSettings().getSetting("node-category");
        return catString != null ? catString : "openGear Frames";
    }

    /**
     * Scans the children and matches on device identity (==), not equals. Null children and
     * children that are not device wrappers are skipped.
     */
    public IDeviceWrapper getDeviceWrapper(Device device)
    {
        for (Object child : getChildList())
        {
            TreeObject obj = (TreeObject)child;
            if (obj == null) continue;
            if (!(obj instanceof IDeviceWrapper)) continue;
            if (((IDeviceWrapper)obj).getDevice() == device)
            {
                return (IDeviceWrapper)obj;
            }
        }
        return null;
    }
    
    protected ICacheableInfoFactory getCache()
    {
        return cache;
    }
    
    /**
     * Tries the image sources in order. After an earlier read error it uses the superclass. Next
     * comes a background external-object image named by the image data identifier, then the image
     * stream decoded once, then a background URL image from node-image-url. The superclass icon is
     * used whenever none of these has an image ready.
     */
    public ImageDescriptor getImageDescriptor(int imgType)
    {
        if (imageDescriptorError) return super.getImageDescriptor(imgType);
        GearFrame frame = getFrame();
        if (frame != null)
        {
            IDeviceImageData imageData = GearFrameUIResourceService.getSingleton().getUIResources(frame).getDeviceImageData();
            if (imageData != null)
            {
                try
                {
                    String imageIdentifier = imageData.getImageDataID();
                    if (imageIdentifier != null)
                    {
                        DelayedImageDescriptor oldCurrent = delayedDescriptor;
                        // If the identifier is unchanged, the existing loader is reused instead of
                        // starting a new fetch on every paint.
                        if (oldCurrent != null && oldCurrent.getImageLocation().equals(imageIdentifier))
                        {
                            return oldCurrent.getDescriptorToUse();
                        }
                        if (oldCurrent != null) oldCurrent.cancel();
    
                        // The status image for the current status and type is passed as the
                        // loader's base image. When the image is ready, the callback fires a
                        // change so the tree asks for the icon again.
                        delayedDescriptor = new ExternalObjectImageDescriptor(StatusImageDescriptorFactory.getDescriptor(getStatus(), imgType),
                                new IDelayedImageListener()
                                {
                                    public void imageReady(DelayedImageDescriptor descriptor)
                                    {
                                        fireChange(DefaultFrameWrapper.this);
                                    }
                                }, imageData, cache);
                        // While the external image is still loading, the plain superclass icon is
                        // shown.
                        if (!delayedDescriptor.isReady()) return super.getImageDescriptor(imgType);
                        // This will cause the status image overlay to draw over the frame image.
                        return StatusImageDescriptorFactory.getDescriptor(getStatus(), imgType);
                    }
                    // This path is reached only when the image data has no identifier, so the
                    // stream is decoded at most once and then cached.
                    if (cachedDescriptor != null) return cachedDescriptor;
                    InputStream is = imageData.getImageInputStream();
                    if (is != null)
                    {
                        try
                        {
                            // The stream is closed in the finally block even when decoding throws.
                            cachedDescriptor = ImageDescriptor.createFromImageData(new ImageData(is));
                        }
                        finally
                        {
                            is.close();
                        }
                        return cachedDescriptor;
                    }
                }
                catch (IOException ie)
                {
                    // Only attempt to read once.
                    imageDescriptorError = true;
                }          
            }
            else if (!isPermissionDenied() && isConnected() && getConnectionSettings().getSetting("node-image-url") != null)
            {
                try
                {
                    // A malformed node-image-url is ignored, and control falls through to the
                    // superclass icon.
                    URL url = new URL(getConnectionSettings().getSetting("node-image-url"));
                    DelayedImageDescriptor oldCurrent = delayedDescriptor;
                    if (oldCurrent != null && oldCurrent.getImageLocation().equals(url.toExternalForm()))
                    {
                        return oldCurrent.getDescriptorToUse();
                    }
                    if (oldCurrent != null) oldCurrent.cancel();
                    DelayedURLImageDescriptor currentDescriptor = new DelayedURLImageDescriptor(url, null, new IDelayedImageListener()
                    {
                        public void imageReady(DelayedImageDescriptor descriptor)
                        {
                            fireChange(DefaultFrameWrapper.this);
                        }
                    }, getCache());
                    delayedDescriptor = currentDescriptor;
                    // If the URL loader is not ready yet, the method falls through to the
                    // superclass icon. The loader stays stored so the next call with the same URL
                    // reuses it.
                    if (currentDescriptor.isReady()) return currentDescriptor.getDescriptorToUse();
                }
                catch (MalformedURLException mue)
                {
                }           
            }
        }
        return super.getImageDescriptor(imgType);
    }
    
    /**
     * If the current loader was canceled, it drops the loader and calls getImageDescriptor with
     * type 16 only to start a new one. The returned descriptor is discarded.
     */
    public void checkImageDescriptor()
    {
        DelayedImageDescriptor delayedDescriptor = this.delayedDescriptor;
        if (delayedDescriptor != null && delayedDescriptor.isCanceled())
        {
            this.delayedDescriptor = null;
            getImageDescriptor(16);
        }
    }
    
    /**
     * Returns true when there is no frame, when permission is denied, and while no loaded image is
     * ready. A ready external-object image decides through its own overlay flag. Any other ready
     * image suppresses the overlay only while the status is 0.
     */
    public boolean isStatusSuppressed()
    {
        DelayedImageDescriptor delayedDescriptor = this.delayedDescriptor;
        GearFrame frame = getFrame();
        if (frame != null)
        {
            if (isPermissionDenied()) return true;
            if (delayedDescriptor instanceof ExternalObjectImageDescriptor && delayedDescriptor.isReady())
            {
                // In this case, the image already includes a status overlay, so we know not to add another.
                return ((ExternalObjectImageDescriptor)delayedDescriptor).isStatusOverlayHidden();
            }
            if (delayedDescriptor != null && delayedDescriptor.isReady())
            {
                // Suppress the overlay only while the status is 0.
                if (getStatus() == 0)
                {
                    return true;
                }
                return false;
            }
        }
        return true;  // Hide status overlay while we have no valid image.
    }
    
    /**
     * Works out the editor override once, using double-checked locking on deviceEditChecked. If
     * the frame's configuration device has a wrapper, the result is that wrapper when it is
     * editable, else its IEditableObject adapter. If that device has no wrapper, the result opens
     * the default device editor on this frame node. With no frame or no configuration device, the
     * result is null.
     */
    private IEditableObject getOverriddenEditableObject()
    {
        if (deviceEditChecked) return overriddenEditableObject;
        synchronized(this)
        {
            if (!deviceEditChecked)
            {
                // Set inside the lock, so a caller waiting for the lock finds it true and skips
                // the work.
                deviceEditChecked = true;
                overriddenEditableObject = null;
                GearFrame frame = getFrame();
                if (frame != null)
                {
                    Device dev = frame.getConfigurationDevice();
                    if (dev != null)
                    {
                        IDeviceWrapper dw = getDeviceWrapper(dev);
                        if (dw != null)
                        {
                            IEditableObject eo = null;
                            if (dw instanceof IEditableObject)
                            {
                                eo = (IEditableObject)dw;
                            }
                            else if (dw instanceof IAdaptable)
                            {
                                eo = ((IAdaptable)dw).getAdapter(IEditableObject.class);
                            }
                            if (eo != null)  overriddenEditableObject = eo;
                        }
                        else
                        {
                            overriddenEditableObject = new IEditableObject()
                            {
                                public String getEditorID()
                                {
                                    return "com.tallarix.gear.rice.editors.DefaultDeviceEditor";
                                }
                                
                                public IEditorInput getEditorInput()
                                {
                                    return new IdentifiableObjectEditorInput(DefaultFrameWrapper.this);
                                }
                                
                                public boolean isEditorEnabled()
                                {
                                    return true;
                                }
                            };
                        }
                    }
                }                
            }
        }
        return overriddenEditableObject;
    }
    
    /**
     * With a configuration-device override in place, the override chooses the editor. Otherwise
     * the superclass does.
     */
    public String getEditorID()
    {
        if (isConfigThroughDevice())
        {
            IEditableObject override = getOverriddenEditableObject();
            if (override != null) return override.getEditorID();
        }
        return super.getEditorID();
    }
    
    public IEditorInput getEditorInput()
    {
        if (isConfigThroughDevice())
        {
            IEditableObject override = getOverriddenEditableObject();
            if (override != null) return override.getEditorInput();
        }
        return super.getEditorInput();
    }
    
    /**
     * The editor needs a bound, connected and online frame, plus read access to a slot-0 device.
     * With a configuration-device override the editor is enabled. Otherwise the superclass
     * decides.
     */
    public boolean isEditorEnabled()
    {
        GearFrame frame = getFrame();
        if (frame == null || !isConnected() || !frame.isOnline()) return false;
        // canReadSlot0 dereferences the frame without a null check. The null test just above
        // ensures it is only reached with a frame.
        if (!canReadSlot0())
        {
            return false;
        }
        if (isConfigThroughDevice()) return true;
        return super.isEditorEnabled();
    }
    
    /**
     * True if any device in slot 0 allows "read". False for a frame with no devices.
     */
    private boolean canReadSlot0()
    {
        GearFrame frame = getFrame();
        for (Device device : frame.getDevices())
        {
            if (device.getSlot() == 0 && device.isAllowed("read"))
            {
                return true;
            }
        }        
        return false;
    }
    
    /**
     * Stops the helper's refresh thread and closes its objects before the superclass close runs.
     */
    public void close()
    {
        xmlHelper.stopRefreshThread();
        xmlHelper.closeAll();        
        super.close();
    }
    
    /**
     * True exactly when an override object exists, so this also triggers the lazy work in
     * getOverriddenEditableObject.
     */
    protected boolean isConfigThroughDevice()
    {
        if (getOverriddenEditableObject() != null) return true;
        return false;
    }
    
    public boolean initFromXML(Element element)
    {
        GearFrame frame = getFrame();
        if (frame == null || !frame.isOnline()) return false;
        getConnectionSettings().addPersistentSettings(xmlHelper.getPropsFromElement(element));
        if (getConnectionSettings().getPersistentSetting("base-url") == null)
        {
            String base = xmlHelper != null ? xmlHelper.getIndexURL() : null;
            if (base != null)
            {
                if (!base.startsWith("/") || base.indexOf(':') >= 0)
                {
                    getConnectionSettings().setTemporarySetting("base-url", base);
                }
            }
        }            
        try
        {
            xmlHelper.initFromConnectionSettings(getConnectionSettings());
        }
        catch (MalformedURLException mue)
        {
        }            
        
        xmlHelper.initChildElements(this, element);
        return true;
    }
    
    /**
     * Returns null when the frame is offline, or when the helper throws CoreException while
     * creating the child.
     */
    public TreeObject addOrGetChild(Element childNode)
    {
        GearFrame frame = getFrame();
        if (frame == null || !frame.isOnline()) return null;
        try
        {
            return xmlHelper.addOrGetChild(getConnectionSettings(), null, childNode, true);
        }
        catch (CoreException ce)
        {
            return null;
        }
    }
    
    public String[] getFileExtensions()
    {
        return new String[] {FILE_EXTENSION};
    }

    public String[] getFileExtensionNames()
    {
        return new String[] {FILE_EXTENSION_NAME};
    }

    /**
     * Parameters come from ConfigDumpUtils for this node, with null as the second argument.
     */
    public IFileChooserParameter[] getConfigDumpParameters()
    {
        return ConfigDumpUtils.collectParameters(this, null);
    }
    
    /**
     * With a frame, it calls getImageDescriptor only to set delayedDescriptor, then returns that
     * loader's URL if it is a URL or external-object loader. Failing that, it uses a bundled icon
     * chosen first by force type and then by status. Without a frame, it parses node-image-url and
     * returns null if that is malformed.
     */
    public URL getIconURL(int size)
    {
        GearFrame frame = getFrame();
        if (frame != null)
        {
            getImageDescriptor(size);
            DelayedImageDescriptor dis = delayedDescriptor;
            if (dis instanceof DelayedURLImageDescriptor)
            {
                return ((DelayedURLImageDescriptor)dis).getURL();
            }
            else if (dis instanceof ExternalObjectImageDescriptor)
            {
                return ((ExternalObjectImageDescriptor)dis).getImageURL();
            }
        }
        else if (!isPermissionDenied() && isConnected() && getConnectionSettings().getSetting("node-image-url") != null)
        {
            try
            {
                return new URL(getConnectionSettings().getSetting("node-image-url"));
            }
            catch (MalformedURLException mue)
            {
            }            
        }
        if (frame != null)
        {
            if (frame instanceof IConnectableGearFrame)
            {
                IConnectableGearFrame ogf = (IConnectableGearFrame)frame;
                // The listed force types take priority over status. Any other force type falls
                // through to the status icons.
                switch (ogf.getForceType())
                {
                    case Refused:
                    case InvalidDataReceived:
                        return GearRicePlugin.getDefault().getBundle().getEntry("/icons/frame-orange-16.gif");
                        
                    case URMRequired:
                        return GearRicePlugin.getDefault().getBundle().getEntry("/icons/frame-lock-gray-16.gif");
                    case BadPassword:
                        return GearRicePlugin.getDefault().getBundle().getEntry("/icons/frame-lock-red-16.gif");
                    case Missing:
                        return GearRicePlugin.getDefault().getBundle().getEntry("/icons/frameplaceholder16.gif");
                    default:
                        break;
                }
            }
            // Status 0 to 3 map to the green, yellow, red and gray icons. Any other status returns
            // null.
            switch (getStatus())
            {
                case 0:
                    return GearRicePlugin.getDefault().getBundle().getEntry("/icons/frame-green-16.gif");
                case 1:
                    return GearRicePlugin.getDefault().getBundle().getEntry("/icons/frame-yellow-16.gif");
                case 2:
                    return GearRicePlugin.getDefault().getBundle().getEntry("/icons/frame-red-16.gif");
                case 3:
                    return GearRicePlugin.getDefault().getBundle().getEntry("/icons/frame-gray-16.gif");
                default:
                    break;
            }
        }
        return null;
    }
    
    /**
     * Looks up the frame on every call, so after initFrame binds a new frame the cache follows
     * that frame's configuration device. The fetcher is the configuration device itself, or null
     * with no frame. The default factory is that device's cache from getCache(true), falling back
     * to the superclass default.
     */
    protected class InternalEOInfoCacheFactory extends EOInfoCacheFactory
    {
        public IExternalObjectFetcher getFetcher()
        {
            GearFrame frame = getFrame();
            if (frame != null)
            {
                return frame.getConfigurationDevice();
            }
            return null;
        }
        
        public ICacheableInfoFactory getDefaultFactory()
        {
            GearFrame frame = getFrame();
            if (frame != null)
            {
                Device dev = frame.getConfigurationDevice();
                if (dev != null) return dev.getCache(true);
            }
            return super.getDefaultFactory();
        }
    }
    

    /**
     * wasOnline starts as true, so an online status does nothing until an offline status has been
     * seen. Only an offline-to-online change re-initializes the helper.
     */
    protected class FrameListener implements GearFrameListener2 {
    	
    	private volatile boolean wasOnline = true;
        /**
         * Re-reads the helper settings and drops the cached stream image. It clears
         * delayedDescriptor only if that loader was canceled, so a live loader keeps running. It
         * invalidates the editor override and then adds the device.
         */
        public void deviceAdded(GearFrame frame, Device device)
        {
            try
            {
                xmlHelper.initFromConnectionSettings(getConnectionSettings());
            }
            catch (MalformedURLException mue)
            {
            }            
            cachedDescriptor = null;
            DelayedImageDescriptor descriptor = delayedDescriptor;
            if (descriptor != null && descriptor.isCanceled())
            {
                delayedDescriptor = null;
            }
            deviceEditChecked = false;
		    addChildDevice(device);
        }
        
        public void deviceRemoved(GearFrame frame, Device device)
        {
            // Only invalidates the editor override. The device's child wrapper is not removed
            // here.
            deviceEditChecked = false;
        }
        
        public void frameClosed(GearFrame frame, int closeReason)
        {
            // Stops the helper in the same order as close: the refresh thread first, then its
            // objects.
            xmlHelper.stopRefreshThread();
            xmlHelper.closeAll();
        }
        
        /**
         * Synchronized so that the wasOnline changes and the matching helper stop or re-init
         * happen one at a time. When going back online it only re-reads the settings and does not
         * refresh.
         */
        public synchronized void statusChanged(GearFrame frame, int status, String message) {
            if (frame != null && ! frame.isOnline() ) {
            	wasOnline = false;
            	xmlHelper.stopRefreshThread();
                xmlHelper.closeAll();
            } else if (frame != null && frame.isOnline() ) {
            	if (! wasOnline) {
            		wasOnline = true;
	                try
	                {
	                    xmlHelper.initFromConnectionSettings(getConnectionSettings());
	                }
	                catch (MalformedURLException mue)
	                {
	                }
            	}
            }
        }

        /**
         * node-image-url resets all image state as initFrame does and fires a change. node-name
         * fires a change, index-url re-reads the helper settings, and config-url invalidates the
         * editor override. node-category is passed on as a property change, and any other property
         * is ignored.
         */
        public void propertyUpdated(String propertyName, Object oldValue, Object newValue)
        {
            if ("node-image-url".equals(propertyName))
            {
                cachedDescriptor = null;
                imageDescriptorError = false;
                DelayedImageDescriptor descriptor = delayedDescriptor;
                if (descriptor != null)
                {
                    delayedDescriptor = null;
                    descriptor.cancel();
                }
                fireChange(DefaultFrameWrapper.this);
            }
            else if ("node-name".equals(propertyName))
            {
                fireChange(DefaultFrameWrapper.this);
            }
            else if ("index-url".equals(propertyName))
            {
                try
                {
                    xmlHelper.initFromConnectionSettings(getConnectionSettings());
                }
                catch (MalformedURLException mue)
                {
                }
            }
            else if ("config-url".equals(propertyName))
            {
                deviceEditChecked = false;
            }
            else if ("node-category".equals(propertyName))
            {
                firePropertyChange(new PropertyChangeEvent(DefaultFrameWrapper.this, propertyName, oldValue, newValue));
            }
        }
    }
}
