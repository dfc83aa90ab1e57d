/* Stand-in for the maker's connection library: an object whose connection settings can be replaced. */
package com.tallarix.common.connection;

public interface IUpdateableConnectable {
	boolean updateConnectionSettings(ConnectionSettings newSettings);
}
