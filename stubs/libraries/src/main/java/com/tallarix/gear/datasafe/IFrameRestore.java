/* Stand-in for the maker's data-safe library: a restore of saved params to the cards of one frame. */
package com.tallarix.gear.datasafe;

import com.tallarix.gear.upload.IFileUploadDialog;

import java.io.IOException;

public interface IFrameRestore {
	/** The number of param values to write. */
	int getTotalWork();

	String getName();

	/** Writes the values, reporting each card through updateStatus and the values written so far through updateProgress. */
	void sendRestore(IFileUploadDialog dialog) throws IOException;
}
