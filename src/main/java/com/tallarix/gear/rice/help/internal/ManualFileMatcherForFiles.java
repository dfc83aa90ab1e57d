/*
 * Adapts ManualFileMatcher to plain File objects so a file list can be sorted against one target
 * manual.
 */
package com.tallarix.gear.rice.help.internal;

import java.io.File;
import java.util.Comparator;

/**
 * Provides a simple <code>File</code> check using the <code>ManualFileMatcher</code>.
 * 
 */
public class ManualFileMatcherForFiles implements Comparator<File>
{
	private ManualFileMatcher matcher;
	
	public ManualFileMatcherForFiles(ManualFile checkAgainst) {
		matcher = new ManualFileMatcher(checkAgainst);
	}

	public int compare(File o1, File o2)
    {
	    // Each file name is parsed into a new ManualFile on every comparison.
	    ManualFile f1 = new ManualFile(o1);
	    ManualFile f2 = new ManualFile(o2);
	    return matcher.compare(f1, f2);
    }

}
