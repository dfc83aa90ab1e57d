/*
 * Stands in the tree for a file that is not opened yet, taking its path from the "file" setting.
 * It reports itself never connected and not disconnectable, and offers ConnectTreeObjectAction as
 * its default action. connect replaces this node in its parent with a live one: a
 * DisconnectableHierarchyVirtualFrame for "tvc" files, otherwise a DisconnectableFileDeviceWrapper
 * around a device opened through OpenGearContextFactory, which is then connected.
 */
package com.tallarix.gear.rice.tree;

import com.tallarix.common.connection.ConnectionSettings;
import com.tallarix.gear.dashlight.contexts.DeviceReferenceTracker;
import com.tallarix.gear.dashlight.contexts.OpenGearContextFactory;
import com.tallarix.gear.rice.GearRicePlugin;
import com.tallarix.rice.dashboardsuite.actions.ConnectTreeObjectAction;
import com.tallarix.rice.dashboardsuite.tree.IActionProvider;
import com.tallarix.rice.dashboardsuite.tree.TreeObject;
import com.tallarix.rice.dashboardsuite.util.IDisconnectableObject;
import com.tallarix.rice.dashboardsuite.util.IImageDescriptorProvider;

import java.io.File;

import org.eclipse.jface.action.IAction;
import org.eclipse.jface.resource.ImageDescriptor;

public class FilePlaceholder extends TreeObject implements IDisconnectableObject,IImageDescriptorProvider,IActionProvider {
    
	private ConnectionSettings cs;
	private File file;
	private IAction action = new ConnectTreeObjectAction();
	
	public FilePlaceholder(ConnectionSettings cs){
	    this.cs = cs;
	    file = new File(this.cs.getSetting("file"));
	}
	
	public boolean isConnected() {
		return false;
	}
	
	public boolean isDisconnectEnabled() {
		return false;
	}
	
	
	
	public void connect() {
		// Without a parent there is nowhere to put the replacement, so connect does nothing.
		if(getParent() == null) return;
		
		if("tvc".equals(cs.getSetting("file-extension"))){
			try {
				// If building the new node fails, the exception is printed and the placeholder
				// stays in the tree.
				fireReplace(this, new DisconnectableHierarchyVirtualFrame(cs));
			} catch (Exception e) {
				e.printStackTrace();
			} 
		}else{
			try {
				DeviceReferenceTracker tracker = OpenGearContextFactory.getSingleton().createFileDevice(file);
				DisconnectableFileDeviceWrapper wrap = new DisconnectableFileDeviceWrapper(cs, tracker);
				// The wrapper is swapped into the tree before connect is called on it.
				fireReplace(this, wrap);
				wrap.connect();
			} catch (Exception e) {
				e.printStackTrace();
			}
		}
	}
	
	public void disconnect() {
		//this cannot happen
	}
	
	public String getDisplayName() {
		return file.getName();
	}
	
	/**
	 * The icon follows the same "tvc" test as connect; state is not used.
	 */
	public ImageDescriptor getImageDescriptor(int state){
		if("tvc".equals(cs.getSetting("file-extension"))){
			return GearRicePlugin.getImageDescriptor("/icons/paramrestore/frame-folder-dis-w.gif");
		}
		return GearRicePlugin.getImageDescriptor("icons/gear-file-16-off.png");		
	}

	public IAction getDefaultAction() {
		return action;
	}
}
