/* Stand-in for the maker's frame library: a card listener that also hears named property changes. */
package com.tallarix.gear.device;

public interface DeviceListener2 extends DeviceListener {
	void propertyUpdated(String propertyName, Object oldValue, Object newValue);
}
