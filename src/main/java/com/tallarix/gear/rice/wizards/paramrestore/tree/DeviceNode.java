/*
 * Wraps one device entry of the source tree together with the validation status computed for it,
 * the destination device wrapper and an optional version string. Check enabling starts from the
 * status's validity. Changing the check state fires a "CheckState" property change, which the
 * controller uses to mirror the state onto other nodes for the same device.
 */
package com.tallarix.gear.rice.wizards.paramrestore.tree;

import com.tallarix.gear.device.Device;
import com.tallarix.gear.rice.tree.IDeviceWrapper;
import com.tallarix.gear.rice.wizards.paramrestore.validator.DeviceValidationStatus;
import com.tallarix.rice.dashboardsuite.tree.GenericWrapper;
import com.tallarix.rice.dashboardsuite.tree.TreeObject;
import com.tallarix.rice.dashboardsuite.util.validator.IValidationStatusProvider;
import com.tallarix.rice.dashboardsuite.util.validator.ValidationStatus;

import org.eclipse.jface.util.PropertyChangeEvent;

public class DeviceNode extends GenericWrapper implements
		IValidationStatusProvider {

	private ValidationStatus status;
	private IDeviceWrapper deviceWrapper;
	// 1 = checked, 3 = unchecked
	private int checkState = 3;
	private boolean checkEnabled = false;
	private String versionInfo;

	/**
	 * @param representation
	 * @param status
	 */
	public DeviceNode(TreeObject representation, IDeviceWrapper deviceWrapper,
			ValidationStatus status) {
		super(representation);
		this.status = status;
		this.deviceWrapper = deviceWrapper;
		// An invalid status leaves the node disabled, so setCheckedState ignores it; status must
		// not be null.
		this.setCheckEnabled(status.isValid());
	}

	public Device getConfigSrc() {
		// A source device exists only for a DeviceValidationStatus; any other status yields null.
		if (status instanceof DeviceValidationStatus) {
			return ((DeviceValidationStatus)status).getValidatedAgainst();
		}
		return null;
	}
	
	/**
	 * @param versionInfo
	 */
	public void setVersionInfo(String versionInfo) {
		this.versionInfo = versionInfo;
	}

	/**
	 * @return the versionInfo
	 */
	public String getVersionInfo() {
		return versionInfo;
	}

	/**
	 * @return the status
	 */
	public ValidationStatus getStatus() {
		return status;
	}

	/**
	 * @return the deviceWrapper
	 */
	public IDeviceWrapper getDestDeviceWrapper() {
		return deviceWrapper;
	}
/**
	 * @return the device of the deviceWrapper
	 */
	public Device getDestDevice() {
		// Relies on the wrapper passed to the constructor being non-null.
		return deviceWrapper.getDevice();
	}

	
	@Override
	public int getCheckedState() {
		return checkState;
	}

	@Override
	public void setCheckedState(int checkedState) {
		// Does nothing when the node is disabled or the state is unchanged. This means no event
		// fires, which stops mirrored updates between nodes of one device from bouncing back and
		// forth.
		if (isCheckEnabled() && this.checkState != checkedState)  {
			final int oldState = checkState;
			this.checkState = checkedState;
			this.firePropertyChange(new PropertyChangeEvent(this, "CheckState", new Integer(oldState), new Integer((this.checkState))));
		}
	}

	@Override
	public boolean isCheckEnabled() {
		return checkEnabled;
	}

	/**
	 * @param checkEnabled the checkEnabled to set
	 */
	public void setCheckEnabled(boolean checkEnabled) {
		this.checkEnabled = checkEnabled;
	}

	@Override
	public int getUncheckedCheckableCount() {
		// Counts the node itself: an enabled node in state 3 gives 1, a checked or disabled node
		// gives 0.
		return  (isCheckEnabled() && this.checkState != 1 ? 1 : 0);
	}

}
