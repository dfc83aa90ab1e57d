/*
 * Wraps a frame in the tree and gives it save and save-as behaviour. Each constructor builds a
 * TreeObjectSaveable whose doSave writes the frame only when it is a dirty FileGearFrame, plus a
 * SimpleSaveablePart around it whose save-as runs SaveFolderConfigAction on this wrapper.
 * getAdapter hands out these two objects before deferring to the parent class, and getDirtyState
 * reports the frame's dirty state. A "dirtyState" frame property update is re-fired as a "dirty"
 * property change. close lets the saveable decide whether the wrapper may close.
 */
package com.tallarix.gear.rice.tree;

import com.tallarix.common.connection.ConnectionSettings;
import com.tallarix.common.connection.util.IDirtyStateObject;
import com.tallarix.gear.datasafe.FileGearFrame;
import com.tallarix.gear.datasafe.ISaveableDevice;
import com.tallarix.gear.device.GearFrame;
import com.tallarix.rice.dashboardsuite.actions.SaveFolderConfigAction;
import com.tallarix.rice.dashboardsuite.util.SimpleSaveablePart;
import com.tallarix.rice.dashboardsuite.util.TreeObjectSaveable;

import org.eclipse.core.runtime.CoreException;
import org.eclipse.core.runtime.IProgressMonitor;
import org.eclipse.jface.dialogs.MessageDialog;
import org.eclipse.jface.util.PropertyChangeEvent;
import org.eclipse.jface.viewers.StructuredSelection;
import org.eclipse.swt.widgets.Display;

/**
 * This class wraps a Frame to provide a default implementation of the file frame in the tree.
 */
public class FileFrameWrapper extends DefaultFrameWrapper implements IDirtyStateObject {
    /**
     * close also accepts null here and then closes without asking the saveable.
     */
    private TreeObjectSaveable mySaveable = null;
    private SimpleSaveablePart simple = null;

	/**
	 * Constructor
	 * @param cs the file settings provided by the user for opening this file device
	 */
	public FileFrameWrapper(ConnectionSettings cs) {
		super(cs);

	    // A frame that is not dirty is not written, so saving a clean frame does nothing.
	    mySaveable = new TreeObjectSaveable(this){ 
	        public void doSave(IProgressMonitor monitor) throws CoreException {
	            GearFrame frame = FileFrameWrapper.this.getFrame();
	            if (frame instanceof FileGearFrame ){
	            	if( ((FileGearFrame)frame).isDirty() ){
	            		((FileGearFrame)frame).save();
	            	}
	            }
	        }
	    };
	    
	    // Save-as is always allowed; it selects this wrapper and runs the folder config action
	    // with a null action handle.
	    simple = new SimpleSaveablePart(mySaveable){
	        @Override
	        public void doSaveAs() {
	        	SaveFolderConfigAction action = new SaveFolderConfigAction();
	            action.selectionChanged(null, new StructuredSelection(FileFrameWrapper.this) ); 
	            action.run(null);
	        }
	        
	        @Override
			public boolean isSaveAsAllowed(){
	            return true;
	        }	        
	    };	    
	}
	
	
	/**
	 * Constructor
	 * @param frame the payload frame device which this object encapsulates within a tree view wrapper.
	 */
	public FileFrameWrapper(GearFrame frame, boolean disconnectable) {
		super(frame, disconnectable);

	    // Same saveable and save-as setup as the settings-based constructor; without it getAdapter
	    // falls straight through to the parent class and close skips the save check.
	    mySaveable = new TreeObjectSaveable(this){ 
	        public void doSave(IProgressMonitor monitor) throws CoreException {
	            GearFrame frame = FileFrameWrapper.this.getFrame();
	            if (frame instanceof FileGearFrame ){
	            	if( ((FileGearFrame)frame).isDirty() ){
	            		((FileGearFrame)frame).save();
	            	}
	            }
	        }
	    };	
	    
	    simple = new SimpleSaveablePart(mySaveable){
	        @Override
	        public void doSaveAs() {
	        	SaveFolderConfigAction action = new SaveFolderConfigAction();
	            action.selectionChanged(null, new StructuredSelection(FileFrameWrapper.this) ); 
	            action.run(null);
	        }
	      
	        @Override
			public boolean isSaveAsAllowed(){
	            return true;
	        }	                
	    };
	}
	
	/**
	 * Returns DIRTY for a saveable frame that is dirty and is either a root or not part of a running
	 * save-all; otherwise returns CLEAN.
	 */
	public int getDirtyState() {
		GearFrame device = getFrame();
		// During a save-all only saveable roots report dirty: a dirty non-root frame gives CLEAN
		// while isSaveAllBeingCalled is true, and DIRTY otherwise. Frames that are not
		// ISaveableDevice are always CLEAN.
		if(device instanceof ISaveableDevice 
				&& (((ISaveableDevice)device).isSaveableRoot() || !TreeObjectSaveable.isSaveAllBeingCalled()) 
				&& ((ISaveableDevice)device).isDirty())
			return DIRTY;
		return CLEAN;
	}
	
	public Object getAdapter(Class adapter){
		// Class.isInstance means a request for any supertype of the saveable returns it; the
		// saveable is tested before the save part, so a type both share yields the saveable.
		if(adapter.isInstance(mySaveable)){
		    return mySaveable;
		}
		
		if(adapter.isInstance(simple)){
		    return simple;
		}
		
		return super.getAdapter(adapter);
	}

	/**
	 * Close the frame and device(s)
	 */
	public void close() {
		try{
			// A false result from the saveable leaves the frame open. On CoreException an error
			// dialog shows the exception class and message, and super.close is not called.
			if(mySaveable == null || mySaveable.close(false, false))
				super.close();
		}catch(CoreException e){
			MessageDialog.openError(Display.getCurrent().getActiveShell(), "Unable to Save", "Exception while saving " + mySaveable.getName() + ":\n" + e.getClass().getName() + "\n" + e.getMessage());			
		}
	}
	
	protected void framePropertyUpdated(String property, Object oldValue, Object newValue){
        // Re-fired before passing on to the parent so "dirty" listeners and tree change listeners
        // learn the new state.
        if( "dirtyState".equals(property) ){
			firePropertyChange(new PropertyChangeEvent(this, "dirty", oldValue, newValue));
			fireChange(this);
		}
        super.framePropertyUpdated(property, oldValue, newValue);
	}
	
}
