/* Stand-in for the maker's frame library: a frame listener told when the frame's user-rights identifiers change. */
package com.tallarix.gear.device;

public interface URMGearFrameListener extends GearFrameListener2 {
	void urmIdentifiersUpdated(GearFrame frame);
}
