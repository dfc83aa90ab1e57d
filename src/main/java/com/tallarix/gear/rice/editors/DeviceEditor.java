/*
 * An abstract Eclipse editor part that shows one device reached through a delayed editor input,
 * building a placeholder page first and a device page once the input and its device resolve. init
 * checks the input type, enrols the editor in a static least-recently-focused queue capped by a
 * system property, and hooks a decorating label provider for the tab image. createPartControl then
 * subscribes to the delayed input, and inputInitialized binds the device wrapper together with
 * tree, device and identifiable-object listeners. Most of those callbacks funnel into
 * updateInformation, which hops onto the UI thread to refresh page, image and title. dispose
 * unhooks every listener that was attached.
 */
package com.tallarix.gear.rice.editors;

import com.tallarix.gear.device.Device;
import com.tallarix.gear.device.DeviceListener2;
import com.tallarix.gear.rice.GearRicePlugin;
import com.tallarix.gear.rice.tree.IDeviceWrapper;
import com.tallarix.rice.dashboardsuite.editor.IDelayedInput;
import com.tallarix.rice.dashboardsuite.editor.IDelayedInputListener;
import com.tallarix.rice.dashboardsuite.editor.IdentifiableObjectEditorInput;
import com.tallarix.rice.dashboardsuite.help.IHelpProvider;
import com.tallarix.rice.dashboardsuite.identifiable.IIdentifiableObject;
import com.tallarix.rice.dashboardsuite.identifiable.IIdentifiableObjectListener;
import com.tallarix.rice.dashboardsuite.identifiable.IdentifiableObjectEvent;
import com.tallarix.rice.dashboardsuite.tree.ITreeObjectListener;
import com.tallarix.rice.dashboardsuite.tree.TreeObject;
import com.tallarix.rice.dashboardsuite.util.IImageDescriptorProvider;

import java.util.Collection;
import java.util.LinkedList;
import java.util.Queue;

import org.eclipse.core.runtime.IAdaptable;
import org.eclipse.core.runtime.IProgressMonitor;
import org.eclipse.jface.action.Action;
import org.eclipse.jface.viewers.ILabelProvider;
import org.eclipse.jface.viewers.ILabelProviderListener;
import org.eclipse.jface.viewers.LabelProviderChangedEvent;
import org.eclipse.swt.graphics.Image;
import org.eclipse.swt.widgets.Composite;
import org.eclipse.swt.widgets.Display;
import org.eclipse.ui.IEditorInput;
import org.eclipse.ui.IEditorSite;
import org.eclipse.ui.IPartListener;
import org.eclipse.ui.IWorkbenchPart;
import org.eclipse.ui.PartInitException;
import org.eclipse.ui.model.WorkbenchLabelProvider;
import org.eclipse.ui.part.EditorPart;

public abstract class DeviceEditor extends EditorPart implements IDelayedInputListener,
    DeviceListener2 {
    /**
     * Every EditorAction registers itself here from its constructor, and updateActionStates
     * re-enables each entry; entries are never removed.
     */
    private Collection<EditorAction> actions = new LinkedList<EditorAction>();

    /**
     * An inner, non-static class, so it can reach the outer editor's action list and bound
     * wrapper; run acts only for the id "refresh", asking the bound device to refresh everything,
     * and does nothing for any other id.
     */
    public class EditorAction extends Action {
        public EditorAction(String actionID) {
            setId(actionID);
            actions.add(this);
        }

        public EditorAction(String actionID, String text) {
            super(text);
            setId(actionID);
            actions.add(this);
        }

        @Override
        public void run() {
            if ("refresh".equals(getId())) {
                // The field is read once into a local so the null check and the calls use the same
                // wrapper even if handleRefresh sets deviceW to null in between.
                IDeviceWrapper dw = deviceW;
                if (dw != null) {
                    Device dev = dw.getDevice();
                    if (dev != null)
                        dev.refreshAll();
                }
            }
        }
    }

    public static final String MAX_DEVICE_EDITORS_PROP = "devices.maxeditors";
    public static final int MAX_DEVICE_EDITORS = 15;

    /**
     * Shared by all instances, ordered least recently focused first: init appends, setFocus moves
     * an editor to the tail, dispose removes it, and init evicts from the head.
     */
    private static Queue<DeviceEditor> lruQueue = new LinkedList<DeviceEditor>();

    private IDeviceWrapper deviceW;
    private Image titleImage = null;

    /**
     * Only updates to the tree object matter here; they redraw page, image and title through
     * updateInformation.
     */
    private ITreeObjectListener treeListener = new ITreeObjectListener() {
        public void treeObjectUpdated(TreeObject obj) {
            updateInformation();
        }

        public void treeObjectClosed(TreeObject obj) {
        }

        public void replaceTreeObject(TreeObject oldObject, TreeObject newObject) {
        }
    };

    /**
     * partActivated fires for any part on the page, not just this editor, so action states are
     * refreshed on every activation; partClosed unregisters the listener once this editor itself
     * closes.
     */
    private IPartListener partListener = new IPartListener() {

        public void partActivated(IWorkbenchPart part) {
            updateActionStates();
        }

        public void partBroughtToTop(IWorkbenchPart part) {
        }

        public void partClosed(IWorkbenchPart part) {
            if (part == DeviceEditor.this)
                part.getSite().getPage().removePartListener(this);
        }

        public void partDeactivated(IWorkbenchPart part) {
        }

        public void partOpened(IWorkbenchPart part) {
        }
    };

    private Composite parent;

    @Override
    public void doSave(IProgressMonitor monitor) {
    }

    @Override
    public void doSaveAs() {
    }

    @Override
    public boolean isSaveAsAllowed() {
        return false;
    }

    /**
     * Flag indicating that this editor is closing.
     */
    private boolean closing = false;
    /**
     * The identifiable object currently being listened to and its listener; inputInitialized
     * replaces both, and dispose removes the listener.
     */
    private IIdentifiableObjectListener ioListener = null;
    private IIdentifiableObject io = null;

    private ILabelProvider labelProvider;
    private ILabelProviderListener lpListener;
    /**
     * Image from the label provider for the bound wrapper, refreshed by lpListener and
     * updateInformation and returned by getTitleImage.
     */
    private Image imageCache;

    public void init(IEditorSite site, IEditorInput input) throws PartInitException {
        // A non-numeric property falls back to the default: "abc" makes parseInt throw, so
        // maxEditors stays 15, while "3" allows three editors.
        String editorsMaxStr = System.getProperty(MAX_DEVICE_EDITORS_PROP, String
            .valueOf(MAX_DEVICE_EDITORS));
        int maxEditors = MAX_DEVICE_EDITORS;
        try {
            maxEditors = Integer.parseInt(editorsMaxStr);
        } catch (Exception e) {
            maxEditors = MAX_DEVICE_EDITORS;
        }

        // Eviction example: with 15 editors open, the 16th makes the size 16 > 15, so the head is
        // removed and closeEditor runs on it. With a cap of 0 the new editor evicts itself; parent
        // is still null, so only its closing flag is set and createPartControl then closes it.
        lruQueue.add(this);
        while (lruQueue.size() > maxEditors) {
            lruQueue.remove().closeEditor();
        }

        setSite(site);
        setInput(input);

        // Only IdentifiableObjectEditorInput is accepted; other inputs fail initialisation with a
        // PartInitException.
        if (input instanceof IdentifiableObjectEditorInput) {
        } else {
            throw new PartInitException("Invalid editor input");
        }

        labelProvider = WorkbenchLabelProvider.getDecoratingWorkbenchLabelProvider();
        // When a label change names the bound wrapper (matched by equals), the cached image is
        // refreshed and a title change is fired so the workbench calls getTitleImage again.
        lpListener = new ILabelProviderListener() {
            public void labelProviderChanged(LabelProviderChangedEvent event) {
                if (labelProvider != null && deviceW != null && event != null &&
                    event.getElements() != null) {
                    Object[] elems = event.getElements();
                    for (int i = 0; i < elems.length; ++i) {
                        if (elems[i].equals(deviceW)) {
                            imageCache = labelProvider.getImage(deviceW);
                            firePropertyChange(PROP_TITLE);
                            break;
                        }
                    }
                }
            }
        };
        labelProvider.addListener(lpListener);
    }

    protected abstract void createUnknownDevicePage();

    /**
     * Precondition: init accepted the input, so the cast holds.
     */
    protected String getIdentifier() {
        return ((IdentifiableObjectEditorInput)getEditorInput()).getPrimaryIdentifier();
    }

    protected IDeviceWrapper getDeviceWrapper() {
        return deviceW;
    }

    protected abstract void createDevicePage(IDeviceWrapper deviceW);

    /**
     * parent is stored before anything else because closeEditor needs it to schedule the close; an
     * editor evicted during init is closed here and skips the rest of the setup.
     */
    public void createPartControl(Composite parent) {
        this.parent = parent;

        if (closing) {
            closeEditor();
            return;
        }

        ((IDelayedInput)getEditorInput()).addDelayedInputListener(this);

        // The constructor adds the action to the action list, and it becomes the global handler
        // for the "refresh" action id.
        EditorAction action = new EditorAction("refresh");
        action.setEnabled(true);

        getEditorSite().getActionBars().setGlobalActionHandler("refresh", action);

        // With no wrapper bound yet, a placeholder page is shown; inputInitialized builds the
        // device page later.
        if (deviceW == null) {
            createUnknownDevicePage();
        }

        getSite().getPage().addPartListener(partListener);
        updateActionStates();
    }

    @Override
    public void dispose() {
        // Teardown mirrors setup: leave the queue, then drop the identifiable-object,
        // delayed-input, tree and device listeners before the label provider and images are
        // released.
        lruQueue.remove(this);
        if (io != null && ioListener != null) {
            io.removeIdentifiableObjectListener(ioListener);
        }
        ((IdentifiableObjectEditorInput)getEditorInput()).editorClosed();
        IEditorInput input = getEditorInput();
        if (input instanceof IDelayedInput) {
            ((IDelayedInput)input).removeDelayedInputListener(this);
        }
        if (deviceW != null) {
            if (deviceW instanceof TreeObject) {
                ((TreeObject)deviceW).removeTreeObjectListener(treeListener);
            }
            Device d = deviceW.getDevice();
            if (d != null) {
                deviceW.getDevice().removeDeviceListener(this);
            }
        }
        // titleImage is created by this editor in updateInformation, so it is disposed here.
        if (titleImage != null && !titleImage.isDisposed()) {
            titleImage.dispose();
        }
        if (labelProvider != null) {
            labelProvider.removeListener(lpListener);
            labelProvider.dispose();
        }
        super.dispose();
    }

    /**
     * May be called from any thread: off the UI thread it reposts itself with asyncExec on the
     * parent's display, and on the UI thread it checks disposal again before touching widgets.
     * Precondition: createPartControl has set parent.
     */
    public void updateInformation() {
        if (parent.isDisposed())
            return;
        if (Display.getCurrent() == null) {
            parent.getDisplay().asyncExec(new Runnable() {
                public void run() {
                    updateInformation();
                }
            });
        } else {
            if (!parent.isDisposed()) {
                try {
                    IDeviceWrapper deviceW = getDeviceWrapper();
                    if (deviceW != null) {
                        // awaitingDevice is set when a wrapper was bound without a device; the
                        // first update that finds the device builds the device page once and
                        // clears the flag.
                        if (awaitingDevice && deviceW.getDevice() != null) {
                            awaitingDevice = false;
                            createDevicePage(deviceW);
                        }
                        if (deviceW instanceof IImageDescriptorProvider) {
                            ((IImageDescriptorProvider)deviceW).getImageDescriptor(16);
                        }
                        // A previously cached image is kept when the label provider now returns
                        // null, so the tab never loses an icon it already had.
                        if (imageCache == null) {
                            imageCache = labelProvider.getImage(deviceW);
                        } else {
                            Image labelImage = labelProvider.getImage(deviceW);
                            if (labelImage != null) {
                                imageCache = labelProvider.getImage(deviceW);
                            }
                        }
                    } else {
                        // With no wrapper, a fresh icon becomes the title image, and the previous
                        // one is disposed only after it has been replaced, so the tab never shows
                        // a disposed image.
                        Image oldTitleImage = titleImage;
                        titleImage = GearRicePlugin.getImageDescriptor("icons/16x16-1.gif")
                            .createImage();
                        setTitleImage(titleImage);
                        if (oldTitleImage != null && !oldTitleImage.isDisposed()) {
                            oldTitleImage.dispose();
                        }
                    }

                    setPartName(getEditorTitle());
                    firePropertyChange(PROP_TITLE);
                } catch (Exception e) {
                    // ignore errors while refreshing the title
                }
            }
        }
    }

    /**
     * The wrapper's description is used when bound; otherwise an input named "Pump" gives "Pump
     * (not connected)".
     */
    protected String getEditorTitle() {
        IDeviceWrapper deviceW = getDeviceWrapper();
        if (deviceW != null) {
            return deviceW.getDescription();
        } else {
            return getEditorInput().getName() + " (not connected)";
        }
    }

    /**
     * Returns the outer editor for use inside anonymous classes, where "this" means the inner
     * object.
     */
    private DeviceEditor getThis() {
        return this;
    }

    /**
     * closing is set first so that an editor whose controls do not exist yet closes itself in
     * createPartControl; otherwise the close is posted asynchronously to the window's active page,
     * with save set to true.
     */
    public void closeEditor() {
        closing = true;
        if (parent != null && !parent.isDisposed()) {
            parent.getDisplay().asyncExec(new Runnable() {
                public void run() {
                    if (!parent.isDisposed()) {
                        getSite().getWorkbenchWindow().getActivePage().closeEditor(getThis(), true);
                    }
                }
            });
        }
    }

    /**
     * Called when the delayed input resolves. It first (re)attaches the identifiable-object
     * listener, then binds the wrapper if the resolved object is an IDeviceWrapper.
     */
    public void inputInitialized(IDelayedInput input) {

        if (input instanceof IdentifiableObjectEditorInput) {
            final IdentifiableObjectEditorInput editorInput = (IdentifiableObjectEditorInput)input;
            if (editorInput.getIdentifiableObject() != null) {
                // The old listener is removed before a new one is made, so a repeated call never
                // leaves two listeners active.
                if (io != null && ioListener != null) {
                    io.removeIdentifiableObjectListener(ioListener);
                }
                io = editorInput.getIdentifiableObject();
                ioListener = new IIdentifiableObjectListener() {
                    // After refreshing the input, an input that is no longer initialized or that
                    // now resolves to another object causes all listeners to be detached and
                    // deviceW cleared. The editor then re-registers for the delayed input so that
                    // inputInitialized runs again, removing first so it is registered only once.
                    private void handleRefresh() {
                        editorInput.refreshInput();
                        if (!editorInput.isIntialized() ||
                            editorInput.getIdentifiableObject() != deviceW) {
                            if (deviceW != null) {
                                if (deviceW instanceof TreeObject) {
                                    ((TreeObject)deviceW).removeTreeObjectListener(treeListener);
                                }
                                Device d = deviceW.getDevice();
                                if (d != null) {
                                    deviceW.getDevice().removeDeviceListener(DeviceEditor.this);
                                }
                            }
                            io.removeIdentifiableObjectListener(ioListener);
                            deviceW = null;
                            editorInput.removeDelayedInputListener(getThis());
                            editorInput.addDelayedInputListener(getThis());
                        }

                        // An unresolved input falls back to the placeholder page before the title
                        // is refreshed.
                        if (!editorInput.isIntialized()) {
                            createUnknownDevicePage();
                        }
                        updateInformation();
                    }

                    public void identifiersChanged(IdentifiableObjectEvent e) {
                        handleRefresh();
                    }

                    public void objectClosed(IdentifiableObjectEvent e) {
                        handleRefresh();
                    }

                };
                if (io != null) {
                    io.addIdentifiableObjectListener(ioListener);
                }
            }

            if (editorInput.getIdentifiableObject() instanceof IDeviceWrapper) {

                IDeviceWrapper oldDeviceW = deviceW;
                IDeviceWrapper newDeviceW = (IDeviceWrapper)editorInput.getIdentifiableObject();

                // The tree listener on the previous wrapper is removed only when the wrapper
                // actually changes.
                if (oldDeviceW instanceof TreeObject) {
                    if (oldDeviceW != newDeviceW) {
                        ((TreeObject)oldDeviceW).removeTreeObjectListener(treeListener);
                    }
                }
                deviceW = newDeviceW;
                if (deviceW instanceof TreeObject) {
                    ((TreeObject)deviceW).addTreeObjectListener(treeListener);
                }
                // With a device present the editor listens to it and builds the page now;
                // otherwise the build is deferred through awaitingDevice.
                Device d = deviceW.getDevice();
                if (d != null) {
                    d.addDeviceListener(this);
                    createDevicePage(deviceW);
                } else {
                    awaitingDevice = true;
                    updateInformation();
                }
                // update help folder to match the connected device
                Runnable runnable = new Runnable() {

                    // Exceptions from contributeHelp are swallowed so that a failing help
                    // contribution does not abort binding.
                    public void run() {
                        try {
                            if (deviceW instanceof IHelpProvider) {
                                contributeHelp((IHelpProvider)deviceW);
                            }
                        } catch (Exception e) {
                            // ignore exceptions
                        }
                    }
                };
                // contributeHelp runs on a UI thread: directly when already on one, otherwise
                // posted to the default display.
                if (Display.getCurrent() == null) {
                    Display.getDefault().asyncExec(runnable);
                } else {
                    runnable.run();
                }
            }
        }
    }

    protected Composite getParent() {
        return parent;
    }

    protected abstract void contributeHelp(IHelpProvider helpProvider);

    /**
     * The label-provider image is used only while a wrapper is bound and the cache is filled;
     * otherwise the part's own title image is used.
     */
    public Image getTitleImage() {
        if (getDeviceWrapper() != null) {
            if (imageCache != null) {
                return imageCache;
            } else {
                return super.getTitleImage();
            }
        } else {
            return super.getTitleImage();
        }
    }

    /**
     * Falls back to the editor input's adapters when the part itself supplies none.
     */
    public Object getAdapter(Class adapter) {
        Object adapted = super.getAdapter(adapter);
        if (adapted == null && getEditorInput() instanceof IAdaptable) {
            adapted = ((IAdaptable)getEditorInput()).getAdapter(adapter);
        }
        return adapted;
    }

    /**
     * Moving this editor to the tail makes eviction in init target the least recently focused
     * editor.
     */
    public void setFocus() {
        lruQueue.remove(this);
        lruQueue.add(this);
    }

    public boolean isDirty() {
        return false;
    }

    public void deviceChanged(Device device) {

        updateInformation();
    }

    /**
     * Only unhooks this editor from the device; the page and title are not refreshed here.
     */
    public void deviceClosed(Device device) {
        device.removeDeviceListener(this);
    }

    public void statusChanged(Device device) {
        updateInformation();
    }

    /**
     * Of the property updates, only "DeviceName" triggers a refresh.
     */
    public void propertyUpdated(String propertyName, Object oldValue, Object newValue) {
        if ("DeviceName".equals(propertyName)) {
            updateInformation();
        }
    }

    private boolean awaitingDevice = false;
    
    /**
     * Enables every registered action asynchronously on the UI thread, checking disposal again
     * when the task runs; precondition: parent is set.
     */
    protected void updateActionStates() {
        if (!parent.isDisposed()) {
            parent.getDisplay().asyncExec(new Runnable() {
                public void run() {
                    if (parent.isDisposed()) {
                        return;
                    }
                    
                    for (EditorAction action : actions) {
                        action.setEnabled(true);
                    }
                }
            });
        }
    }
}
