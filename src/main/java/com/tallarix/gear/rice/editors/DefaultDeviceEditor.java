/*
 * Shows a device's Swing page inside an Eclipse editor frame. It builds either an OGLML-driven
 * page or a plain DevicePage for the device in the editor input, installs it in the frame, and
 * wires listeners so status messages, unload events and notifications reach the workbench status
 * bar, title and dirty flag. Pages are built and torn down on the Swing event thread, which is
 * asserted, while the upload wizard and dirty-flag events run on the SWT thread. The field dp
 * holds the current page; most query methods delegate to it and fall back to defaults when it is
 * null. The last selection is carried across page rebuilds and is persisted through an element
 * registered on the input.
 */
package com.tallarix.gear.rice.editors;

import com.tallarix.common.lnf.rice.util.SWTSwingFriendlyFrame;
import com.tallarix.common.lnf.rice.util.SafeSwingInvokeAndWait;
import com.tallarix.common.oglml.IExitManager;
import com.tallarix.common.oglml.ILayoutDescriptor;
import com.tallarix.common.oglml.IXMLLayoutDescriptor;
import com.tallarix.common.oglml.selection.ISelectionInfo;
import com.tallarix.common.oglml.smartgpi.GPIService;
import com.tallarix.common.oglml.smartgpi.ILocalGPIServiceProvider;
import com.tallarix.common.oglml.utils.IEditableStateProvider;
import com.tallarix.common.oglml.utils.IUnloadable;
import com.tallarix.common.oglml.utils.UnloadableException;
import com.tallarix.gear.dashlight.DevicePage;
import com.tallarix.gear.dashlight.StructuredDevicePage;
import com.tallarix.gear.datasafe.ISaveableDevice;
import com.tallarix.gear.device.Device;
import com.tallarix.gear.rice.tree.IDeviceWrapper;
import com.tallarix.gear.rice.tree.OGLMLSubTreeObject;
import com.tallarix.gear.rice.wizards.batchupload.UploadWizard;
import com.tallarix.gear.style.OGLMLDevicePage;
import com.tallarix.gear.ui.impl.DeviceUIResourceService;
import com.tallarix.rice.dashboardsuite.Activator;
import com.tallarix.rice.dashboardsuite.actions.SaveFolderConfigAction;
import com.tallarix.rice.dashboardsuite.advanced.tree.IAdvancedTreeProvider;
import com.tallarix.rice.dashboardsuite.editor.IdentifiableObjectEditorInput;
import com.tallarix.rice.dashboardsuite.tree.TreeObject;
import com.tallarix.rice.dashboardsuite.util.ActivePartStack;
import com.tallarix.rice.dashboardsuite.util.ICanDuplicateState;
import com.tallarix.rice.dashboardsuite.util.IConditionallyPersistableElement;
import com.tallarix.rice.dashboardsuite.util.TreeObjectSaveable;

import java.awt.BorderLayout;
import java.awt.event.ActionEvent;
import java.awt.event.ActionListener;
import java.awt.event.ContainerEvent;
import java.awt.event.ContainerListener;
import java.awt.event.MouseAdapter;
import java.awt.event.MouseEvent;
import java.beans.PropertyChangeEvent;
import java.beans.PropertyChangeListener;
import java.util.LinkedList;
import java.util.Map;

import javax.swing.JLabel;
import javax.swing.SwingUtilities;

import org.eclipse.core.runtime.Assert;
import org.eclipse.core.runtime.IProgressMonitor;
import org.eclipse.jface.action.IStatusLineManager;
import org.eclipse.jface.viewers.StructuredSelection;
import org.eclipse.jface.wizard.WizardDialog;
import org.eclipse.swt.widgets.Display;
import org.eclipse.ui.IEditorInput;
import org.eclipse.ui.IEditorSite;
import org.eclipse.ui.IMemento;
import org.eclipse.ui.IWorkbenchPart;
import org.eclipse.ui.PartInitException;

public class DefaultDeviceEditor extends SwingDeviceEditor implements ILocalGPIServiceProvider, IUnloadable, IEditableStateProvider {
	public static final String ID = "com.tallarix.gear.rice.editors.DefaultDeviceEditor";

	/**
	 * One listener registered for both the "StatusBarMessage" and "unloaded" properties of the
	 * current page; it is nulled when the page is torn down.
	 */
	private PropertyChangeListener propertyChangeListener;
	/**
	 * Closes the editor when a component is removed from the frame's content pane; it must be
	 * detached before this class clears the pane itself.
	 */
	private ContainerListener containerListener;
	/**
	 * The current device page, or null before the first build, after disposal, or after a build
	 * bailed out early.
	 */
	private StructuredDevicePage dp;
	/**
	 * Last dirty value announced through PROP_DIRTY, so updateInformation fires the event only
	 * when the device's dirty state flips.
	 */
	private boolean isDirtyCache = false; // initially should be false
	
	@Override
	protected void createUnknownDevicePageInEDT() 
	{
		Assert.isTrue(SwingUtilities.isEventDispatchThread());
    	
    	// The container listener is removed before removeAll below; otherwise clearing the pane
    	// would trigger componentRemoved and close the editor. The old page's last selection is
    	// kept in info so a later page can restore it.
    	if (dp != null) {
    		getFrame().getContentPane().removeContainerListener(containerListener);
    		
    		dp.removeNotify();
    		info = dp.getLastSavedSelection();
    		dp.removePropertyChangeListener("StatusBarMessage", propertyChangeListener);
    		dp.removePropertyChangeListener("unloaded", propertyChangeListener);
    		
    		propertyChangeListener = null;
    		containerListener = null;
    	}

    	// Once the frame is disposed, only the cleanup above is done and no placeholder is shown.
    	if (getFrame().isDisposed())
    		return;
    	
        // Device was not found in the Models, so cannot be added to the Device Layout
        getFrame().getContentPane().removeAll();
        
        getFrame().getContentPane().setLayout(new BorderLayout());
        final JLabel label = new JLabel("<html><center><font size=\"+2\">Attempting to locate device:</font><br>" + getEditorInput().getName() + "<br/>" + getIdentifier() + "</center></html>", JLabel.CENTER);
        // Clicking the label gives it keyboard focus.
        label.setFocusable(true);
        label.addMouseListener(new MouseAdapter() {
        	public void mousePressed(MouseEvent e) {
        		label.requestFocus();
        	}
		});
        label.setVerticalAlignment(JLabel.TOP);
        label.setForeground(getFrame().getContentPane().getForeground());
        getFrame().getContentPane().add(label);
	}

	protected void launchMultiUpload(final IDeviceWrapper deviceW) {
		// Display.getCurrent is null off the SWT UI thread, so the call is reposted asynchronously
		// to the default display and the rerun passes this check.
		if (Display.getCurrent() == null) {
			Display.getDefault().asyncExec(new Runnable() {
				public void run() {
					launchMultiUpload(deviceW);
				}
			});
			return;
		}

		// search for the product tree.
		TreeObject productTreeRoot = Activator.getDefault().getProductTreeManager().getProductTreeRoot();
		Object[] expandedObjects = null;

		// here we're going down through the active part stack and trying to
		// find
		// ANY advanced tree provider with a non-null tree.
		ActivePartStack stack = Activator.getDefault().getPartStack(getSite().getWorkbenchWindow());

		// Parts are checked in stack order and the first usable one wins. The product tree view
		// contributes only its "expandedElements" array and keeps the manager's root. An advanced
		// tree provider with a non-null root contributes both its root and its expanded elements.
		// A part whose state has no such array is skipped and the search goes on.
		for (IWorkbenchPart part : stack.toArray()) {
			if (part != null) {
				if ("com.tallarix.rice.dashboardsuite.views.RossProductTreeView".equals(part.getSite().getId())
				        && part instanceof ICanDuplicateState) {
					Object userState = ((ICanDuplicateState) part).getStateData();
					if (userState instanceof Map) {
						Object expandedElements = ((Map) userState).get("expandedElements");

						if (expandedElements instanceof Object[]) {
							expandedObjects = (Object[]) expandedElements;
							break;
						}
					}
				} else if (part instanceof IAdvancedTreeProvider) {
					IAdvancedTreeProvider atp = (IAdvancedTreeProvider) part;

					if (atp.getAdvancedTreeRoot() != null) {
						productTreeRoot = atp.getAdvancedTreeRoot();
						expandedObjects = atp.getExpandedElements();
						break;
					}
				}
			}
		}

		// With no usable part, the wizard gets the manager's root and an empty expanded array.
		UploadWizard uploadWizard = new UploadWizard(getSite().getWorkbenchWindow(), deviceW.getDevice(), productTreeRoot,
		       expandedObjects != null ? expandedObjects : new Object[0]);
		WizardDialog dialog = new WizardDialog(getSite().getShell(), uploadWizard);	         
		dialog.setMinimumPageSize(600,275);
		
		// Any exception from the dialog is only reported.
		try {
			dialog.open();
		} catch (Exception e) { 
			e.printStackTrace();
		}
	}
	
	@Override
	protected void createDevicePageInEDT(final IDeviceWrapper deviceW) 
	{
		Assert.isTrue(SwingUtilities.isEventDispatchThread());

		// Returns before any teardown, so an existing page stays in place when the frame is
		// disposed or no wrapper is given.
		if (getFrame().isDisposed() || deviceW == null)
			return;

		// Detached before removeAll so that removing the old page does not close the editor.
		if (containerListener != null) {
			getFrame().getContentPane().removeContainerListener(containerListener);
		}

		if ((propertyChangeListener != null) && (dp != null)) {
			dp.removePropertyChangeListener("StatusBarMessage", propertyChangeListener);
			dp.removePropertyChangeListener("unloaded", propertyChangeListener);
		}

		getFrame().getContentPane().removeAll();

		//
		// dispose of a prior device page
		//
		if (dp != null) {
			dp.removeNotify();
			info = dp.getLastSavedSelection();
			dp = null;
		}

		//
		// create a container listener to automatically close the editor when
		// the
		// container is removed.
		//
		containerListener = new ContainerListener() {
			public void componentAdded(ContainerEvent e) {
				// nothing to do on add
			}

			// Attached only after the pane has been cleared, so this fires for removals made
			// later. A closed device means the editor is already closing, so it is not closed
			// twice.
			public void componentRemoved(ContainerEvent e) {
				if (deviceW.getDevice().isClosed())
					return; // do nothing, the editor is already closing...

				closeEditor();
			}
		};

		getFrame().getContentPane().addContainerListener(containerListener);

		//
		// Attempt to create a device page using the OGLML
		//
		Device dev = deviceW.getDevice();

		// if there is no device we have nothing to show...
		if (dev == null)
			return;

		final IEditorInput ei = getEditorInput();
		// The input's editor hint, when present, replaces "default" as the layout type.
		String editorType = "default";
		
		if (ei instanceof IdentifiableObjectEditorInput) {
			if (((IdentifiableObjectEditorInput)ei).getEditorHint() != null)
				editorType = ((IdentifiableObjectEditorInput)ei).getEditorHint();
		}

		String oglmlURL = null;
		if (deviceW instanceof OGLMLSubTreeObject) {
			// A first-birthday device uses the "wizard" URL whatever the hint.
			if (dev.isFirstBirthday()) {
				oglmlURL = ((OGLMLSubTreeObject) deviceW).getOGLMLUrl("wizard");
			} else {
				oglmlURL = ((OGLMLSubTreeObject) deviceW).getOGLMLUrl(editorType);
			}
		}

		ILayoutDescriptor lDesc = DeviceUIResourceService.getSingleton().getUIResources(dev).getLayoutDescriptor(
		        oglmlURL, editorType, true);

		// An XML descriptor gives an OGLMLDevicePage and anything else gives a plain DevicePage.
		// Without a URL from the wrapper, the OGLML page is built from the type name. For example,
		// a wrapper that is not an OGLMLSubTreeObject, hint "summary" and a first-birthday device
		// give an OGLMLDevicePage of type "wizard".
		if (lDesc instanceof IXMLLayoutDescriptor) {
			if (oglmlURL == null) {
				if (dev.isFirstBirthday()) {
					editorType = "wizard";
				}
				dp = new OGLMLDevicePage(null, null,
				                                               deviceW.getDevice(), editorType, false, true, info);
			} else {
				dp = new OGLMLDevicePage(null, null,
				                                               deviceW.getDevice(), (IXMLLayoutDescriptor) lDesc, oglmlURL, false, true, info);
			}
		} else {
			dp = new DevicePage(null, null, deviceW.getDevice(),
			                                false, true, info);
		}

		// Leaving the page closes the editor and always reports the exit as done.
		dp.setExitManager(new IExitManager() {
			public boolean exit() {
				closeEditor();
				return true;
			}
		});

		// Unless the system property openGear.oldUpload is exactly "true", the page's upload
		// action is replaced with launchMultiUpload; an unset property also takes this path.
		if (!"true".equals(System.getProperty("openGear.oldUpload", null))) {
			dp.setUploadActionOverride(new ActionListener() {
				
				public void actionPerformed(ActionEvent e) {
					launchMultiUpload(deviceW);
				}
			});
		}
		
		getFrame().getContentPane().setLayout(new BorderLayout());
		getFrame().getContentPane().add(dp, BorderLayout.CENTER);
		dp.setDoubleBuffered(true);

		//
		// Add listeners to the page so notification messages can be displayed
		// in the
		// tree and also in the status bar
		//
		dp.addNotificationMessageListener(new ActionListener() {
			public void actionPerformed(ActionEvent e) {
				updateInformation();
			}
		});

		//
		// add some listeners to the pages so that when they report useful
		// information,
		// we can share it through the status bar.
		//

		propertyChangeListener = new PropertyChangeListener() 
		{
			public void propertyChange(final PropertyChangeEvent evt) 
			{
				// Events may arrive on the Swing thread, so the work is posted to the frame's SWT
				// display. When there is no display, because the frame is disposed or has no
				// composite, the event is dropped.
				Display display = getDisplay();
				if (display == null)
					return;

				display.asyncExec(new Runnable() 
				{
					public void run() 
					{
						switch (evt.getPropertyName()) 
						{
							case "StatusBarMessage":
								// getThis is used because inside the anonymous Runnable, this
								// refers to the Runnable and not to the editor.
								IStatusLineManager statusLineManager = getThis().getEditorSite().getActionBars().getStatusLineManager();
								statusLineManager.setMessage(evt.getNewValue().toString());
								statusLineManager.update(false);
								break;
							case "unloaded":
								// An unload changes the title, which gains or loses the "^"
								// prefix.
								updateTitle();
								break;
						}
					}
				});
			}
		};

		// Both properties share one listener, which tells them apart by property name.
		dp.addPropertyChangeListener("StatusBarMessage", propertyChangeListener);
		dp.addPropertyChangeListener("unloaded", propertyChangeListener);
	}

	protected void updateTitle() 
	{
		setPartName(getEditorTitle());
		firePropertyChange(IWorkbenchPart.PROP_TITLE);
	}

	protected ILayoutDescriptor getOGLML() 
	{
		// Repeats the URL choice of createDevicePageInEDT but looks the descriptor up by URL
		// alone; returns null when there is no wrapper.
		IDeviceWrapper deviceW = getDeviceWrapper();
		if (deviceW == null)
			return null;

		Device dev = deviceW.getDevice();
		final IEditorInput ei = getEditorInput();
		
		String  oglmlURL = null;
		
		
		String editorType = "default";
		if (ei instanceof IdentifiableObjectEditorInput) {
			if (((IdentifiableObjectEditorInput)ei).getEditorHint() != null)
				editorType = ((IdentifiableObjectEditorInput)ei).getEditorHint();
		}
		
		if (deviceW instanceof OGLMLSubTreeObject) {
			if (dev.isFirstBirthday()) {
				editorType = "wizard";
				oglmlURL = ((OGLMLSubTreeObject)deviceW).getOGLMLUrl(editorType);
			} else {
				oglmlURL = ((OGLMLSubTreeObject)deviceW).getOGLMLUrl(editorType);
			}
		}
		
		return DeviceUIResourceService.getSingleton().getUIResources(dev).getLayoutDescriptor(oglmlURL);
	}

	private DefaultDeviceEditor getThis() 
	{
		return this;
	}

	protected void disposeAWTInEDT() 
	{	
		Assert.isTrue(SwingUtilities.isEventDispatchThread());
		
		// The upload override and listeners are detached before the parent disposes the frame. dp
		// is cleared even when it was already null.
		if (dp != null)
		{
			// detach the upload action from the device page
			dp.setUploadActionOverride(null);
			
			dp.removeNotify();
			
			dp.removePropertyChangeListener("StatusBarMessage", 
				propertyChangeListener);
			dp.removePropertyChangeListener("unloaded", propertyChangeListener);
			
			getFrame().getContentPane().removeContainerListener(containerListener);

			propertyChangeListener = null;
			containerListener = null;
		}
		
		dp = null;
		
		super.disposeAWTInEDT();
	}

	protected void checkAndSwapOGLML() 
	{
		// Reruns itself on the Swing thread when called from any other thread.
		if (!SwingUtilities.isEventDispatchThread()) 
		{
			SwingUtilities.invokeLater(new Runnable() 
			{
				public void run() 
				{
					checkAndSwapOGLML();
				}	
			});
			
			return;
		}

		if (dp == null)
			return;

		ILayoutDescriptor lDesc = getOGLML();
		
		// The page is rebuilt only when the kind of descriptor no longer matches the page class:
		// an XML descriptor with a non-OGLML page, or a non-XML one with an OGLML page. A URL
		// change between two XML layouts does not rebuild here. The rebuild is posted with
		// invokeLater, so it runs after the current event.
		if (	(lDesc instanceof IXMLLayoutDescriptor &&      !(dp instanceof OGLMLDevicePage))
			|| (!(lDesc instanceof IXMLLayoutDescriptor) &&     (dp instanceof OGLMLDevicePage)))
		{
			SwingUtilities.invokeLater(new Runnable() 
			{
				public void run() 
				{
					createDevicePageInEDT(getDeviceWrapper());
				}	
			});
		}
	}
	
	public void deviceChanged(Device device) 
	{
		// The page may be swapped before the parent handles the change.
		checkAndSwapOGLML();
		super.deviceChanged(device);
	}

	public void propertyUpdated(String propertyName, Object oldValue,     Object newValue) 
	{
		// A URL change may need a different page class; a dirty-state change refreshes the dirty
		// flag.
		if ("OglmlUrl".equals(propertyName)) 
		{
			checkAndSwapOGLML();
		} 
		else if ("dirtyState".equals(propertyName)) 
		{
			updateInformation();
		}
		
		super.propertyUpdated(propertyName, oldValue, newValue);
	}
	
	@Override
	public void dispose() 
	{
		super.dispose();
	}
	
	/**
	 * Selection carried between pages and across saves. It is restored in init, taken from a page
	 * when it is torn down, and refreshed in saveState.
	 */
	protected ISelectionInfo info = null;
	
	public void init(IEditorSite site, IEditorInput input) throws PartInitException 
	{
		if (input instanceof IdentifiableObjectEditorInput) {
			// An input already used by another editor, with a use count above zero, is replaced by
			// a duplicate so each editor has its own. The count is then raised on the input
			// actually used; for example, a second open with count 1 gets a duplicate whose count
			// is incremented.
			if (((IdentifiableObjectEditorInput)input).getUseCount() > 0) {
				input = ((IdentifiableObjectEditorInput)input).createDuplicate();
				((IdentifiableObjectEditorInput)input).incrementUseCount();
			} else {
				((IdentifiableObjectEditorInput)input).incrementUseCount();
			}
		}
		
		super.init(site, input);
		
		if (input instanceof IdentifiableObjectEditorInput) 
		{
			IdentifiableObjectEditorInput realInput = (IdentifiableObjectEditorInput) input;
			
			// The stored element is either a memento, restored through the factory, or an element
			// registered earlier by another editor instance. Because the inner class reads its own
			// outer editor's field, getLastInfo returns that editor's selection.
			Object obj = realInput.getPersistableElement(ID);	
			
			if (obj instanceof IMemento)
				info = SelectionElementFactory.restoreInfo((IMemento) obj);
			else if (obj instanceof SelectionInfoPersistableElement)
				info = ((SelectionInfoPersistableElement) obj).getLastInfo();

			// A fresh element bound to this editor replaces the old one, so later saves read this
			// editor's page.
			realInput.registerPersistable(
				ID, new SelectionInfoPersistableElement());
		}
	}

	/**
	 * Inner class that reads and writes the enclosing editor's dp and info fields.
	 */
	public class SelectionInfoPersistableElement implements IConditionallyPersistableElement
	{
		public ISelectionInfo getLastInfo()
		{
			return info;
		}
		
		public void saveState(final IMemento memento) 
		{
			// A local copy is used so the null check and the use see the same page even if the
			// field is cleared meanwhile.
			StructuredDevicePage dp2 = dp;
			
			// A closed page gives its last saved selection without touching Swing. Otherwise the
			// selection is read from the page on the Swing thread. If there is no page, info keeps
			// its previous value, and that value is what gets written.
			if (dp2 != null && dp2.isClosed()) {
				info = dp2.getLastSavedSelection();
			} else {					
				SafeSwingInvokeAndWait.dispatch(new Runnable() {
					public void run() {
						StructuredDevicePage dp2 = dp;
						
						if (dp2 != null) {
							info = dp2.persistSelectionInfo(new LinkedList<String>());
						}
					}				
				});
			}
			
			if (info != null) {
				SelectionElementFactory.dumpToMemento(info, memento);
			}
		}
		
		public String getFactoryId() 
		{
			return SelectionElementFactory.ID;
		}

		public boolean isPersistable() 
		{
			// Persistable only while a page exists.
			if (dp != null)
				return true;
			else
				return false;
		}		
	}
	
	public void doSave(IProgressMonitor monitor) 
	{
		IDeviceWrapper dw = getDeviceWrapper();
		
		// A dirty saveable device is saved directly and the dirty flag refreshed, skipping the
		// parent's save; in every other case the parent saves.
		if (dw != null) {
			Device dev = dw.getDevice();
			
			if (dev instanceof com.tallarix.gear.datasafe.ISaveableDevice){
				if (((com.tallarix.gear.datasafe.ISaveableDevice) dev).isDirty())
				{
					((com.tallarix.gear.datasafe.ISaveableDevice) dev).save();
					updateInformation();
					return;
				}
			}
		}
		
		super.doSave(monitor);
	}

	public void doSaveAs()
	{		
		SaveFolderConfigAction action = new SaveFolderConfigAction();
		action.setActivePart(null, this);
		
		// The folder-config action runs on the wrapper, or on its parent for an OGLML subtree
		// object; with no wrapper, nothing happens.
		Object wrapper = getDeviceWrapper();
		if (wrapper != null){
			if (wrapper instanceof OGLMLSubTreeObject){
				wrapper = ((OGLMLSubTreeObject)wrapper).getParent();
			}
			
			action.selectionChanged(null, new StructuredSelection(wrapper));
			
			action.run(null);
		}
	}
	
	public boolean isSaveAsAllowed()
	{
		return true;	
	}
	
	public boolean isDirty()
	{				
		// During a save-all the editor reports clean. Otherwise a dirty saveable device makes it
		// dirty, and the parent decides the rest.
		if (TreeObjectSaveable.isSaveAllBeingCalled())
			return false;
		
		IDeviceWrapper dw = getDeviceWrapper();
		
		if (dw != null) 
		{
			Device dev = dw.getDevice();
			
			if (dev instanceof com.tallarix.gear.datasafe.ISaveableDevice){
				if (((com.tallarix.gear.datasafe.ISaveableDevice) dev).isDirty()){
					return true;
				}
			}
		}

		return super.isDirty();
	}

    /**
     * Always returns false.
     */
    public boolean isSaveOnCloseNeeded()
    {
    	return false;
    }

	/**
	 * Updates the editor information; on the UI thread also fires a dirty
	 * change when the device's dirty state has changed.
	 */
	public void updateInformation() 
	{
		// Off the SWT UI thread only the parent's update runs and no dirty event is fired.
		if (Display.getCurrent() == null) {
			super.updateInformation();
			return;
		}
		
		super.updateInformation();
		
		IDeviceWrapper dw = getDeviceWrapper();
		
		if (dw != null) 
		{			
			Device dev = dw.getDevice();
			
			if (dev instanceof com.tallarix.gear.datasafe.ISaveableDevice)
			{
				// For example, with the cache false and the device now dirty, the cache becomes
				// true and PROP_DIRTY fires once. Further calls fire nothing until the device
				// turns clean.
				if (isDirtyCache != ((com.tallarix.gear.datasafe.ISaveableDevice) dev).isDirty())
				{
					isDirtyCache = ((com.tallarix.gear.datasafe.ISaveableDevice) dev).isDirty();
					
					firePropertyChange(PROP_DIRTY);
				}
			}				
		}
	}
	
	@Override
	protected String getEditorTitle() 
	{	
		// An unloaded page is marked with a "^" prefix before the input name.
		if (isUnloaded())
			return "^" + getEditorInput().getName();
		else
			return getEditorInput().getName();
	}

	public com.tallarix.common.oglml.smartgpi.GPIService getLocalGPIService() {
		// Returns the page's local GPI service, or null when there is no page.
		StructuredDevicePage dp2 = dp;
		
		if (dp2 != null) {
			return dp2.getLocalGPIService();
		}
		
		return null;
	}
	
	protected Display getDisplay() {
		SWTSwingFriendlyFrame f = getFrame();
		
		if (f != null) {		
			// Returns null when there is no frame or composite, or the frame is disposed.
			if (f.getComposite() != null && !f.isDisposed()) 
				return f.getComposite().getDisplay();
		}
		
		return null;
	}

	public boolean isUnloadable() {
		// Unloadable only when a page exists, the editor is not dirty, and the page itself allows
		// unloading.
		if (dp != null) {
			if (!isDirty() && dp.isUnloadable())
				return true;
			else
				return false;
		}
		
		return false;
	}

	public void unload() throws UnloadableException {
		// Without a page, unload and reload do nothing.
		if (dp != null) {
			dp.unload();
		}
		
		return;
	}
	
	public void reload() throws UnloadableException {
		if (dp != null) {
			dp.reload();
		}
		
		return;
	}

	public boolean isUnloaded() {
		// With no page, the editor reports itself as loaded.
		if (dp != null) {
			return dp.isUnloaded();
		}
		
		return false;
	}
	
	/**
	 * Returns true if the custom page is set to read only or there is no page.
	 */
	public boolean isEditLocked() {
		if (dp != null) {
			if (!dp.isEditLocked())
				return false;
			else
				return true;
		}
		
		return true;
	}

	public boolean isEmbedded() {
		// Always false; setEmbedded does not change it.
		return false;
	}
	
	/**
	 * No implementation.
	 */
	public void setEmbedded(boolean hasSeperator) {
		
	}
	
}
