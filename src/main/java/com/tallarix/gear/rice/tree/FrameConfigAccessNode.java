/*
 * Tree node that leads to configuring a frame wrapper; it labels itself "Configure " plus the
 * frame's name and forwards every adapter request to the frame except IWorkbenchAdapter. For that
 * it returns its own adapter, which has no children, has the frame as parent, and takes its image
 * and label from the frame's own workbench adapter.
 */
package com.tallarix.gear.rice.tree;

import com.tallarix.rice.dashboardsuite.IAdaptableWrapper;
import com.tallarix.rice.dashboardsuite.tree.TreeObject;

import org.eclipse.core.runtime.IAdaptable;
import org.eclipse.jface.resource.ImageDescriptor;
import org.eclipse.ui.model.IWorkbenchAdapter;

public class FrameConfigAccessNode extends TreeObject implements IAdaptableWrapper {
	private FrameWrapper frameW;
	
	private IWorkbenchAdapter frameAdapter;
	
	private IWorkbenchAdapter wbAdapter = new IWorkbenchAdapter(){
		public Object[] getChildren(Object o) {
			return new Object[0];
		}
		
		public ImageDescriptor getImageDescriptor(Object object) {
			return frameAdapter.getImageDescriptor(frameW);
		}

		public String getLabel(Object o) {
			return "Configure " + frameAdapter.getLabel(frameW);
		}
		
		public Object getParent(Object o) {
			return frameW;
		}
	};
	
	public Object getAdapter(Class adapter) {
		if(adapter == IWorkbenchAdapter.class){
			// frameAdapter is set only here, on each IWorkbenchAdapter request, and wbAdapter's
			// image and label methods read it, so they rely on this call having happened first.
			frameAdapter = (IWorkbenchAdapter) frameW.getAdapter(adapter);
			return wbAdapter;
		}
		return frameW.getAdapter(adapter);
	}

	public FrameConfigAccessNode(FrameWrapper frameW){
		this.frameW = frameW;
	} 
	
	public String getDisplayName() {
		return "Configure " + frameW.getDisplayName();
	}
	
	public FrameWrapper getFrame() {
		return frameW;
	}
	
    public IAdaptable getAdaptable(){
        return frameW;
    }
}
