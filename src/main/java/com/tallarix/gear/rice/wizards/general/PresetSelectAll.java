/*
 * Preset labelled "Select All" that gives the tree root the fully checked state; a null root is
 * ignored.
 */
package com.tallarix.gear.rice.wizards.general;

import com.tallarix.rice.dashboardsuite.tree.GenericWrapper;

public class PresetSelectAll implements IDeviceCheckboxPreset {
	
	public PresetSelectAll() {
		super();
	}

	public void establishInitialCheck(GenericWrapper root) {
		if (root != null) {
			// 1 = fully checked
			root.setCheckedState(1);
		}
	}

	public String getPresetName() {
		return "Select All";
	}

}
