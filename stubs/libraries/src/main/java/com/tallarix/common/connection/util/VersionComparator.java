/* Stand-in for the maker's connection library: compares dotted version numbers block by block (positive: the first is newer). */
package com.tallarix.common.connection.util;

public class VersionComparator {
	public int compare(String a, String b) {
		return compare(a, b, Integer.MAX_VALUE);
	}

	public int compare(String a, String b, int maxBlocks) {
		String[] x = a.trim().split("\\."), y = b.trim().split("\\.");
		for (int i = 0; i < Math.min(maxBlocks, Math.max(x.length, y.length)); i++) {
			String bx = i < x.length ? x[i] : "0", by = i < y.length ? y[i] : "0";
			int c = Long.compare(number(bx), number(by));
			if (c == 0) {
				c = bx.compareTo(by);
			}
			if (c != 0) {
				return c;
			}
		}
		return 0;
	}

	public int getNumBlocks(String version) {
		return version.trim().split("\\.").length;
	}

	/** True when compatibleVersion <= version <= currentVersion. */
	public static boolean isCompatible(String version, String compatibleVersion, String currentVersion) {
		VersionComparator vc = new VersionComparator();
		return vc.compare(version, compatibleVersion) >= 0 && vc.compare(version, currentVersion) <= 0;
	}

	private static long number(String block) {
		String digits = block.replaceAll("^(\\d*).*$", "$1");
		return digits.isEmpty() ? 0 : Long.parseLong(digits);
	}
}
