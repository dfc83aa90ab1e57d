/* Stand-in for the maker's connection library: runs queued work off the caller's thread. */
package com.tallarix.common.connection.util;

public interface IQueueThread {
	void invokeLater(Runnable runnable);
}
