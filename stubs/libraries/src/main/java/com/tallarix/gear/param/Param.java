/* Stand-in for the maker's parameter library: one parameter of a card (OID, name, type, value). */
package com.tallarix.gear.param;

import com.tallarix.gear.device.Device;

public abstract class Param<T> {
	public static final int TYPE_INT = 1;
	public static final int TYPE_STRING = 2;

	private final Device device;
	private final ObjectID oid;
	private final String name;
	private final int type;
	private final boolean readOnly;
	protected volatile T value;

	protected Param(Device device, ObjectID oid, String name, int type, boolean readOnly) {
		this.device = device;
		this.oid = oid;
		this.name = name;
		this.type = type;
		this.readOnly = readOnly;
	}

	/** Makes a param of the given type (TYPE_INT or TYPE_STRING) from its text value. */
	public static Param<?> create(Device device, ObjectID oid, String name, int type, boolean readOnly, int maxLength, String value) {
		Param<?> p = type == TYPE_INT ? new ParamInt(device, oid, name, readOnly, 0)
				: new ParamString(device, oid, name, readOnly, maxLength, "");
		p.updateValueFromString(value);
		return p;
	}

	public Device getDevice() {
		return device;
	}

	public ObjectID getOid() {
		return oid;
	}

	public String getName() {
		return name;
	}

	public int getType() {
		return type;
	}

	public Integer getWidgetHint() {
		return 0;
	}

	public boolean isReadOnly() {
		return readOnly;
	}

	public boolean isUIOnly() {
		return false;
	}

	public T getValue() {
		return value;
	}

	public abstract String getValueAsString();

	/** Parses and checks a text value; throws IllegalArgumentException with a message for the user. */
	protected abstract T parse(String text);

	/** A user's change: checked here, then handed to the device (sent to the frame, or kept and marked dirty). */
	public void setValueFromString(String text) {
		if (readOnly) {
			throw new IllegalArgumentException(name + " is read-only");
		}
		parse(text);
		if (device != null) {
			device.setParamValue(this, text);
		} else {
			updateValueFromString(text);
		}
	}

	/** Sets the value held here without sending it anywhere; true when it changed. */
	public boolean updateValueFromString(String text) {
		String old = value == null ? null : getValueAsString();
		value = parse(text);
		return !getValueAsString().equals(old);
	}

	@Override
	public String toString() {
		return name + "=" + getValueAsString();
	}
}
