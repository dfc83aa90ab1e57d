/* Stand-in for the maker's utility library: an int choice with a display name (shown through toString). */
package com.tallarix.common.util;

public class NamedChoice {
	private final int value;
	private final String name;

	public NamedChoice(int value, String name) {
		this.value = value;
		this.name = name;
	}

	public int getValue() {
		return value;
	}

	@Override
	public String toString() {
		return name;
	}
}
