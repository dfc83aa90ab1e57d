/* Stand-in for the maker's OGLML page library: asks a context to rebuild the part of a page holding the source. */
package com.tallarix.common.oglml;

import java.util.EventObject;

public class RebuildEvent extends EventObject {
	private static final long serialVersionUID = 1L;

	public RebuildEvent(Object source) {
		super(source);
	}
}
