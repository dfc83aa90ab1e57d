/* Stand-in for the maker's connection library: a memory cache of resources fetched by URL. */
package com.tallarix.common.connection.util.cache;

import java.io.IOException;
import java.io.InputStream;
import java.net.URL;
import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;

public class HttpInfoCache implements ICacheableInfoFactory {
	private static final HttpInfoCache DEFAULT = new HttpInfoCache();
	private final Map<String, byte[]> cache = new ConcurrentHashMap<>();

	public static HttpInfoCache getDefault() {
		return DEFAULT;
	}

	@Override
	public ICacheableInfo getCacheableInfo(String url) {
		return new ICacheableInfo() {
			public void setSticky(boolean sticky) {
			}

			public ConnectionInfo attemptConnection(boolean useCache) throws IOException {
				byte[] data = useCache ? cache.get(url) : null;
				if (data == null) {
					try (InputStream in = new URL(url).openStream()) {
						data = in.readAllBytes();
					}
					cache.put(url, data);
				}
				return new ConnectionInfo(data);
			}
		};
	}
}
