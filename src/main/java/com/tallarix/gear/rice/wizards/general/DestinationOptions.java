/*
 * Holds the settings DestDevicePage reads in initializeData: the tree root, expanded elements,
 * device validator, filter default, and whether to check all devices or a default list. The dirty
 * flag tells the page to rebuild its tree from these values, and the page clears it afterwards.
 * Subclasses supply the upload description and may replace the preset list.
 */
package com.tallarix.gear.rice.wizards.general;

import com.tallarix.gear.device.Device;
import com.tallarix.rice.dashboardsuite.tree.TreeObject;
import com.tallarix.rice.dashboardsuite.util.validator.IValidator;

import java.util.List;

public abstract class DestinationOptions {

	private TreeObject displayRoot;
	private Object[] expandedElements;
	private IValidator<Device> deviceValidator;
	private boolean dirty;
	private boolean showEnabledOnly;
	/**
	 * When true, the page checks every device and ignores defaultSelection.
	 */
	private boolean checkAll;
	private List<Device> defaultSelection;
	
	public boolean isCheckAll() {
		return checkAll;
	}

	public void setCheckAll(boolean checkAll) {
		this.checkAll = checkAll;
	}

	public List<Device> getDefaultSelection() {
		return defaultSelection;
	}

	public void setDefaultSelection(List<Device> defaultSelection) {
		this.defaultSelection = defaultSelection;
	}

	public boolean isShowEnabledOnly() {
		return showEnabledOnly;
	}

	public void setShowEnabledOnly(boolean showEnabledOnly) {
		this.showEnabledOnly = showEnabledOnly;
	}

	public Object[] getExpandedElements() {
		return expandedElements;
	}

	public void setExpandedElements(Object[] expandedElements) {
		this.expandedElements = expandedElements;
	}

	public boolean isDirty() {
		return dirty;
	}

	public void setDirty(boolean dirty) {
		this.dirty = dirty;
	}

	public TreeObject getDisplayRoot() {
		return displayRoot;
	}

	public void setDisplayRoot(TreeObject displayRoot) {
		this.displayRoot = displayRoot;
	}

	public IValidator<Device> getDeviceValidator() {
		return deviceValidator;
	}

	public void setDeviceValidator(IValidator<Device> deviceValidator) {
		this.deviceValidator = deviceValidator;
	}
	
	/**
	 * Builds a new array on each call: select all, a preset that checks only nodes with an OK or
	 * info status, and select none.
	 */
	public IDeviceCheckboxPreset[] getCheckboxPresets() {
		return new IDeviceCheckboxPreset[] {
			new PresetSelectAll(),
			new PresetSelectOnCode("Select Without Warnings", true, false, new int[0], false),
			new PresetSelectNone()
		};
	}
	
	/**
	 * Null means the page shows only its base description.
	 */
	protected abstract String getUploadDescription();
}
