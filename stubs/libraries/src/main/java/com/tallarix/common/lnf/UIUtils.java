/* Stand-in for the maker's look-and-feel library: screen layout helpers. */
package com.tallarix.common.lnf;

import java.awt.Dimension;
import java.awt.Toolkit;

public class UIUtils {
	public static boolean isNarrowMode() {
		Dimension screen = Toolkit.getDefaultToolkit().getScreenSize();
		return screen.width < screen.height;
	}
}
