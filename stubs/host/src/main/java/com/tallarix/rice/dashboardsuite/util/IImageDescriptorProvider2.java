/* Stand-in for the maker's dashboard suite: an icon provider that can restart a failed delayed icon load. */
package com.tallarix.rice.dashboardsuite.util;

public interface IImageDescriptorProvider2 extends IImageDescriptorProvider {
	void checkImageDescriptor();
}
