/* Stand-in for the maker's connection library: hands out cache entries for URLs. */
package com.tallarix.common.connection.util.cache;

public interface ICacheableInfoFactory {
	ICacheableInfo getCacheableInfo(String url);
}
