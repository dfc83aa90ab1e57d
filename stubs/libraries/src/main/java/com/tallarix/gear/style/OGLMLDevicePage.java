/* Stand-in for the maker's OGLML device page: the card's params below the elements of its XML layout. */
package com.tallarix.gear.style;

import com.tallarix.common.oglml.ILayoutDescriptor;
import com.tallarix.common.oglml.IXMLLayoutDescriptor;
import com.tallarix.common.oglml.selection.ISelectionInfo;
import com.tallarix.gear.dashlight.StructuredDevicePage;
import com.tallarix.gear.device.Device;
import com.tallarix.gear.ui.impl.DeviceUIResourceService;

import org.w3c.dom.Element;

/**
 * The layout is the given descriptor, else the one at the given URL, else the card's own layout for the editor
 * type ("default" or "wizard"). Without any, only the params are shown.
 */
public class OGLMLDevicePage extends StructuredDevicePage {
	private static final long serialVersionUID = 1L;

	public OGLMLDevicePage(Object owner, Element memento, Device device, boolean locked, boolean showLoad, ISelectionInfo selection) {
		this(owner, memento, device, "default", locked, showLoad, selection);
	}

	public OGLMLDevicePage(Object owner, Element memento, Device device, String editorType, boolean locked, boolean showLoad, ISelectionInfo selection) {
		super(memento, device, xml(DeviceUIResourceService.getSingleton().getUIResources(device).getLayoutDescriptor(null, editorType, true)), locked, showLoad, selection);
	}

	public OGLMLDevicePage(Object owner, Element memento, Device device, IXMLLayoutDescriptor layout, String oglmlURL, boolean locked, boolean showLoad, ISelectionInfo selection) {
		super(memento, device, layout != null ? layout : xml(DeviceUIResourceService.getSingleton().getUIResources(device).getLayoutDescriptor(oglmlURL)), locked, showLoad, selection);
	}

	private static IXMLLayoutDescriptor xml(ILayoutDescriptor descriptor) {
		return descriptor instanceof IXMLLayoutDescriptor ? (IXMLLayoutDescriptor) descriptor : null;
	}
}
