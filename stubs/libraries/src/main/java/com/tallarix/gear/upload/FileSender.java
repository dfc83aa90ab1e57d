/* Stand-in for the maker's upload library: the part of a file sender that is the same for every way of sending. */
package com.tallarix.gear.upload;

import java.io.IOException;

abstract class FileSender implements IFileSender {
	protected final String destination;
	protected final byte[] data;
	protected IFileUploadDialog dialog;
	private IOException exception;
	private String returnString;

	FileSender(String destination, byte[] data) {
		this.destination = destination;
		this.data = data;
	}

	/** Sends the data and returns the card's answer. */
	protected abstract String send() throws IOException;

	@Override
	public void run() {
		try {
			dialog.setCancelEnabled(true);
			if (dialog.isCancelled()) {
				throw new IOException("Cancelled");
			}
			dialog.updateStatus("Sending to " + destination);
			returnString = send();
			dialog.updateStatus(returnString);
		} catch (IOException e) {
			exception = e;
			dialog.updateStatus("ERROR " + e.getMessage());
		} finally {
			dialog.setCancelEnabled(false);
			dialog.setVisible(false);
		}
	}

	@Override
	public void setDialog(IFileUploadDialog dialog) {
		this.dialog = dialog;
	}

	@Override
	public String getDestination() {
		return destination;
	}

	@Override
	public IOException getException() {
		return exception;
	}

	@Override
	public String getReturnString() {
		return returnString;
	}

	@Override
	public long getFileLength() {
		return data.length;
	}
}
