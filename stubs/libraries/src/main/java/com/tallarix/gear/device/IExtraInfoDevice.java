/* Stand-in for the maker's frame library: a card with extra text for its tool tip. */
package com.tallarix.gear.device;

public interface IExtraInfoDevice {
	String getExtraInfo();
}
