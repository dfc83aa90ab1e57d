/* Stand-in for the maker's dashboard suite: a config dump root that writes the file itself. */
package com.tallarix.rice.dashboardsuite.tree;

import java.io.File;
import java.io.IOException;
import java.util.Map;

public interface IConfigDumpRoot2 extends IConfigDumpRoot {
	boolean dumpConfig(File file, String selectedExtension, Map<String, Object> options) throws IOException;
}
