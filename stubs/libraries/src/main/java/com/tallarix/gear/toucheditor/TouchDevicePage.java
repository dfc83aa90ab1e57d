/* Stand-in for the maker's touch-screen device page: the card's params in large rows. */
package com.tallarix.gear.toucheditor;

import com.tallarix.common.oglml.selection.ISelectionInfo;
import com.tallarix.gear.dashlight.StructuredDevicePage;
import com.tallarix.gear.device.Device;

import java.awt.Font;

import org.w3c.dom.Element;

/**
 * A structured page with no layout, an 18-point table font and 40-pixel rows.
 */
public class TouchDevicePage extends StructuredDevicePage {
	private static final long serialVersionUID = 1L;

	public TouchDevicePage(Object owner, Element memento, Device device, boolean locked, boolean showLoad, ISelectionInfo selection) {
		super(memento, device, null, locked, showLoad, selection);
		getTable().setFont(getTable().getFont().deriveFont(Font.PLAIN, 18f));
		getTable().setRowHeight(40);
	}
}
