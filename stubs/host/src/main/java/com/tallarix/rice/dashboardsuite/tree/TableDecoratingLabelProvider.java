/* Stand-in for the maker's dashboard suite: a table label provider whose column 0 goes through a label decorator. */
package com.tallarix.rice.dashboardsuite.tree;

import org.eclipse.jface.viewers.ILabelDecorator;
import org.eclipse.jface.viewers.ILabelProviderListener;
import org.eclipse.jface.viewers.ITableLabelProvider;
import org.eclipse.jface.viewers.LabelProvider;
import org.eclipse.swt.graphics.Image;

public class TableDecoratingLabelProvider extends LabelProvider implements ITableLabelProvider {
	private final ITableLabelProvider provider;
	private final ILabelDecorator decorator;

	public TableDecoratingLabelProvider(ITableLabelProvider provider, ILabelDecorator decorator) {
		this.provider = provider;
		this.decorator = decorator;
	}

	public Image getColumnImage(Object element, int columnIndex) {
		Image image = provider.getColumnImage(element, columnIndex);
		if (columnIndex == 0 && decorator != null) {
			Image decorated = decorator.decorateImage(image, element);
			if (decorated != null)
				return decorated;
		}
		return image;
	}

	public String getColumnText(Object element, int columnIndex) {
		String text = provider.getColumnText(element, columnIndex);
		if (columnIndex == 0 && decorator != null) {
			String decorated = decorator.decorateText(text, element);
			if (decorated != null)
				return decorated;
		}
		return text;
	}

	public Image getImage(Object element) {
		return getColumnImage(element, 0);
	}

	public String getText(Object element) {
		return getColumnText(element, 0);
	}

	public void addListener(ILabelProviderListener listener) {
		super.addListener(listener);
		provider.addListener(listener);
		if (decorator != null)
			decorator.addListener(listener);
	}

	public void removeListener(ILabelProviderListener listener) {
		super.removeListener(listener);
		provider.removeListener(listener);
		if (decorator != null)
			decorator.removeListener(listener);
	}

	public void dispose() {
		provider.dispose();
		if (decorator != null)
			decorator.dispose();
		super.dispose();
	}
}
