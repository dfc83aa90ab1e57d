/* Stand-in for the maker's dashboard library: tells the preferred language. */
package com.tallarix.gear.dashlight.i18n;

public interface ILocaleInfo {
	String getPreferredLanguage();
}
