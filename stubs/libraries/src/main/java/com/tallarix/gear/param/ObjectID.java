/* Stand-in for the maker's parameter library: the id (OID number) of a card parameter. */
package com.tallarix.gear.param;

import java.io.Serializable;

public final class ObjectID implements Comparable<ObjectID>, Serializable {
	private static final long serialVersionUID = 1L;
	private final int oid;

	public ObjectID(int oid) {
		this.oid = oid;
	}

	public int intValue() {
		return oid;
	}

	@Override
	public int compareTo(ObjectID o) {
		return Integer.compare(oid, o.oid);
	}

	@Override
	public boolean equals(Object o) {
		return o instanceof ObjectID && ((ObjectID) o).oid == oid;
	}

	@Override
	public int hashCode() {
		return oid;
	}

	@Override
	public String toString() {
		return Integer.toString(oid);
	}
}
