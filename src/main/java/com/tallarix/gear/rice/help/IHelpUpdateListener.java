package com.tallarix.gear.rice.help;

/**
 * A listener for when the help files have been updated.
 */
public interface IHelpUpdateListener 
{
	/**
	 * Notify the listener that the help files have been updated.
	 * @param manager
	 */
	public abstract void helpUpdated(IOpenGearHelpManager manager);

}
