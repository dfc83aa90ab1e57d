/* Stand-in for the maker's dashboard suite: an object that gives its icon for a size (16, 32). */
package com.tallarix.rice.dashboardsuite.util;

import org.eclipse.jface.resource.ImageDescriptor;

public interface IImageDescriptorProvider {
	ImageDescriptor getImageDescriptor(int size);
}
