/* Stand-in for the maker's frame library: a cache that serves eo:// URLs from a card's external objects and others over HTTP. */
package com.tallarix.gear.device;

import com.tallarix.common.connection.util.cache.ConnectionInfo;
import com.tallarix.common.connection.util.cache.HttpInfoCache;
import com.tallarix.common.connection.util.cache.ICacheableInfo;
import com.tallarix.common.connection.util.cache.ICacheableInfoFactory;

import java.io.IOException;

public class EOInfoCacheFactory implements ICacheableInfoFactory {
	public IExternalObjectFetcher getFetcher() {
		return null;
	}

	public ICacheableInfoFactory getDefaultFactory() {
		return HttpInfoCache.getDefault();
	}

	@Override
	public ICacheableInfo getCacheableInfo(String url) {
		if (!url.startsWith("eo://")) {
			return getDefaultFactory().getCacheableInfo(url);
		}
		return new ICacheableInfo() {
			public void setSticky(boolean sticky) {
			}

			public ConnectionInfo attemptConnection(boolean useCache) throws IOException {
				IExternalObjectFetcher fetcher = getFetcher();
				ExternalObject eo = fetcher == null ? null : fetcher.getExternalObject(Integer.parseInt(url.substring(5)));
				if (eo == null) {
					throw new IOException("No external object " + url);
				}
				return new ConnectionInfo(eo.getData());
			}
		};
	}
}
