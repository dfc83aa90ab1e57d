/* Stand-in for the maker's frame library: fetches a card's external objects (stored blobs such as images). */
package com.tallarix.gear.device;

public interface IExternalObjectFetcher {
	ExternalObject getExternalObject(int id);
}
