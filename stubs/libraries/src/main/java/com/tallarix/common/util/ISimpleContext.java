/* Stand-in for the maker's utility library: named values a page element can look up (e.g. "device", "slot"). */
package com.tallarix.common.util;

public interface ISimpleContext {
	Object getValue(String key);
}
