/* Stand-in for the maker's parameter library: makes ObjectIDs from numbers or text (decimal or 0x hex). */
package com.tallarix.gear.param;

public class OIDUtils {
	public static ObjectID getFrom(int oid) {
		return new ObjectID(oid);
	}

	public static ObjectID getFrom(String oid) {
		return new ObjectID(Integer.decode(oid.trim()));
	}
}
