/* Stand-in for the maker's dashboard suite: name and icon of tree nodes (and of wrapped ones) in column 0. */
package com.tallarix.rice.dashboardsuite.tree;

import com.tallarix.rice.dashboardsuite.util.IImageDescriptorProvider;

import org.eclipse.jface.resource.ImageDescriptor;
import org.eclipse.jface.resource.JFaceResources;
import org.eclipse.jface.resource.LocalResourceManager;
import org.eclipse.jface.viewers.ITableLabelProvider;
import org.eclipse.jface.viewers.LabelProvider;
import org.eclipse.swt.graphics.Image;

public class TreeParentLabelProvider extends LabelProvider implements ITableLabelProvider {
	private final LocalResourceManager resources = new LocalResourceManager(JFaceResources.getResources());

	public Image getColumnImage(Object element, int columnIndex) {
		if (columnIndex != 0)
			return null;
		Object o = element instanceof GenericWrapper ? ((GenericWrapper) element).getWrapped() : element;
		if (o instanceof IImageDescriptorProvider) {
			ImageDescriptor d = ((IImageDescriptorProvider) o).getImageDescriptor(16);
			if (d != null)
				return resources.create(d);
		}
		return null;
	}

	public String getColumnText(Object element, int columnIndex) {
		if (columnIndex != 0 || !(element instanceof TreeObject))
			return "";
		String name = ((TreeObject) element).getDisplayName();
		return name != null ? name : "";
	}

	public Image getImage(Object element) {
		return getColumnImage(element, 0);
	}

	public String getText(Object element) {
		return getColumnText(element, 0);
	}

	public void dispose() {
		resources.dispose();
		super.dispose();
	}
}
