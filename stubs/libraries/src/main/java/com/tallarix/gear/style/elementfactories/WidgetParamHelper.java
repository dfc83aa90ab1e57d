/* Stand-in for the maker's style library: the params a widget element is configured with, by name. */
package com.tallarix.gear.style.elementfactories;

import com.tallarix.gear.param.Param;

public class WidgetParamHelper {
	private final Param<?>[] params;

	public WidgetParamHelper(Param<?>[] params) {
		this.params = params;
	}

	public Param<?> getParam(String name) {
		for (Param<?> p : params)
			if (name.equals(p.getName()))
				return p;
		return null;
	}
}
