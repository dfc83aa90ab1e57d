/* Stand-in for the maker's connection library: lenient number parsing (-1 when the text is not a number). */
package com.tallarix.common.connection.util;

public class StringParseUtils {
	public static int parseInt(String text) {
		try {
			return Integer.decode(text.trim());
		} catch (NumberFormatException | NullPointerException e) {
			return -1;
		}
	}
}
