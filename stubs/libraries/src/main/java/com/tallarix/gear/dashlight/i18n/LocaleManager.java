/* Stand-in for the maker's dashboard library: the locale the UI uses, from the registered locale info (else the JVM default). */
package com.tallarix.gear.dashlight.i18n;

import java.util.Locale;

public class LocaleManager {
	private static final LocaleManager DEFAULT = new LocaleManager();
	private volatile ILocaleInfo info;

	public static LocaleManager getDefault() {
		return DEFAULT;
	}

	public void setDefaultLocaleInfo(ILocaleInfo info) {
		this.info = info;
	}

	public Locale getLocale() {
		String language = info == null ? null : info.getPreferredLanguage();
		return language == null ? Locale.getDefault() : Locale.forLanguageTag(language.replace('_', '-'));
	}
}
