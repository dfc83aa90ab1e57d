/* Stand-in for the maker's parameter library: a whole-number parameter. */
package com.tallarix.gear.param;

import com.tallarix.gear.device.Device;

/**
 * Trims text before parsing; non-numbers throw IllegalArgumentException naming the param.
 */
public class ParamInt extends Param<Integer> {
	public ParamInt(Device device, ObjectID oid, String name, boolean readOnly, int value) {
		super(device, oid, name, TYPE_INT, readOnly);
		this.value = value;
	}

	@Override
	public String getValueAsString() {
		return value.toString();
	}

	@Override
	protected Integer parse(String text) {
		try {
			return Integer.valueOf(text.trim());
		} catch (NumberFormatException e) {
			throw new IllegalArgumentException(getName() + ": \"" + text + "\" is not a whole number");
		}
	}
}
