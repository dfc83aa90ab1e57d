/* Stand-in for the maker's dashboard suite: an object that gives the URL of its icon. */
package com.tallarix.rice.dashboardsuite.util;

import java.net.URL;

public interface IURLImageDescriptorProvider {
	URL getIconURL(int size);
}
