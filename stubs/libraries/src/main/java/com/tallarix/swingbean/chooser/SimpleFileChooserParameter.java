/* Stand-in for the maker's file chooser library: a plain save-dialog option (id, label, value type, value, editable, tool tip, enabled). */
package com.tallarix.swingbean.chooser;

public class SimpleFileChooserParameter implements IFileChooserParameter {
	private final String id;
	private final String label;
	private final Class<?> type;
	private final Object value;
	private final boolean editable;
	private final boolean enabled;

	public SimpleFileChooserParameter(String id, String label, Class<?> type, Object value, boolean editable, String toolTip, boolean enabled) {
		this.id = id;
		this.label = label;
		this.type = type;
		this.value = value;
		this.editable = editable;
		this.enabled = enabled;
	}

	public String getId() {
		return id;
	}

	public String getLabel() {
		return label;
	}

	public Class<?> getType() {
		return type;
	}

	public Object getValue() {
		return value;
	}

	public boolean isEditable() {
		return editable;
	}

	public boolean isEnabled() {
		return enabled;
	}
}
