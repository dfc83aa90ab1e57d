/* Stand-in for the maker's dashboard suite: the status icon (0 green, 1 yellow, 2 red, 3 gray, 4 other) for a size. */
package com.tallarix.rice.dashboardsuite.decorators;

import com.tallarix.rice.dashboardsuite.Activator;

import org.eclipse.jface.resource.ImageDescriptor;

public class StatusImageDescriptorFactory {
	public static ImageDescriptor getDescriptor(int status, int size) {
		int level = status >= 0 && status <= 4 ? status : 3;
		return Activator.getImageDescriptor("icons/status/status" + level + "_" + (size >= 32 ? 32 : 16) + ".gif");
	}
}
