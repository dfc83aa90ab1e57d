/* Stand-in for the maker's upload library: sends an upload file to a card over its frame connection. */
package com.tallarix.gear.upload;

import com.tallarix.gear.device.OgpDevice;
import com.tallarix.gear.ogp.FileUpload;

import java.io.IOException;
import java.nio.file.Files;

public class FileSenderOGP extends FileSender {
	private final OgpDevice device;
	private final String rebootOption;

	public FileSenderOGP(OgpDevice device, String destination, FileUpload upload, boolean rebootRecommended) throws IOException {
		super(destination, Files.readAllBytes(upload.getFile().toPath()));
		this.device = device;
		this.rebootOption = rebootRecommended ? upload.getRebootOption() : "NONE";
	}

	/** The frame takes the file in one go, so it cannot be cancelled once started. */
	@Override
	protected String send() throws IOException {
		dialog.setCancelEnabled(false);
		return device.upload(data, dialog::updateProgress);
	}

	@Override
	public String getRebootOption() {
		return rebootOption;
	}
}
