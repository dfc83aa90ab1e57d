/* Stand-in for the maker's connection library: one cached resource, fetched on first use. */
package com.tallarix.common.connection.util.cache;

import java.io.IOException;

public interface ICacheableInfo {
	void setSticky(boolean sticky);

	ConnectionInfo attemptConnection(boolean useCache) throws IOException;
}
