/* Stand-in for the maker's OGLML page library: an element that shows a URL. */
package com.tallarix.common.oglml.utils;

public interface IUrlAcceptor {
	void setUrl(String url);
}
