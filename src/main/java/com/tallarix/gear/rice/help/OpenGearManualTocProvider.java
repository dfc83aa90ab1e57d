package com.tallarix.gear.rice.help;

import com.tallarix.gear.rice.GearRicePlugin;
import com.tallarix.gear.rice.help.internal.AllowedTypesFilter;
import com.tallarix.gear.rice.help.internal.ManualFile;
import com.tallarix.gear.rice.help.internal.OGTocContribution;

import java.io.File;
import java.util.HashSet;
import java.util.Set;

import org.eclipse.help.AbstractTocProvider;
import org.eclipse.help.IContext2;
import org.eclipse.help.IToc;
import org.eclipse.help.ITocContribution;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
 * Supplies one table of contents listing every installed openGear manual. It asks the help system
 * to rebuild that table when the help manager reports changes.
 */
public class OpenGearManualTocProvider extends AbstractTocProvider implements
		IHelpUpdateListener {
	private static Logger cat = LoggerFactory.getLogger(OpenGearManualTocProvider.class);

	public OpenGearManualTocProvider() {
	}

	/**
	 * Grabs all of the online help files in the help directory regardless
	 * if there's anything referenced to them.  
	 */
	public ITocContribution[] getTocContributions(String locale) {
		try {
			Set<IContext2> retSet = new HashSet<IContext2>();

			// try to ensure we've got the latest online resources relative to what's in
			// the Help Centre
			IOpenGearHelpManager helpManager = GearRicePlugin.getDefault().getOpenGearHelpManager();
			// Registration happens on each request rather than in the constructor. Updates are
			// only heard after the table of contents has been requested once.
			helpManager.addHelpUpdateListener(this);

			File helpDir = helpManager.getHelpDirectory();
			if (helpDir.exists() && helpDir.isDirectory()) {
				// With a null prefix, only the extension decides. Directories are accepted as
				// well.
				File[] manualFiles = helpDir.listFiles(new AllowedTypesFilter(null, helpManager.getAllowedTypes(), true));
				if (manualFiles != null) {
					for (File file : manualFiles) {
						ManualFile manFile = new ManualFile(file);

						// The version is null, so the lookup is by device and locale only. The
						// manager picks the best match across all versions of that device.
						File retFile = helpManager.getOpenGearHelpFile(manFile.getDeviceInfo(), null, locale);
						if (retFile != null) {
							retSet.add(new DynamicDeviceHelp(retFile));
						}
					}
				}
			}
			IToc buildToc = new ContextToc("openGear Manuals", retSet.toArray(new IContext2[retSet.size()]), locale, true);
			ITocContribution contrib = 
				new OGTocContribution(buildToc, locale, "openGear", "/com.tallarix.gear.rice/help/og-toc.xml#openGear_manuals", "manuals", false);
			return new ITocContribution[] { contrib };			
		}
		catch (Exception e) {
			// On failure an empty, non-primary contribution is still returned, so the help system
			// gets an answer. Its id is "com.tallarix.gear.rice..manuals".
			if (cat.isErrorEnabled()) cat.error("Unable to load table of contents for openGear manuals", e);

			ITocContribution contrib = 
				new OGTocContribution(null, locale, "openGear", null, ".manuals", false);
			return new ITocContribution[] { contrib };			
		}
	}

	public void helpUpdated(IOpenGearHelpManager manager) {
		// This makes the help system ask for the contributions again.
		contentChanged();
	}
}
