/* Stand-in for the maker's connection library: the content of a fetched resource. */
package com.tallarix.common.connection.util.cache;

import java.io.ByteArrayInputStream;
import java.io.InputStream;

public class ConnectionInfo {
	private final byte[] data;

	public ConnectionInfo(byte[] data) {
		this.data = data;
	}

	public InputStream getInputStream() {
		return new ByteArrayInputStream(data);
	}
}
