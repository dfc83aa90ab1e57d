/*
 * Preset labelled "Select None" that gives the tree root the unchecked state; a null root is
 * ignored.
 */
package com.tallarix.gear.rice.wizards.general;

import com.tallarix.rice.dashboardsuite.tree.GenericWrapper;

public class PresetSelectNone implements IDeviceCheckboxPreset {

	public PresetSelectNone() {
		super();
	}

	public void establishInitialCheck(GenericWrapper root) {
		if (root != null) {
			// 3 = unchecked
			root.setCheckedState(3);
		}
	}

	public String getPresetName() {
		return "Select None";
	}

}
