/*
 * Builds a tree node from an XML configuration file, or from a MultiFrame passed in directly, and
 * turns the root element's frame, card and folder elements into child nodes. The settings and file
 * constructors and reload go through init. init reads "node-name" and "file" from the connection
 * settings. Only when that file exists does it create the saveable objects, parse the document and
 * hand the resulting MultiFrame to initMultiFrame. Frame wrappers are cached in frameMap by source
 * id, so frames and cards naming the same id share one wrapper. closeAllFrames tears down
 * children, wrappers and the MultiFrame before a reload or on close.
 */
package com.tallarix.gear.rice.tree;

import com.tallarix.common.connection.ConnectionSettings;
import com.tallarix.common.connection.rice.util.ConnectionSettingsPersistable;
import com.tallarix.common.connection.util.IDirtyStateObject;
import com.tallarix.common.util.XMLUtils;
import com.tallarix.gear.datasafe.ISaveableDevice;
import com.tallarix.gear.datasafe.MultiFrame;
import com.tallarix.gear.device.Device;
import com.tallarix.gear.device.GearFrame;
import com.tallarix.gear.rice.util.HVFSaveableDevice;
import com.tallarix.rice.dashboardsuite.actions.SaveFolderConfigAction;
import com.tallarix.rice.dashboardsuite.advanced.tree.IRenamableTreeObject;
import com.tallarix.rice.dashboardsuite.advanced.tree.MovableTreeObjectWrapper;
import com.tallarix.rice.dashboardsuite.tree.ConfigDumpUtils;
import com.tallarix.rice.dashboardsuite.tree.IConfigDumpRoot;
import com.tallarix.rice.dashboardsuite.tree.IReloadableObject;
import com.tallarix.rice.dashboardsuite.tree.IRemovableTreeObject;
import com.tallarix.rice.dashboardsuite.tree.IToolTipProvider;
import com.tallarix.rice.dashboardsuite.tree.ReloadException;
import com.tallarix.rice.dashboardsuite.tree.TreeObject;
import com.tallarix.rice.dashboardsuite.tree.TreeParent;
import com.tallarix.rice.dashboardsuite.util.IImageDescriptorProvider;
import com.tallarix.rice.dashboardsuite.util.SimpleSaveablePart;
import com.tallarix.rice.dashboardsuite.util.TreeObjectSaveable;
import com.tallarix.swingbean.chooser.IFileChooserParamProvider;
import com.tallarix.swingbean.chooser.IFileChooserParameter;

import java.io.File;
import java.io.IOException;
import java.text.DateFormat;
import java.text.ParseException;
import java.text.SimpleDateFormat;
import java.util.Collection;
import java.util.Date;
import java.util.HashMap;
import java.util.Map;
import java.util.TimeZone;

import javax.xml.parsers.DocumentBuilder;
import javax.xml.parsers.DocumentBuilderFactory;
import javax.xml.parsers.ParserConfigurationException;

import org.eclipse.core.runtime.CoreException;
import org.eclipse.core.runtime.IProgressMonitor;
import org.eclipse.jface.dialogs.MessageDialog;
import org.eclipse.jface.resource.ImageDescriptor;
import org.eclipse.jface.util.PropertyChangeEvent;
import org.eclipse.jface.viewers.StructuredSelection;
import org.eclipse.swt.widgets.Display;
import org.eclipse.ui.IMemento;
import org.eclipse.ui.IPersistableElement;
import org.eclipse.ui.plugin.AbstractUIPlugin;
import org.w3c.dom.Document;
import org.w3c.dom.Element;
import org.w3c.dom.Node;
import org.w3c.dom.NodeList;
import org.xml.sax.SAXException;

public class HierarchyVirtualFrame extends TreeParent implements IImageDescriptorProvider,
        IRenamableTreeObject, IRemovableTreeObject, IPersistableElement,
        IConfigDumpRoot, IToolTipProvider, IReloadableObject, IDirtyStateObject, IFileChooserParamProvider {
    /**
     * Name shown for the node; setRenamablePortion keeps it in step with the persistent
     * "node-name" setting.
     */
    private String displayName;
    private ConnectionSettings settings;
    private File configurationFile;
    /**
     * Parsed from the root element's "savedate" attribute; stays null when that attribute is
     * absent or blank.
     */
    private Date saveDate = null;
    /**
     * Stays null when the settings or file constructor finds no configuration file.
     */
    private MultiFrame multiFrame;
    /**
     * Replaced on every successful file load; getDirtyState and the saveable's doSave both read
     * it.
     */
    private HVFSaveableDevice saveableDevice = null;
    /**
     * Wrappers keyed by frame source id; cleared by closeAllFrames so the next parse builds fresh
     * ones.
     */
    private Map<String, DefaultFrameWrapper> frameMap = new HashMap<String, DefaultFrameWrapper>();
    /**
     * Created together with simple, once, on the first load of an existing file, and returned by
     * getAdapter.
     */
    private TreeObjectSaveable mySaveable = null;
    private SimpleSaveablePart simple = null;

    public HierarchyVirtualFrame(ConnectionSettings settings) throws SAXException, IOException, ParserConfigurationException {
        init(settings);
    }

    /**
     * The absolute path is stored as the persistent "file" setting so reload and saveState can
     * find the file again. With no "node-name" set, the display name comes from the XML.
     */
    public HierarchyVirtualFrame(File configurationFile) throws SAXException, IOException, ParserConfigurationException {
        ConnectionSettings settings = new ConnectionSettings();
        settings.setPersistentSetting("file", configurationFile.getAbsolutePath());
        init(settings);
    }

    /**
     * No file is involved here, so saveableDevice stays null and the node always reports CLEAN.
     */
    public HierarchyVirtualFrame(MultiFrame multiFrame) throws SAXException, IOException, ParserConfigurationException {
        this.settings = new ConnectionSettings();
        initMultiFrame(multiFrame);
    }

    @Override
    public void reload() throws ReloadException {
        // Everything loaded before is closed first, so init starts from an empty frameMap. Any
        // failure in init is rethrown as a ReloadException carrying its message.
        closeAllFrames();
        try {
            init(settings);
        } catch (Exception e) {
            throw new ReloadException(e.getLocalizedMessage(), e);
        }
    }

    /**
     * Children whose removal is enabled are closed first, then every cached wrapper. The map is
     * then cleared, and the MultiFrame is closed last with CLOSE_FORCED.
     */
    private void closeAllFrames() {
        if (this.hasChildren()) {
            for (TreeObject obj : this.getChildren()) {
                if (obj != null) {
                    IRemovableTreeObject remove = obj.getAdapter(IRemovableTreeObject.class);
                    if (remove != null && remove.isRemoveEnabled()) {
                        remove.close();
                    }
                }
            }
        }

        for (FrameWrapper fw : frameMap.values()) {
            fw.close();
        }
        frameMap.clear();

        // no multi frame is loaded when the configuration file is missing
        if (multiFrame != null) {
            multiFrame.close(GearFrame.CLOSE_FORCED);
        }
    }

    private void init(ConnectionSettings settings) throws SAXException, IOException, ParserConfigurationException {
        this.settings = settings;

        displayName = settings.getSetting("node-name");

        String fileName = settings.getSetting("file");
        // With no "file" setting, initFile(null) loads nothing.
        if (fileName != null) {
            initFile(new File(fileName));
        } else {
            initFile(null);
        }
    }

    private void initFile(File configurationFile) throws SAXException, IOException, ParserConfigurationException {
        this.configurationFile = configurationFile;

        // When the file is null or missing, nothing is parsed and no saveable or device is
        // created.
        if (this.configurationFile != null && this.configurationFile.exists()) {
            //just create it if the file exists
            if (mySaveable == null) {
                mySaveable = new TreeObjectSaveable(this) {
                    public void doSave(IProgressMonitor monitor) throws CoreException {
                        // The field is read when the save runs, so the device from the latest load
                        // is used. Nothing is written unless it is dirty.
                        ISaveableDevice dev = saveableDevice;
                        if (dev != null && dev.isDirty()) {
                            dev.save();
                        }
                    }
                };
                simple = new SimpleSaveablePart(mySaveable) {
                    public void doSaveAs() {
                        // Save As runs SaveFolderConfigAction on a selection holding only this
                        // node.
                        SaveFolderConfigAction action = new SaveFolderConfigAction();
                        action.selectionChanged(null, new StructuredSelection(HierarchyVirtualFrame.this));
                        action.run(null);
                    }

                    public boolean isSaveAsAllowed() {
                        return true;
                    }
                };
            }
            saveableDevice = new HVFSaveableDevice(this);
            
            DocumentBuilderFactory factory = XMLUtils.getSecuredDocumentBuilderFactoryImpl();
            DocumentBuilder builder = factory.newDocumentBuilder();
            Document document = builder.parse(configurationFile);

            // The unique id is the "node-id" setting; the absolute path is used only when settings
            // is null.
            String unique = (settings != null ? settings.getSetting("node-id") : configurationFile.getAbsolutePath());
            MultiFrame mf = new MultiFrame(saveableDevice, unique, document.getDocumentElement());

            initMultiFrame(mf);
        }
    }

    /**
     * Public entry that also serves the MultiFrame constructor: it sets the name, builds children
     * from the root element and reads the save date.
     */
    public void initMultiFrame(MultiFrame mf) {
        this.multiFrame = mf;
        String tmpDisplayName = multiFrame.getElement().getAttribute("name");

        // A name already taken from the "node-name" setting wins over the XML "name". Otherwise,
        // with no name attribute, "" leads to "Custom Folders", and setRenamablePortion persists
        // whichever name is chosen.
        if (getDisplayName() == null) {
            // a missing attribute comes back as an empty string
            if (tmpDisplayName != null && tmpDisplayName.length() > 0) {
                setRenamablePortion(tmpDisplayName);
            } else {
                setRenamablePortion("Custom Folders");
            }
        }

        NodeList nl = multiFrame.getElement().getChildNodes();
        for (int ii = 0; ii < nl.getLength(); ii++) {
            // Only element children are parsed; text and comment nodes are skipped.
            if (nl.item(ii) instanceof Element) {
                parseHierarchy(this, (Element)nl.item(ii));
            }
        }

        String saveDate = multiFrame.getElement().getAttribute("savedate");
        // A blank attribute, or one the ParseException path rejects, leaves saveDate unchanged.
        if (saveDate != null && saveDate.trim().length() > 0) {
            try {
                this.saveDate = getDateFormat().parse(saveDate);
            } catch (ParseException e) {
            }
        }

        // Runs after every read of the element above.
        mf.markElementUseComplete();
    }

    /**
     * Recursive builder that handles three tag names and ignores any other tag. A "nameprefix"
     * attribute becomes the child's name override; without it the override is null.
     */
    private void parseHierarchy(TreeParent parent, Element element) {
        String nameOverride = null;
        if (element.hasAttribute("nameprefix")) {
            nameOverride = element.getAttribute("nameprefix");
        }
        if ("frame".equals(element.getTagName())) {
            String sourceID = element.getAttribute("sourceid");
            FrameWrapper wrapper = frameMap.get(sourceID);
            if (wrapper == null) {
                // A wrapper is created and cached here; a source id the MultiFrame lacks gives
                // none, and the entry is skipped.
                wrapper = createTestFrame(sourceID);
            }

            if (wrapper != null) {
                parent.addChild(new MovableTreeObjectWrapper(wrapper, nameOverride));
            }
        } else if ("card".equals(element.getTagName())) {
            String sourceID = element.getAttribute("sourceid");
            Device testDevice = multiFrame.getDevice(sourceID);

            if (testDevice != null) {
                String sourceFrameID = element.getAttribute("sourceframe");
                DefaultFrameWrapper fw = frameMap.get(sourceFrameID);
                if (fw == null) {
                    fw = createTestFrame(sourceFrameID);
                }

                if (fw != null) {
                    IDeviceWrapper wrapper = fw.getDeviceWrapper(testDevice);
                    if (wrapper != null && wrapper instanceof TreeObject) {
                        parent.addChild(new MovableTreeObjectWrapper(
                                (TreeObject)wrapper, nameOverride, true));
                    }
                }
            }
        } else if ("folder".equals(element.getTagName())) {
            TreeParent folderNode = new FakeTreeFolder(element.getAttribute("name"));
            NodeList nodes = element.getChildNodes();
            for (int ii = 0; ii < nodes.getLength(); ii++) {
                Node node = nodes.item(ii);
                if (node instanceof Element) {
                    parseHierarchy(folderNode, (Element)node);
                }
            }
            parent.addChild(folderNode);
        }
    }

    /**
     * Returns the cached wrapper for this id, or creates and caches one, so each frame id maps to
     * exactly one wrapper. Returns null when the MultiFrame has no frame of this id.
     */
    private DefaultFrameWrapper createTestFrame(String frameID) {

        DefaultFrameWrapper fw = frameMap.get(frameID);
        if (fw != null) {
            return fw;
        }

        GearFrame frame = multiFrame.getFrame(frameID);
        if (frame == null) {
            return null;
        }
        fw = new FileFrameWrapper(frame, false);
        frameMap.put(frameID, fw);
        return fw;
    }

    /**
     * String.valueOf turns a null name into "null". The second line is the "file" setting, which
     * also appends as "null" when unset, as with the MultiFrame constructor.
     */
    public String getToolTipText() {
        return new StringBuilder(String.valueOf(getDisplayName())).append("\n").append(settings.getSetting("file")).toString();
    }

    public String getDisplayName() {
        return displayName;
    }

    @Override
    public ImageDescriptor getImageDescriptor(int size) {
        return AbstractUIPlugin.imageDescriptorFromPlugin("com.tallarix.gear.rice",
                                                          "/icons/paramrestore/frame-folder-w.gif");
    }

    public String getRenamablePortion() {
        return getDisplayName();
    }

    public boolean isRenameEnabled() {
        return true;
    }

    /**
     * The persistent setting lets saveState store the new name and makes init pick it up again on
     * reload.
     */
    public void setRenamablePortion(String newName) {
        this.displayName = newName;

        settings.setPersistentSetting("node-name", newName);
    }

    /**
     * A new format is built on each call, in UTC, matching text of year-month-day,
     * hour:minute:second and a numeric zone offset.
     */
    protected DateFormat getDateFormat() {
        DateFormat dateFormat = new SimpleDateFormat("yyyy'-'MM'-'dd' 'H':'mm':'s' 'Z");
        dateFormat.setTimeZone(TimeZone.getTimeZone("UTC"));
        return dateFormat;
    }

    public Date getSaveDate() {
        return saveDate;
    }

    public File getConfigurationFile() {
        return configurationFile;
    }

    public MultiFrame getMultiFrame() {
        return multiFrame;
    }

    @Override
    public void close() {
        try {
            // With a saveable, its close(false, false) decides: only a true result closes the
            // frames and fires the close event. A CoreException shows an error dialog and leaves
            // the node open.
            if (mySaveable == null || mySaveable.close(false, false)) {
                closeAllFrames();
                fireClosed(this);
            }
        } catch (CoreException e) {
            MessageDialog.openError(Display.getCurrent().getActiveShell(), "Unable to Save",
                    "Exception while saving " +
                    mySaveable.getName() + ":\n" + e.getClass().getName() + "\n" + e.getMessage());
        }
    }

    @Override
    public boolean isRemoveEnabled() {
        return true;
    }

    public String getFactoryId() {
        return "com.tallarix.rice.dashboardsuite.tree.CSTreeObjectElementFactory";
    }

    /**
     * Restoring goes through the factory named by getFactoryId, using the reconnect flag and the
     * connection settings stored under "connectionSettings".
     */
    public void saveState(IMemento memento) {
        memento.putString("reconnect", String.valueOf(true));

        ConnectionSettingsPersistable csp = new ConnectionSettingsPersistable(settings);
        csp.saveState(memento.createChild("connectionSettings"));
    }

    public Element dumpToElement(Document document, Collection<Object> dumpData) {
        Element folderElement = document.createElement("folder");
        // A "folder" element is returned only when dumpTreeParent reports true; otherwise the
        // result is null.
        if (ConfigDumpUtils.dumpTreeParent(this, document, dumpData, folderElement)) {
            return folderElement;
        }
        return null;
    }

    public IFileChooserParameter[] getConfigDumpParameters() {
        return ConfigDumpUtils.collectParameters(this, null);
    }

    public String[] getFileExtensions() {
        return new String[] { ".tvc" };
    }

    public String[] getFileExtensionNames() {
        return new String[] { "Tree View Configuration" };
    }

    public boolean isXmlDumpEnabled() {
        return true;
    }

    /**
     * Plain folder node made from a folder element. Its dirty state is the enclosing frame's, so
     * it shows dirty whenever the loaded file does.
     */
    public class FakeTreeFolder extends TreeParent implements IImageDescriptorProvider,
            IConfigDumpRoot, IRemovableTreeObject, IDirtyStateObject, IFileChooserParamProvider {
        private String displayName;

        public FakeTreeFolder(String displayName) {
            this.displayName = displayName;
        }

        public String getDisplayName() {
            return displayName;
        }

        @Override
        public ImageDescriptor getImageDescriptor(int size) {
            return AbstractUIPlugin.imageDescriptorFromPlugin(
                    "com.tallarix.rice.dashboardsuite", "/icons/atv/folder.gif");

        }

        public Element dumpToElement(Document document, Collection<Object> dumpData) {
            Element folderElement = document.createElement("folder");
            if (ConfigDumpUtils.dumpTreeParent(this, document, dumpData, folderElement)) {
                return folderElement;
            }
            return null;
        }

        public String[] getFileExtensions() {
            return new String[] { ".tvc" };
        }

        public String[] getFileExtensionNames() {
            return new String[] { "Tree View Configuration" };
        }

        public boolean isXmlDumpEnabled() {
            return true;
        }

        @Override
        public void close() {
            // Unlike the outer close, this has no save check and closes no frame wrappers or
            // MultiFrame; it closes only removable children, then fires the close event.
            if (this.hasChildren()) {
                for (TreeObject obj : this.getChildren()) {
                    if (obj != null) {
                        IRemovableTreeObject remove = obj.getAdapter(IRemovableTreeObject.class);
                        if (remove != null && remove.isRemoveEnabled()) {
                            remove.close();
                        }
                    }
                }
            }

            fireClosed(this);
        }

        @Override
        public boolean isRemoveEnabled() {
            return true;
        }

        public int getDirtyState() {
            return HierarchyVirtualFrame.this.getDirtyState();
        }

        public IFileChooserParameter[] getConfigDumpParameters() {
            return ConfigDumpUtils.collectParameters(this, null);
        }
    }

    @Override
    public void firePropertyChange(PropertyChangeEvent event) {
        super.firePropertyChange(event);
        // After the superclass handling, a "dirty" change also fires a change event for this node.
        if ("dirty".equals(event.getProperty())) {
            fireChange(this);
        }
    }

    public int getDirtyState() {
        // Dirtiness follows only the saveable device, so it is always CLEAN until a file has been
        // loaded.
        if (saveableDevice != null && saveableDevice.isDirty()) {
            return DIRTY;
        }
        return CLEAN;
    }

    @Override
    public Object getAdapter(Class adapter) {
        // isInstance(null) is false, so before a file is loaded both checks fail and the request
        // falls through to the superclass. The saveable is tried before the part.
        if (adapter.isInstance(mySaveable)) {
            return mySaveable;
        }
        if (adapter.isInstance(simple)) {
            return simple;
        }
        return super.getAdapter(adapter);
    }
}
