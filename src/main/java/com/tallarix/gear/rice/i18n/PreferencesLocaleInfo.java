package com.tallarix.gear.rice.i18n;

import com.tallarix.gear.dashlight.i18n.ILocaleInfo;
import com.tallarix.i18n.rice.prefs.LanguagePreferences;

/**
 * Retrieves the translation locale to use based on the settings available from
 * {@link LanguagePreferences}.
 */
public class PreferencesLocaleInfo implements ILocaleInfo {
	private LanguagePreferences preferences = new LanguagePreferences();
	
	/**
	 * Initialises the underlying language preferences.
	 */
	public PreferencesLocaleInfo() {
		// init() runs once here, so every later getPreferredLanguage call reads preferences that
		// are already loaded.
		preferences.init();
	}
	
	/**
	 * Returns the user's preferred translation locale.
	 */
	public String getPreferredLanguage() {
		return preferences.getPreferredLanguage();
	}

}
