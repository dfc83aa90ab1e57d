/* Stand-in for the maker's upload library: POSTs a file to a card's HTTP upload URL. */
package com.tallarix.gear.upload;

import com.tallarix.gear.ogp.FileUpload;

import java.io.File;
import java.io.IOException;
import java.io.OutputStream;
import java.net.HttpURLConnection;
import java.net.URL;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;

public class FileSenderHTTP extends FileSender {
	private final String uploadURL;
	private final String rebootOption;

	public FileSenderHTTP(String uploadURL, String destination, File file) throws IOException {
		super(destination, Files.readAllBytes(file.toPath()));
		this.uploadURL = uploadURL;
		String option;
		try {
			option = new FileUpload(file).getRebootOption();
		} catch (IOException e) {
			option = "NONE";
		}
		rebootOption = option;
	}

	@Override
	protected String send() throws IOException {
		HttpURLConnection c = (HttpURLConnection) new URL(uploadURL).openConnection();
		c.setRequestMethod("POST");
		c.setDoOutput(true);
		c.setFixedLengthStreamingMode(data.length);
		c.setRequestProperty("Content-Type", "application/octet-stream");
		try (OutputStream out = c.getOutputStream()) {
			for (int off = 0; off < data.length; off += 4096) {
				if (dialog.isCancelled()) {
					c.disconnect();
					throw new IOException("Cancelled");
				}
				int n = Math.min(4096, data.length - off);
				out.write(data, off, n);
				dialog.updateProgress(off + n);
			}
		}
		dialog.setCancelEnabled(false);
		if (c.getResponseCode() != HttpURLConnection.HTTP_OK) {
			throw new IOException("HTTP " + c.getResponseCode() + " from " + uploadURL);
		}
		return new String(c.getInputStream().readAllBytes(), StandardCharsets.UTF_8).trim();
	}

	@Override
	public String getRebootOption() {
		return rebootOption;
	}
}
