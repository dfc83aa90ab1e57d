/* Stand-in for the maker's upload library: where a file transfer reports its progress and learns of a cancel. */
package com.tallarix.gear.upload;

import java.io.IOException;

public interface IFileUploadDialog {
	void cancel();

	String getStatus();

	boolean isCancelled();

	boolean isVisible();

	String sendFile(IFileSender sender) throws IOException;

	void setCancelEnabled(boolean enable);

	void setVisible(boolean visible);

	void updatePercent(int percent);

	/** The bytes (or items) sent so far. */
	void updateProgress(int sent);

	void updateStatus(String text);
}
