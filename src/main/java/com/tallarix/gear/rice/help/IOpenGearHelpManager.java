package com.tallarix.gear.rice.help;

import java.io.File;
import java.io.IOException;
import java.net.URL;

/**
 * A loaded plugin that all of the openGear Device help get
 * grouped under.
 * 
 *
 */
public interface IOpenGearHelpManager
{
	/**
	 * The extension of help link files.
	 */
	public static final String TYPE_LINK_FILE = ".helplink";

	/**
	 * Grab help file
	 * @param device	Device name
	 * @param version	Device version
	 * @param locale	Locale to look for
	 * @return
	 * @throws Exception	When search fails
	 */
	File getOpenGearHelpFile(String device, String version, String locale) throws Exception;
	
	/**
	 * 
	 * @param device
	 * @param version
	 * @param locale
	 * @return
	 * @throws IOException
	 */
	File[] getOpenGearHelpFiles(String device, String version, String locale) throws IOException;

	/**
	 * @return		Returns the correct directory for the help files
	 * @throws IOException 
	 */
	File getHelpDirectory() throws IOException;

	/**
	 * Overwriting an existing file is left to the prompt. The device name, version and locale
	 * describe the manual being installed.
	 */
	public abstract void installHelpFile(File sourceFile, String deviceName,
			String deviceVersion, String deviceLocale,
			IFileReplaceConfirm prompt) throws IOException;

	/**
	 * Same as the File form, but the source is read from a URL.
	 */
	public abstract void installHelpFile(URL helpFileURL, String deviceName,
			String deviceVersion, String deviceLocale,
			IFileReplaceConfirm prompt) throws IOException;

	/**
	 * Install the help file into the help directory.  No naming convention checks or
	 * encoding is done.
	 * <p>
	 * Note: this call does not cause the Help Centre to re-index the manual files.
	 * 
	 * @param sourceFile
	 * @param replacePrompt
	 * @throws IOException
	 */
	public abstract void installHelpFile(File sourceFile,
			IFileReplaceConfirm replacePrompt) throws IOException;

	public abstract void installHelpFile(URL helpFileURL, IFileReplaceConfirm prompt)
			throws IOException;

	/**
	 * AllowedTypesFilter compares these entries against extensions that include the dot. Entries
	 * must therefore look like ".helplink", not "helplink".
	 */
	public abstract String[] getAllowedTypes();

	public abstract boolean isAllowed(File helpFile);

	// --- secondary help update listeners ---
	/**
	 * Add a listener to determine when the help files are updated.
	 * @param listener
	 */
	void addHelpUpdateListener(IHelpUpdateListener listener);

	/**
	 * Remove a listener to stop getting notices that help files have
	 * been modified.
	 * @param listener
	 */
	void removeHelpUpdateListener(IHelpUpdateListener listener);
}
