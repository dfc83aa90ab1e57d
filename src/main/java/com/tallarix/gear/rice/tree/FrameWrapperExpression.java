package com.tallarix.gear.rice.tree;

import jakarta.inject.Named;

import java.util.Iterator;

import org.eclipse.core.runtime.IAdaptable;
import org.eclipse.e4.core.di.annotations.Evaluate;
import org.eclipse.e4.ui.services.IServiceConstants;
import org.eclipse.jface.viewers.IStructuredSelection;

/**
 * Returns true to show a menu option if all the active selection is a subclass of FrameWrapper
 * or adapts to one.
 */
public class FrameWrapperExpression {
	@Evaluate
	public boolean evaluate(@Named(IServiceConstants.ACTIVE_SELECTION) Object activeSelection) {
		if (activeSelection instanceof IStructuredSelection) {
			IStructuredSelection selection = (IStructuredSelection) activeSelection;
			Iterator<?> it = selection.iterator();
			while (it.hasNext()) {
				Object tempObj = it.next(); 
				if (!(tempObj instanceof FrameWrapper)) {
					
					/*
					 *  Handles `FrameWrapper` wrapped in an `IAdaptable`
					 */
					if (tempObj instanceof IAdaptable) {
						IAdaptable adaptable = (IAdaptable) tempObj;
						if(adaptable.getAdapter(FrameWrapper.class) != null) {
							continue;
						}
					}
					// A single element that neither is nor adapts to FrameWrapper hides the
					// option.
					return false;
				}
			}
			// An empty structured selection also reaches here and shows the option.
			return true;
		}
		// Null or a non-structured selection hides the option.
		return false;

	}

}
