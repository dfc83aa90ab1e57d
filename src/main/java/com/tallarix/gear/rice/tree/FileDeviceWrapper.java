package com.tallarix.gear.rice.tree;

import com.tallarix.common.connection.util.IDirtyStateObject;
import com.tallarix.gear.dashlight.contexts.DeviceReferenceTracker;
import com.tallarix.gear.datasafe.ISaveableDevice;
import com.tallarix.gear.device.Device;
import com.tallarix.rice.dashboardsuite.actions.SaveFolderConfigAction;
import com.tallarix.rice.dashboardsuite.util.SimpleSaveablePart;
import com.tallarix.rice.dashboardsuite.util.TreeObjectSaveable;

import org.eclipse.core.runtime.CoreException;
import org.eclipse.core.runtime.IProgressMonitor;
import org.eclipse.jface.dialogs.MessageDialog;
import org.eclipse.jface.util.PropertyChangeEvent;
import org.eclipse.jface.viewers.StructuredSelection;
import org.eclipse.swt.SWT;
import org.eclipse.swt.widgets.Display;

/**
 * This class wraps a Device to provide a default implementation of the file device wrapper within the tree.
 */
public class FileDeviceWrapper extends DefaultDeviceWrapper implements IDirtyStateObject {

	/**
	 * Lives as long as the wrapper. close(), softClose() and refresh() use it without a null
	 * check, so both constructors must run init().
	 */
	private TreeObjectSaveable mySaveable = null;
	private SimpleSaveablePart simple = null;
	
	@SuppressWarnings("unused")
	private boolean forceStatus = true;
	
	/**
	 * Null when built from a bare Device. closeDevice() then closes the device itself instead of
	 * releasing a shared reference.
	 */
	private DeviceReferenceTracker tracker;
	/**
	 * Set only on the tracker path, so tracker.close(this) runs at most once per wrapper.
	 */
	private boolean closed = false;

	/**
	 * Constructor
	 * @param parent the frame which acts as the parent payload within the tree
	 * @param dev this device instance encapsulated with the treeview wrapper functionality and 
	 * underlying gui providing the visual representation and methods specific to the tree view 
	 */
	public FileDeviceWrapper(FrameWrapper parent, Device dev) {
		super(parent, dev);
		init();
	}
	
	public FileDeviceWrapper(FrameWrapper parent, DeviceReferenceTracker tracker) {
		super(parent, tracker.getDevice());
		this.tracker = tracker;
		// Registers this wrapper as a holder of the shared device. closeDevice() releases that
		// hold with tracker.close(this).
		if(tracker != null)
			tracker.addReference(this);
		init();
	}
	
	protected void init(){
	    // Saves only an ISaveableDevice that is dirty. For any other device type a save does
	    // nothing.
	    mySaveable = new TreeObjectSaveable(this){
	        public void doSave(IProgressMonitor monitor) throws CoreException {
	            Device dev = FileDeviceWrapper.this.getDevice();
	            if (dev instanceof ISaveableDevice ){
	            	if( ((ISaveableDevice)dev).isDirty() ){
	            		((ISaveableDevice)dev).save();
	            	}
	            }
	        }
	    };
	    
	    simple = new SimpleSaveablePart(mySaveable){
	        @Override
	        public void doSaveAs() {
	        	// Save As runs the folder-config action with this wrapper as the only selected
	        	// item.
	        	SaveFolderConfigAction action = new SaveFolderConfigAction();
	            action.selectionChanged(null, new StructuredSelection(FileDeviceWrapper.this) ); 
	            action.run(null);
	        }

	        @Override
			public boolean isSaveAsAllowed(){
	            return true;
	        }	        
	    };
	}
	
	/**
	 * Returns DIRTY when the device is saveable and dirty, and it is either a saveable root or no
	 * save-all is running; otherwise returns CLEAN. So during a save-all only root devices report
	 * dirty.
	 */
	public int getDirtyState() {
		Device device = getDevice();
		if(device instanceof ISaveableDevice 
				&& (((ISaveableDevice)device).isSaveableRoot() || !TreeObjectSaveable.isSaveAllBeingCalled()) 
				&& ((ISaveableDevice)device).isDirty())
			return DIRTY;
		return CLEAN;
	}


	protected void handleDevicePropertyUpdated(String property, Object oldValue, Object newValue){
        // The device's "dirtyState" is re-fired from this wrapper as "dirty", and the base class
        // still gets the update afterwards.
        if( "dirtyState".equals(property) ){
			firePropertyChange(new PropertyChangeEvent(this, "dirty", oldValue, newValue));
			fireChange(this);
		}
        super.handleDevicePropertyUpdated(property, oldValue, newValue);
	}

	/**
	 * super.close() runs only when the saveable agrees to close. A false result or an exception
	 * leaves the wrapper open; an exception also shows an error dialog.
	 */
	public void close() {
		try{
		    if(mySaveable.close(false, false))
		    	super.close();		 
		}catch(CoreException e){
			MessageDialog.openError(Display.getCurrent().getActiveShell(), "Unable to Save", "Exception while saving " + mySaveable.getName() + ":\n" + e.getClass().getName() + "\n" + e.getMessage());			
		}
	}

	protected void closeDevice(){
		if(closed) return;
		if(tracker != null){
			closed = true;
			tracker.close(this);			
		}else{
			super.closeDevice();
		}
	}

	protected TreeObjectSaveable getSaveable(){
		return mySaveable;
	}

	public Object getAdapter(Class adapter){
		// The saveable is tested before the save part, so a type that both match returns
		// mySaveable.
		if(adapter.isInstance(mySaveable)){
		    return mySaveable;
		}
		
		if(adapter.isInstance(simple)){
		    return simple;
		}
		
		return super.getAdapter(adapter);
	}

	
    /**
     * Same rule as close(): the soft close happens only when the saveable closes without
     * cancelling or failing.
     */
    public void softClose() {
		try{
		    if(mySaveable.close(false, false))
		    	super.softClose();		 
		}catch(CoreException e){
			MessageDialog.openError(Display.getCurrent().getActiveShell(), "Unable to Save", "Exception while saving " + mySaveable.getName() + ":\n" + e.getClass().getName() + "\n" + e.getMessage());			
		}
    }
    
    /**
     * The tree object refreshes only after the user has saved or discarded changes.
     */
    public void refresh(){
		try{
		    if(getSaveable().promptAndSave(true) != SWT.CANCEL)
		    	super.refresh();
		}catch(CoreException e){
			MessageDialog.openError(Display.getCurrent().getActiveShell(), "Unable to Save", "Exception while saving " + getSaveable().getName() + ":\n" + e.getClass().getName() + "\n" + e.getMessage());			
		}
    }
}
