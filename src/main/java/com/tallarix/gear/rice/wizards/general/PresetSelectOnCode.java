/*
 * Preset that walks a device tree depth first and checks or unchecks each DeviceNode from its
 * validation status. It sets no state on other node types itself but still visits their children.
 * OK and info statuses follow includeOkAndInfo, warnings are matched against the listed codes, and
 * all other statuses are unchecked.
 */
package com.tallarix.gear.rice.wizards.general;

import com.tallarix.gear.rice.wizards.paramrestore.tree.DeviceNode;
import com.tallarix.rice.dashboardsuite.tree.GenericWrapper;
import com.tallarix.rice.dashboardsuite.tree.TreeObject;
import com.tallarix.rice.dashboardsuite.util.validator.ValidationStatus;

public class PresetSelectOnCode implements IDeviceCheckboxPreset {

	private String name;
	/**
	 * Warning codes whose nodes are checked or unchecked together according to includeFlag.
	 */
	private int[] codes;
	private boolean includeOkAndInfo;
	private boolean includeSevere;
	private boolean includeFlag = false;
	
	public PresetSelectOnCode(String name, boolean includeOkAndInfo, boolean includeSevere, int[] codes, boolean includeFlag) {
		super();
		this.name = name;
		this.codes = codes;
		this.includeFlag = includeFlag;
		this.includeOkAndInfo = includeOkAndInfo;
		this.includeSevere = includeSevere;
	}

	public void establishInitialCheck(GenericWrapper root) {
		// Checked states: 1 = checked, 3 = unchecked
		if (root instanceof DeviceNode) {
			DeviceNode devNode = (DeviceNode) root;
			ValidationStatus status = devNode.getStatus();
			// With the "Select Without Warnings" preset (OK and info included, no codes), an OK
			// node is checked and every warning node ends unchecked because the empty loop never
			// sets found.
			if ((status.getSeverity() == ValidationStatus.OK) || status.isInfo()) {
				if (includeOkAndInfo) {
					root.setCheckedState(1);
				} else {
					root.setCheckedState(3);
				}
			} else if (status.isWarning()) {
				// A warning with severity 513 is eligible only when includeSevere is set. An
				// eligible warning whose code is listed is checked exactly when includeFlag is set;
				// any other warning is unchecked. codes must be non-null.
				if (includeSevere || status.getSeverity() != 513) {
					boolean found = false;
					for (int code : codes) {
						if (code == status.getCode()) {
							if (includeFlag) {
								root.setCheckedState(1);
							} else {
								root.setCheckedState(3);
							}
							found = true;
							break;
						}
					}
					if (!found) {
						root.setCheckedState(3);
					}
				} else {
					root.setCheckedState(3);
				}
			} else {
				root.setCheckedState(3);
			}
		}
		// Recursion continues from any node, DeviceNode or not, so a plain group node still has
		// its devices set.
		if (root != null && root.hasChildren()) {
			for (TreeObject desc : root.getChildren()) {
				if (desc instanceof GenericWrapper) {
					this.establishInitialCheck((GenericWrapper) desc);
				}
			}
		}
	}

	public String getPresetName() {
		return name;
	}

}
