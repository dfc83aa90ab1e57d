/* Stand-in for the maker's device library: reports unexpected exceptions to the log. */
package com.tallarix.gear.device.debug;

import org.slf4j.LoggerFactory;

public class DebugInfoFactory {
	public static void reportException(String message, Exception e) {
		LoggerFactory.getLogger(DebugInfoFactory.class).error(message, e);
	}
}
