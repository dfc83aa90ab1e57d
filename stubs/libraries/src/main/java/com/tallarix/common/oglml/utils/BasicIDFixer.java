/* Stand-in for the maker's OGLML page library: replaces ${name} tokens in ids and text with the context's values. */
package com.tallarix.common.oglml.utils;

import com.tallarix.common.oglml.OGLMLException;
import com.tallarix.common.util.ISimpleContext;

public class BasicIDFixer {

	public static String fix(String id, ISimpleContext context) throws OGLMLException {
		return replaceTokens(id, context);
	}

	public static String replaceTokens(String text, ISimpleContext context) {
		if (text == null || context == null || !text.contains("${"))
			return text;
		StringBuilder sb = new StringBuilder();
		int pos = 0, start;
		while ((start = text.indexOf("${", pos)) >= 0) {
			int end = text.indexOf('}', start);
			if (end < 0)
				break;
			Object value = context.getValue(text.substring(start + 2, end));
			sb.append(text, pos, start).append(value != null ? value.toString() : text.substring(start, end + 1));
			pos = end + 1;
		}
		return sb.append(text.substring(pos)).toString();
	}
}
