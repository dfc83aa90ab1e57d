/* Stand-in for the maker's upload library: an upload file (software for a card type), read from its header. */
package com.tallarix.gear.ogp;

import java.io.File;
import java.io.IOException;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.text.ParseException;
import java.text.SimpleDateFormat;
import java.util.Date;
import java.util.HashMap;
import java.util.Map;
import java.util.TimeZone;
import java.util.zip.CRC32;

/**
 * Format: "key: value" header lines up to the first empty line, then the data. Keys: products (card types,
 * comma-separated; required), version (major.minor; required), load-type (0 software, 1 firmware, 2 option
 * software, 3 option firmware, 10 product key, 11/16 OEM table; default 0), created ("yyyy-MM-dd HH:mm:ss",
 * UTC; default the file's date), reboot (auto, prompt or none; default prompt).
 */
public class FileUpload {
	private static final int MAX_HEADER = 4096;
	private final File file;
	private final Map<String, String> header = new HashMap<>();
	private final int version;
	private final int contentLength;
	private final int contentCrc;

	public FileUpload(File file) throws IOException {
		this.file = file;
		byte[] bytes = Files.readAllBytes(file.toPath());
		String text = new String(bytes, 0, Math.min(bytes.length, MAX_HEADER), StandardCharsets.ISO_8859_1);
		int pos = 0;
		int dataStart = -1;
		while (pos < text.length()) {
			int eol = text.indexOf('\n', pos);
			if (eol < 0) {
				break;
			}
			String line = text.substring(pos, eol).replace("\r", "");
			pos = eol + 1;
			if (line.isEmpty()) {
				dataStart = pos;
				break;
			}
			int colon = line.indexOf(':');
			if (colon <= 0) {
				break;
			}
			header.put(line.substring(0, colon).trim().toLowerCase(), line.substring(colon + 1).trim());
		}
		if (dataStart < 0 || !header.containsKey("products") || !header.containsKey("version")) {
			throw new IOException(file.getName() + " is not an upload file");
		}
		String[] v = header.get("version").split("\\.");
		try {
			version = (Integer.parseInt(v[0]) << 8) | (v.length > 1 ? Integer.parseInt(v[1]) & 0xff : 0);
		} catch (NumberFormatException e) {
			throw new IOException(file.getName() + ": bad version " + header.get("version"));
		}
		contentLength = bytes.length - dataStart;
		CRC32 crc = new CRC32();
		crc.update(bytes, dataStart, contentLength);
		contentCrc = (int) crc.getValue();
	}

	public File getFile() {
		return file;
	}

	/** The card types the file is for. */
	public String[] getProducts() {
		String[] products = header.get("products").split(",");
		for (int i = 0; i < products.length; i++) {
			products[i] = products[i].trim();
		}
		return products;
	}

	public int getLoadType() {
		String type = header.get("load-type");
		return type == null ? 0 : Integer.parseInt(type);
	}

	/** Major version in the high byte, minor in the low byte. */
	public int getVersion() {
		return version;
	}

	public String getFilename() {
		return file.getName();
	}

	public String getContentType() {
		switch (getLoadType()) {
		case 1:
			return "Firmware";
		case 2:
			return "Option Software";
		case 3:
			return "Option Firmware";
		case 10:
			return "Product Key";
		case 11:
		case 16:
			return "OEM Table";
		default:
			return "Software";
		}
	}

	public int getContentLength() {
		return contentLength;
	}

	public Date getCreationDate() {
		String created = header.get("created");
		if (created != null) {
			SimpleDateFormat format = new SimpleDateFormat("yyyy-MM-dd HH:mm:ss");
			format.setTimeZone(TimeZone.getTimeZone("UTC"));
			try {
				return format.parse(created);
			} catch (ParseException e) {
				// fall back to the file's date
			}
		}
		return new Date(file.lastModified());
	}

	public int getContentCrc() {
		return contentCrc;
	}

	/** "AUTO", "PROMPT" or "NONE". */
	public String getRebootOption() {
		String reboot = header.getOrDefault("reboot", "prompt").toUpperCase();
		return reboot.equals("AUTO") || reboot.equals("NONE") ? reboot : "PROMPT";
	}

	public boolean rebootRecommended() {
		return !"NONE".equals(getRebootOption());
	}
}
