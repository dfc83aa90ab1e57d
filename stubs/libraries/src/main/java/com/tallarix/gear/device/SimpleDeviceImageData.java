/* Stand-in for the maker's frame library: icon data read from a URL. */
package com.tallarix.gear.device;

import java.io.IOException;
import java.io.InputStream;
import java.net.URL;

/**
 * Holds a URL string as both image ID and stream source; always reports itself initialized.
 */
public class SimpleDeviceImageData implements IDeviceImageData {
	private final String url;
	private final boolean statusOverlayHidden;

	public SimpleDeviceImageData(String url, boolean statusOverlayHidden) {
		this.url = url;
		this.statusOverlayHidden = statusOverlayHidden;
	}

	public boolean isInitialized() {
		return true;
	}

	public void doInit() {
	}

	public String getImageDataID() {
		return url;
	}

	public URL getImageURL() throws IOException {
		return new URL(url);
	}

	public InputStream getImageInputStream() throws IOException {
		return getImageURL().openStream();
	}

	public boolean isStatusOverlayHidden() {
		return statusOverlayHidden;
	}
}
