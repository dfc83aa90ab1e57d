package com.tallarix.gear.rice.help.internal;

import java.io.File;
import java.util.Stack;

/**
 * The naming convention for openGear documentation files is:
 * <p>
 * <code>device name</code>-<code>firmware version</code>-<code>locale</code>.[pdf|htm]
 * 
 * <p>
 * The name convention does not allow for equipment with multiple names, if some device
 * wishes to support both names (i.e. EC 2180 & EC 2181) they should have seperate
 * manuals for each.
 * <p>
 * If two field are left out, the more generic and less informative, next most (generated)
 * "name", version, locale fields get used.  If not version is specified, the current documentation
 * is valid for future versions.
 * <p>
 * The convention is:<br>
 * <code>-</code>
 * <ol>
 * <li>Device Name <code>[*_]</code></li>
 * <li>Firware version info (Any dot-notation and extra information is included) <code>[*_]</code></li>
 * <li>Country code (not displayed) (always last code) (lower case) <code>[_*]</code></li>
 * </ol>
 * 
 * The "Version info" may contain other information like release candidate information,
 * peripheral device attached version, NTSC/PAL or file list information.
 * <p>
 * The version information supports major, minor, version displays.  Any "extra" information
 * (i.e.<code>ver2.3-441</code> a display of 2.3, the 441 gets ignored, but the string
 * will compare as higher than <code>ver2.3</code>).  If two files exist witout clear
 * guidance, the first one displayed is the least likely to containt the "extra" information
 * that will be used for sorting. 
 * <p>
 * The locale information is provided in code notation as two lower case characters.
 * <p>
 * Some of the items are unused, but considered valid.
 * <p>
 *
 */
public class ManualFile
{
	/**
	 * Each info array holds the lower-cased, "_"-separated pieces of one "-"-separated field. An
	 * array is null when its field is absent.
	 */
	private String name;
	private String[] versionInfo;
	private String[] localeInfo;
	private String[] deviceInfo;
	private File file;
	
	
	public ManualFile(String device, String version, String locale)
    {
		// The device must not be null. The name becomes the upper-cased device with "_" turned
		// into "-", e.g. "ab_c" becomes "AB-C".
		this(device.toUpperCase().replace('_', '-'), device, version, locale);
    }
	
	
    public ManualFile(String name, String device, String version, String locale)
    {
    	if (name != null) this.name = name;
    	if (device != null) {
    		// The \Q_\E pattern splits on a literal underscore, e.g. "xy_2" becomes ["xy", "2"].
    		deviceInfo = device.toLowerCase().split("\\Q_\\E");
    		// set name name to generated device name
    		if (this.name == null) this.name = generateDeviceName(device, version);
    	}
    	if (version != null) versionInfo = version.toLowerCase().split("\\Q_\\E");
    	if (locale != null) localeInfo = locale.toLowerCase().split("\\Q_\\E");
    }
    
    public ManualFile(String fileName)
    {
    	if (fileName != null) {
    		String vInfo = null;
    		// Only the last extension is dropped before splitting on "-". For example,
    		// "dev_a-1_2-en_ca.pdf" becomes ["dev_a", "1_2", "en_ca"].
    		String[] fileParts = removeExtension(fileName).split("\\Q-\\E");
    		deviceInfo = fileParts[0].toLowerCase().split("\\Q_\\E");
    		
    		// check if the file has a name in braces...
    		int partsInName=0;
    		// A display name in parentheses is taken from the trailing parts. For
    		// "dev-1_0-en-(My-Card).pdf", the parts "(My" and "Card)" give the name "My-Card" and
    		// partsInName 2.
    		if (fileParts.length >= 2) {
    			if (fileParts[fileParts.length-1].endsWith(")")) {
    				StringBuffer sb = new StringBuffer();
    				Stack<String> nameParts = new Stack<String>();
    				// The scan stops before index 0, so the device part is never taken as part of
    				// a name.
    				for (int i=fileParts.length-1; i>0; i--) {
    					partsInName++;
    					nameParts.push(fileParts[i]);
    					if (fileParts[i].startsWith("(")) break;
    				}
    				// If no part starts with "(", no name is set. partsInName still counts the
    				// scanned parts, which shrinks the room for version and locale.
    				if (nameParts.peek().startsWith("(")) {
    					while (!nameParts.empty()) {
    						if (sb.length() > 0) sb.append("-");
    						sb.append(nameParts.pop());
    					}
    				}
    				if (sb.length() > 0) 
    					name = sb.substring(1, sb.length()-1); // remove braces
    			}
    		}
        	
        	// Version and locale are read only when enough parts remain beyond the bracketed name.
        	// Their positions stay fixed at 1 and 2. In the example above, 5 parts give version
        	// ["1", "0"] and locale ["en"].
        	if (fileParts.length >= 2+partsInName) {
	        	vInfo = fileParts[1];
	        	versionInfo = fileParts[1].toLowerCase().split("\\Q_\\E");
        	}
        	if (fileParts.length >= 3+partsInName) {
        		localeInfo = fileParts[2].toLowerCase().split("\\Q_\\E");
        	}
        	
        	// set name name to generated device name if one was't specified
        	if (this.name == null) this.name = generateDeviceName(fileParts[0], vInfo);
    	}
    }
    
    public ManualFile(File file) {
    	// The file must not be null.
    	this(file.getName());
    	this.file = file;
    }

    /**
     * versionInfo is not used. The result keeps the case of deviceType and only swaps "_" for "-",
     * e.g. "Dev_a" becomes "Dev-a".
     */
    private String generateDeviceName(String deviceType, String versionInfo) {
    	// get the device name and start replacing the underscores with dashes
    	return deviceType.replace('_', '-');
	}

    
    /**
     * The name given in braces within the file name, or one generated from the device name.
     * @return
     */
	public String getName() {
		return name;
	}


	public int getVersionInfoLength() 
	{
		if (versionInfo == null) return 0;
		return versionInfo.length;
	}

	/**
	 * The pieces are rejoined with "_" in lower case, e.g. a version of "1_2B" comes back as
	 * "1_2b".
	 */
	public String getVersionInfo() {
		if (this.versionInfo == null) return null;
		
		StringBuffer sb = new StringBuffer();
		for (int i=0; i<getVersionInfoLength(); i++) {
			if (sb.length() > 0) sb.append("_");
			sb.append(getVersionInfo(i));
		}
		return sb.toString();
		
	}
	/**
	 * @param index	The start at 0.
	 * @return		The version segment at the specified <code>index</code> or
	 * <code>null</code> if no version segment exists
	 */
	public String getVersionInfo(int index)
	{
		// The index must not be negative; only the upper bound is checked.
		if (versionInfo != null && index < versionInfo.length)
			return versionInfo[index];
		else
			return null;
	}
	
	/**
	 * @param index	The start at 0.
	 * @return		The version segment at the specified <code>index</code> or
	 * <code>-1</code> if no version segment exists
	 */
	public int getVersionInfoInt(int index)
	{
		String info = getVersionInfo(index);
		if (info != null) {
			try {
				return Integer.parseInt(info);
			}
			catch (NumberFormatException nfe) {
				// Returns -1 for a missing segment and for non-numeric text such as "rc1".
				return -1;
			}
		}
		else
			return -1;
		}

	/**
	 * 
	 * @param index
	 * @return		<code>true</code> if the versio segment at the specified
	 * index has a numerical value.
	 */
	public boolean isVersionInfoInt(int index)
	{
		// Only values above zero count as numeric, so a segment of "0" is treated as text.
		return getVersionInfoInt(index) > 0;
	}
	
	/**
	 * @return 		The total number of sections of locale information.
	 */
	public int getLocaleInfoLength() 
	{
		if (localeInfo == null) return 0;
		return localeInfo.length;
	}
	
	/**
	 * @return		The text used for the locale for this particular manual.
	 */
	public String getLocaleInfo() {
		if (this.localeInfo == null) return null;
		
		StringBuffer sb = new StringBuffer();
		for (int i=0; i<getLocaleInfoLength(); i++) {
			if (sb.length() > 0) sb.append("_");
			sb.append(getLocaleInfo(i));
		}
		return sb.toString();

	}
	/**
	 * @param index	The start at 0.
	 * @return		The locale segment at the specified <code>index</code> or
	 * <code>null</code> if no locale segment exists
	 */
	public String getLocaleInfo(int index)
	{
		if (localeInfo != null && index < localeInfo.length)
			return localeInfo[index];
		else
			return null;
	}
	

	/**
	 * Get the number of segments in the whole device info string.
	 * @return
	 */
	public int getDeviceInfoLength() 
	{
		if (deviceInfo == null) return 0;
		return deviceInfo.length;
	}
	public String getDeviceInfo() {
		if (this.deviceInfo == null) return null;
		
		StringBuffer sb = new StringBuffer();
		for (int i=0; i<getDeviceInfoLength(); i++) {
			if (sb.length() > 0) sb.append("_");
			sb.append(getDeviceInfo(i));
		}
		return sb.toString();
		
	}
	/**
	 * @param index	The start at 0.
	 * @return		The device segment at the specified <code>index</code> or
	 * <code>null</code> if no device segment exists
	 */
	public String getDeviceInfo(int index)
	{
		if (deviceInfo != null && index < deviceInfo.length)
			return deviceInfo[index];
		else
			return null;
	}


	public File getFile() {
		return file;
	}
	
	public static String getExtension(String fileName)
    {
		if (fileName != null) {
		    int dotIndex = fileName.lastIndexOf('.');
		    if (dotIndex >= 0)
		    {
		    	return fileName.substring(dotIndex).toLowerCase();
		    }
		}
		return null;
    }

	public String getExtension()
    {
		// Returns null for directories and for instances not built from a File.
		if (this.file != null && !this.file.isDirectory())
			return ManualFile.getExtension(this.file.getName());
		else
			return null;
    }
	
	private String removeExtension(String fileName)
	{
		int lastDot = fileName.lastIndexOf('.');
		// A dot at index 0 keeps the whole name. Only the last extension is removed, e.g.
		// "a.b.pdf" becomes "a.b".
		if (lastDot > 0)
			return fileName.substring(0, lastDot);
		
		return fileName;
	}
}
