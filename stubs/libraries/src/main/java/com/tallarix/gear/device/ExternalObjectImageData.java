/* Stand-in for the maker's frame library: icon data held in a card's external object. */
package com.tallarix.gear.device;

import com.tallarix.gear.param.ObjectID;

import java.io.ByteArrayInputStream;
import java.io.IOException;
import java.io.InputStream;
import java.net.URL;

public class ExternalObjectImageData implements IDeviceImageData {
	private final ObjectID id;
	private final IExternalObjectFetcher fetcher;
	private final String baseURL;
	private ExternalObject object;
	private boolean initialized;

	public ExternalObjectImageData(ObjectID id, IExternalObjectFetcher fetcher, String baseURL) {
		this.id = id;
		this.fetcher = fetcher;
		this.baseURL = baseURL;
	}

	public ExternalObjectImageData(ExternalObject object) {
		this(new ObjectID(object.getId()), null, null);
		this.object = object;
		this.initialized = true;
	}

	public boolean isInitialized() {
		return initialized;
	}

	public void doInit() {
		if (fetcher != null) {
			object = fetcher.getExternalObject(id.intValue());
		}
		initialized = true;
	}

	public String getImageDataID() {
		return (baseURL == null ? "" : baseURL) + "eo://" + id;
	}

	public URL getImageURL() throws IOException {
		return null;
	}

	public InputStream getImageInputStream() throws IOException {
		if (object == null) {
			throw new IOException("No external object " + id);
		}
		return new ByteArrayInputStream(object.getData());
	}

	public boolean isStatusOverlayHidden() {
		return false;
	}
}
