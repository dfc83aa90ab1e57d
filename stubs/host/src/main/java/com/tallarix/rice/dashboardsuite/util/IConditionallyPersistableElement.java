/* Stand-in for the maker's dashboard suite: an element that may or may not be saved in a memento. */
package com.tallarix.rice.dashboardsuite.util;

import org.eclipse.ui.IPersistableElement;

public interface IConditionallyPersistableElement extends IPersistableElement {
	boolean isPersistable();
}
