/*
 * A named rule that sets the check states of a device tree starting from a given root.
 */
package com.tallarix.gear.rice.wizards.general;

import com.tallarix.rice.dashboardsuite.tree.GenericWrapper;

public interface IDeviceCheckboxPreset {

	public String getPresetName();
	
	public void establishInitialCheck(GenericWrapper root);
	
}
