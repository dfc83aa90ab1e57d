package com.tallarix.gear.rice.help;

import java.io.File;

/**
 * Provides a means of prompting the user.
 * 
 */
public interface IFileReplaceConfirm 
{
	/**
	 * Prompts the user to see if the file can be replaced.
	 * @param exisingFile The file that's being replaced.
	 * @return <code>true</code> if source file should replace existing file
	 */
	public abstract boolean confirmReplace(File existingFile);
	
	/**
	 * 
	 * @return	<code>true</code> if the prompt was canceled, in which case the file 
	 * replace operation should end
	 */
	public abstract boolean isCanceled();
	
	/**
	 * 
	 * @return <code>true</code> if the prompt returned that this file and all
	 * future files shall be replaced.
	 */
	public abstract boolean isReplaceAll();
}
