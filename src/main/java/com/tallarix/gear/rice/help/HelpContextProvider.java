package com.tallarix.gear.rice.help;

import org.eclipse.help.AbstractContextProvider;
import org.eclipse.help.HelpSystem;
import org.eclipse.help.IContext;

public class HelpContextProvider extends AbstractContextProvider
{
	public static final String FAIL_OVER_HELP_ID = "com.tallarix.gear.rice.AddingOpenGearHelp";
	
	public HelpContextProvider() {
	}
	
	/**
	 * Returns device help only when it lists related topics. Otherwise it falls back to the
	 * fail-over context. A request for the fail-over id itself returns null, so it cannot fall
	 * back to itself. Any exception also yields null.
	 */
	public IContext getContext(String id, String locale) {
		try {
			DynamicDeviceHelp help = new DynamicDeviceHelp(id, locale);
			
			// check to see if the help returned anything favorable
			if (help != null && help.getRelatedTopics() != null &&
					help.getRelatedTopics().length > 0)
				return help;
			
			// check to see if they're asking for the fail over
			// then, fall over to show something
			if (FAIL_OVER_HELP_ID.equals(id))
				return null;
			
			return HelpSystem.getContext(FAIL_OVER_HELP_ID, locale);
		}
		catch (Exception e) {
			return null;
		}
	}

	public String[] getPlugins()
	{
		return new String[] { "com.tallarix.gear.rice" };
	}

}
