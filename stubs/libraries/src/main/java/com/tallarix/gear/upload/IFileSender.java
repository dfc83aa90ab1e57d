/* Stand-in for the maker's upload library: sends one file to one card; run() reports to the dialog and always ends with dialog.setVisible(false). */
package com.tallarix.gear.upload;

import java.io.IOException;

public interface IFileSender extends Runnable {
	void setDialog(IFileUploadDialog dialog);

	String getDestination();

	/** What went wrong in run(), or null. */
	IOException getException();

	/** The card's answer: "OK ...", "WARN ..." or "ERROR ...". */
	String getReturnString();

	long getFileLength();

	/** "AUTO" (reboot at once), "PROMPT" (ask the user) or "NONE". */
	String getRebootOption();
}
