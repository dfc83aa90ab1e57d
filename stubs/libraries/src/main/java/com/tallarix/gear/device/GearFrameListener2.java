/* Stand-in for the maker's frame library: a frame listener that also hears named property changes. */
package com.tallarix.gear.device;

public interface GearFrameListener2 extends GearFrameListener {
	void propertyUpdated(String propertyName, Object oldValue, Object newValue);
}
