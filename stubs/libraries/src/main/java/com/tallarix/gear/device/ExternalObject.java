/* Stand-in for the maker's frame library: an external object (a blob a card stores, e.g. an image). */
package com.tallarix.gear.device;

public class ExternalObject {
	private final int id;
	private final byte[] data;

	public ExternalObject(int id, byte[] data) {
		this.id = id;
		this.data = data;
	}

	public int getId() {
		return id;
	}

	public byte[] getData() {
		return data;
	}
}
