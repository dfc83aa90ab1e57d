/* Stand-in for the maker's utility library: fixes ids and attribute text against a page context. */
package com.tallarix.common.util.stringfixers;

import com.tallarix.common.oglml.context.IStyledElementContext;
import com.tallarix.common.oglml.utils.BasicIDFixer;

public class StringFixerRegistry {
	private static final StringFixerRegistry SINGLETON = new StringFixerRegistry();

	public static StringFixerRegistry getSingleton() {
		return SINGLETON;
	}

	public String fixID(String id, IStyledElementContext<?> context) {
		return BasicIDFixer.replaceTokens(id, context);
	}
}
