/* Stand-in for the maker's parameter library: a text parameter (value held as a String array) with a maximum length. */
package com.tallarix.gear.param;

import com.tallarix.gear.device.Device;

public class ParamString extends Param<String[]> {
	private final int maxLength;

	public ParamString(Device device, ObjectID oid, String name, boolean readOnly, int maxLength, String value) {
		super(device, oid, name, TYPE_STRING, readOnly);
		this.maxLength = maxLength;
		this.value = new String[] {value};
	}

	public int getMaxLength() {
		return maxLength;
	}

	public String getValue(int index) {
		return value[index];
	}

	public String getValueAsString(int index) {
		return value[index];
	}

	@Override
	public String getValueAsString() {
		return String.join("\n", value);
	}

	@Override
	protected String[] parse(String text) {
		if (maxLength > 0 && text.length() > maxLength) {
			throw new IllegalArgumentException(getName() + ": at most " + maxLength + " characters");
		}
		return text.split("\n", -1);
	}
}
