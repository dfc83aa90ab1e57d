/* Stand-in for the maker's plain device page: the card's params without a layout. */
package com.tallarix.gear.dashlight;

import com.tallarix.common.oglml.selection.ISelectionInfo;
import com.tallarix.gear.device.Device;

import org.w3c.dom.Element;

public class DevicePage extends StructuredDevicePage {
	private static final long serialVersionUID = 1L;

	public DevicePage(Object owner, Element memento, Device device, boolean locked, boolean showLoad, ISelectionInfo selection) {
		super(memento, device, null, locked, showLoad, selection);
	}
}
