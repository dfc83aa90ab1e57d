package com.tallarix.gear.rice.help.internal;

import java.io.File;
import java.io.FilenameFilter;

/**
 * A filter used to determine which types of help files are allowed
 * to be recognized by the system.  This <code>FilenameFilter</code>
 * excludes all file names starting with <code>.</code> or <code>_</code>
 *
 */
public class AllowedTypesFilter implements FilenameFilter
{
	private String[] fileTypes;
	private String prefix;
	private boolean allowDirectories;
	
	/**
	 * Constructor that takes an allowed prefix, via the name of the file.
	 * The filter specified file extensions within the fileTypes parameter.
	 * 
	 * To filter only to the extension, <code>prefix</code> should be a
	 * <code>null</code> value.
	 * 
	 * @param prefix			The prefix allowed by this filter
	 * @param fileTypes	The file extensions allowed by this filter.
	 * @param allowDirectories	Determines if directories should be included.
	 */
	public AllowedTypesFilter(String prefix, String[] fileTypes, boolean allowDirectories) {
		// The prefix and types are lower-cased once here, and accept lower-cases the name.
		// Matching is therefore case-insensitive.
		if (prefix != null) prefix = prefix.toLowerCase();
		this.prefix = prefix;

		// lower case
		if (fileTypes != null) {
			String[] fixedFileTypes = new String[fileTypes.length];
			for (int i=0; i<fileTypes.length; i++) {
				// A null type becomes "", which never matches: extensions are either null or start
				// with a dot.
				if (fileTypes[i] != null)
					fixedFileTypes[i] = fileTypes[i].toLowerCase();
				else
					fixedFileTypes[i] = "";
			}
			fileTypes = fixedFileTypes;
		}
		else
			fileTypes = new String[0];
		
		this.fileTypes = fileTypes;
		this.allowDirectories = allowDirectories;
	}
	
	/**
	 * Docs inherited.
	 */
	public boolean accept(File dir, String name) {
		// Names starting with "." or "_" are rejected first, directories included.
		if (name != null && 
			!name.startsWith(".") && !name.startsWith("_")) {
			
			// convert name to lowercase for comparison
			String lowerName = name.toLowerCase();
			if (prefix != null && !lowerName.startsWith(prefix)) {
				return false;
			}
			
			File fileForm = new File(dir, name);
			// Directories skip the extension check, but the prefix still applies to them.
			if (fileForm.isDirectory()) return allowDirectories;
			
			// The extension keeps its dot, e.g. "manual.pdf" gives ".pdf". A name with no dot
			// gives null and never matches.
			String ext = getExtension(lowerName);
			for (int i=0; i < fileTypes.length; i++) {
				if (fileTypes[i].equals(ext))
					return true;
			}
		}
		
		return false;
	}

	/**
	 * Take a file and return it's extension (if any)
	 * @param name	The name to consider, also used to get the extension if one is defined
	 * 
	 * @return		The extension included on the file, if there's no extension, a <code>null</code> 
	 * 				value is returned.
	 */
	public String getExtension(String name)
    {
		if (name != null) {
		    int dotIndex = name.lastIndexOf('.');
		    if (dotIndex >= 0)
		    {
		    	return name.substring(dotIndex).toLowerCase();
		    }
		}
		return null;
    }
}
