/* Stand-in for the maker's touch-screen device page for tall (portrait) screens: large rows, a narrow name column. */
package com.tallarix.gear.toucheditor;

import com.tallarix.common.oglml.selection.ISelectionInfo;
import com.tallarix.gear.device.Device;

import org.w3c.dom.Element;

public class TouchDeviceTallAspectPage extends TouchDevicePage {
	private static final long serialVersionUID = 1L;

	public TouchDeviceTallAspectPage(Object owner, Element memento, Device device, boolean locked, boolean showLoad, ISelectionInfo selection) {
		super(owner, memento, device, locked, showLoad, selection);
		getTable().getColumnModel().getColumn(0).setPreferredWidth(60);
		getTable().getColumnModel().getColumn(1).setPreferredWidth(140);
	}
}
