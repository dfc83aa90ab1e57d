/* Stand-in for the maker's language preferences: the language set with -nl (osgi.nl), else the JVM default. */
package com.tallarix.i18n.rice.prefs;

import java.util.Locale;

public class LanguagePreferences {
	private String language;

	public void init() {
		language = System.getProperty("osgi.nl", Locale.getDefault().toLanguageTag());
	}

	public String getPreferredLanguage() {
		return language;
	}
}
