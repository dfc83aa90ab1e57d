/* Stand-in for the maker's frame library: where a card's or frame's tree icon comes from. */
package com.tallarix.gear.device;

import java.io.IOException;
import java.io.InputStream;
import java.net.URL;

public interface IDeviceImageData {
	boolean isInitialized();

	void doInit();

	String getImageDataID();

	URL getImageURL() throws IOException;

	InputStream getImageInputStream() throws IOException;

	boolean isStatusOverlayHidden();
}
