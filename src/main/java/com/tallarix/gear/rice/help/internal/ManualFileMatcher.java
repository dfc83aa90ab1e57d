package com.tallarix.gear.rice.help.internal;

import com.tallarix.gear.rice.help.IOpenGearHelpManager;

import java.util.Comparator;

/**
 * Used to order help files against a help file you're 
 * looking for.
 * 
 */
public class ManualFileMatcher implements Comparator<ManualFile>
{
	private ManualFile matchAgainst;
	
	/**
	 * checkAgainst must not be null; its fields drive every comparison. A negative result puts
	 * file1 first, so sorting puts the best match first.
	 */
	public ManualFileMatcher(ManualFile checkAgainst) {
		matchAgainst = checkAgainst;
	}

	/**
	 * 
	 * The ordering follows the following precedence:
	 * <ol>
	 * <li>device name</li>
	 * <li>if not, the first difference (deviceName ranks higher)</li>
	 * <li>default locale if available (auto-ranked as best)</li>
	 * <li>if not available, defaulted to country locale</li>
	 * </ol>
	 * 
	 */
	public int compare(ManualFile file1, ManualFile file2)
    {
		// --- device name matches the best
	    if (matchAgainst.getDeviceInfo() != null) {
	    	// A full device string match outranks everything else.
	    	boolean file1Match = matchAgainst.getDeviceInfo().equals(file1.getDeviceInfo());
	    	boolean file2Match = matchAgainst.getDeviceInfo().equals(file2.getDeviceInfo());
	    	if (file1Match && !file2Match) return -1;
	    	else if (!file1Match && file2Match) return 1;
	    }
	    // check specific device name name has a match
	    for (int deviceIndex=0; deviceIndex<matchAgainst.getDeviceInfoLength(); deviceIndex++) {
	    	// Device segments are compared from the front, and the file sharing the longer leading
	    	// run wins. The loop stops at the first segment neither file matches.
	    	boolean file1Match = matchAgainst.getDeviceInfo(deviceIndex).equals(file1.getDeviceInfo(deviceIndex));
	    	boolean file2Match = matchAgainst.getDeviceInfo(deviceIndex).equals(file2.getDeviceInfo(deviceIndex));
	    	if (file1Match && !file2Match) return -1;
	    	else if (!file1Match && file2Match) return 1;
	    	else if (!file1Match && !file2Match) break; // continue down precedence
	    }
	    
	    // --- country code matches the best
	    if (matchAgainst.getLocaleInfoLength() > 0) {
	    	// The first locale segment is checked before any version, so the right language beats
	    	// the right version.
	    	boolean file1Match = matchAgainst.getLocaleInfo(0).equals(file1.getLocaleInfo(0));
	    	boolean file2Match = matchAgainst.getLocaleInfo(0).equals(file2.getLocaleInfo(0));
	    	if (file1Match && !file2Match) return -1;
	    	else if (!file1Match && file2Match) return 1;
	    }
	    
	    
	    // =--- version numbers to the next best
	    // an exact version match of the versionNumber wins
	    if (matchAgainst.getVersionInfo() != null) {
	    	boolean file1Match = matchAgainst.getVersionInfo().equals(file1.getVersionInfo());
	    	boolean file2Match = matchAgainst.getVersionInfo().equals(file2.getVersionInfo());
	    	if (file1Match && !file2Match) return -1;
	    	else if (!file1Match && file2Match) return 1;
	    }
	    // arrays of version matches to match against the most specific if nothing else matches
	    int versionIndex=0;
	    // versionIndex is left at the first segment neither file matches, or at the target's
	    // length. The loop below starts there.
	    for (versionIndex=0; versionIndex<matchAgainst.getVersionInfoLength(); versionIndex++) {
	    	boolean file1Match = matchAgainst.getVersionInfo(versionIndex).equals(file1.getVersionInfo(versionIndex));
	    	boolean file2Match = matchAgainst.getVersionInfo(versionIndex).equals(file2.getVersionInfo(versionIndex));
	    	if (file1Match && !file2Match) return -1;
	    	else if (!file1Match && file2Match) return 1;
	    	else if (!file1Match && !file2Match) break; // continue down precedence
	    }
	    
	    // check if the parts beyond the match are numeric, if so, sorting is completed
	    int versionsToCheck = Math.max(file1.getVersionInfoLength(), file2.getVersionInfoLength());
	    // Beyond the matched prefix, the higher number ranks first. With target "2", "2_10" beats
	    // "2_3". A missing or text segment counts as -1 and loses to a number.
	    for (int i=versionIndex; i<versionsToCheck; i++) {
	    	if (file1.isVersionInfoInt(i) || file2.isVersionInfoInt(i)) {
	    		int v1 = file1.getVersionInfoInt(i);
	    		int v2 = file2.getVersionInfoInt(i);
	    		if (v1 > v2) return -1;
	    		else if (v2 > v1) return 1;
	    		else if (v1 < 0 && v2 < 0) break; // continue down the precedence, no value
	    	}
	    	else {
	    		// Text segments rank present before missing, then in reverse case-insensitive
	    		// order.
	    		String v1 = file1.getVersionInfo(i);
	    		String v2 = file2.getVersionInfo(i);
	    		if (v1 != null && v2 == null) return -1;
	    		else if (v1 == null && v2 != null) return 1;
	    		else if (v1 == null && v2 == null) break; // continue down precedence
	    		
	    		if (!v1.equals(v2))
	    			return v1.compareToIgnoreCase(v2) * -1;
	    	}
	    }
	    
	    // --- locale fields where the latter notation takes precedence over earlier
	    // check the earlier location, then full locale field
	    int matchLocaleLength = matchAgainst.getLocaleInfoLength();
	    int file1NumLocales = file1.getLocaleInfoLength();
	    int file2NumLocales = file2.getLocaleInfoLength();
	    int localeMatchIndex=0;
	    
	    // match against the parts we're looking for
	    for (localeMatchIndex=0; localeMatchIndex<matchLocaleLength; localeMatchIndex++) {
	    	// Locale segments are matched in order. The loop stops at the first segment neither
	    	// file matches.
	    	boolean file1Match = matchAgainst.getLocaleInfo(localeMatchIndex).equals(file1.getLocaleInfo(localeMatchIndex));
	    	boolean file2Match = matchAgainst.getLocaleInfo(localeMatchIndex).equals(file2.getLocaleInfo(localeMatchIndex));
	    	if (file1Match && !file2Match) return -1;
	    	else if (!file1Match && file2Match) return 1;
	    	else if (!file1Match && !file2Match) break; // continue down precedence
	    }
	    
	    // fewer locale segments rank first
	    if (file1NumLocales < file2NumLocales) return -1;
	    if (file1NumLocales > file2NumLocales) return 1;
	    
	    // Unlike versions, locale text at the stop index sorts in ascending order.
	    String locale1 = file1.getLocaleInfo(localeMatchIndex);
	    String locale2 = file2.getLocaleInfo(localeMatchIndex);
	    if (locale1 != null && locale2 != null) return locale1.compareToIgnoreCase(locale2);
	    
	    
	    // all the info matches, Sort directories before files
	    if (file1.getFile() != null && file2.getFile() != null) {
		    // Ties go to directories before files, which is possible only when both entries were
		    // built from Files.
		    if (file1.getFile().isDirectory() && !file2.getFile().isDirectory()) return -1;
		    if (!file1.getFile().isDirectory() && file2.getFile().isDirectory()) return 1;
		    
		    // sort by extension, link files last
		    if (IOpenGearHelpManager.TYPE_LINK_FILE.equals(file1.getExtension()) && !IOpenGearHelpManager.TYPE_LINK_FILE.equals(file2.getExtension())) return 1;
		    // ".helplink" files sort after every other extension; the comparison includes the dot.
		    if (!IOpenGearHelpManager.TYPE_LINK_FILE.equals(file1.getExtension()) && IOpenGearHelpManager.TYPE_LINK_FILE.equals(file2.getExtension())) return -1;
		    
	    	// all else fails, sort by name
	    	return file1.getFile().getName().compareToIgnoreCase(file2.getFile().getName()) * -1;
	    }
	    else
	    	return 0;
    }

}
