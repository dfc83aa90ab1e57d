/*
 * Wraps a found help file as an Eclipse help resource whose href is the file's URL in external
 * form; its label is either the file name without its extension or a supplied device name. Both
 * constructors throw NullPointerException when the file is null, and equality and hashing use only
 * the href, so two resources for the same file count as one in a set.
 */
package com.tallarix.gear.rice.help.internal;

import java.io.File;
import java.net.MalformedURLException;

import org.eclipse.help.IHelpResource;

public class DeviceHelpResource implements IHelpResource {

	private String helpURL;
	private String label;
	
	public DeviceHelpResource(File foundFile)
		throws NullPointerException, MalformedURLException {
		
		if (foundFile != null) {
			helpURL = foundFile.toURI().toURL().toExternalForm();
			
			// file name is the same as the label
			label = removeExtension(foundFile.getName());
		}
		else
			throw new NullPointerException("No help resource file.");
	}

	/**
	 * Only a dot after the first character counts, so "EC2180.pdf" gives "EC2180" while
	 * ".helplink" is returned whole.
	 */
	private String removeExtension(String fileName)
	{
		int lastDot = fileName.lastIndexOf('.');
		if (lastDot > 0)
			return fileName.substring(0, lastDot);
		
		return fileName;
	}
	
	/**
	 * 
	 * @param deviceName
	 * @param foundFile
	 * @throws NullPointerException
	 * @throws MalformedURLException
	 */
	public DeviceHelpResource(String deviceName, File foundFile)
		throws NullPointerException, MalformedURLException {
		
		// A null device name gets the generic label "More information" rather than being left
		// null.
		if (deviceName != null)
			label = deviceName;
		else
			label = "More information";
			
		if (foundFile != null) {
			helpURL = foundFile.toURI().toURL().toExternalForm();
		}
		else
			throw new NullPointerException("No help resource file for " + deviceName + ".");
	}

	public String getHref() {
		return helpURL;
	}

	public String getLabel() {
		if (helpURL != null)
			return label;
		else
			return "Help resource not found";
	}
	
	public boolean equals(Object obj) {
		if (obj == null) return false;
		// Objects are equal when they have the same class name and the same href.
		if (this.getClass().getName().equals(obj.getClass().getName()) &&
				helpURL.equals(((DeviceHelpResource) obj).helpURL))
			return true;
		
		return false;
	}
	
	public int hashCode() {
		return helpURL.hashCode();
	}
}
