/* Stand-in for the maker's frame library: marks a card that may be removed even while online. */
package com.tallarix.gear.device;

public interface IAlwaysRemovableDevice {
}
