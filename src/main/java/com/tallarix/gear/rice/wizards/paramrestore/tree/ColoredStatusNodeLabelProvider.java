/*
 * Renders the rows of a four-column device tree. The outer class pairs a nested label provider
 * with a decorator through its superclass and adds foreground colours. The nested provider
 * supplies the check-box and status icons and the version and status-message texts. Icons are
 * loaded by path from the plugin and cached per element and column so they can be disposed later.
 * The column indexes are shared as constants with DeviceSelectionTreeController, which creates its
 * columns in the same order.
 */
package com.tallarix.gear.rice.wizards.paramrestore.tree;

import com.tallarix.gear.rice.GearRicePlugin;
import com.tallarix.rice.dashboardsuite.tree.GenericWrapper;
import com.tallarix.rice.dashboardsuite.tree.GenericWrapperHierarchyNode;
import com.tallarix.rice.dashboardsuite.tree.TableDecoratingLabelProvider;
import com.tallarix.rice.dashboardsuite.tree.TreeParentLabelProvider;
import com.tallarix.rice.dashboardsuite.util.validator.IValidationStatusProvider;
import com.tallarix.rice.dashboardsuite.util.validator.ValidationStatus;

import java.util.HashMap;
import java.util.Map;

import org.eclipse.core.runtime.IStatus;
import org.eclipse.jface.resource.ImageDescriptor;
import org.eclipse.jface.viewers.ILabelDecorator;
import org.eclipse.jface.viewers.ITableColorProvider;
import org.eclipse.swt.SWT;
import org.eclipse.swt.graphics.Color;
import org.eclipse.swt.graphics.Image;
import org.eclipse.swt.widgets.Display;

public class ColoredStatusNodeLabelProvider extends
		TableDecoratingLabelProvider implements ITableColorProvider {

	/**
	 * Indexes follow the order in which DeviceSelectionTreeController.initializeTreeViewer creates
	 * its TreeColumns; column 0, the device name, falls through to the superclass.
	 */
	public static final int COLUMN_INDEX_VERSION = 1;
	
	public static final int COLUMN_INDEX_CHECKBOX = 2;
	
	public static final int COLUMN_INDEX_VALIDATION = 3;
	
	protected static class DeviceNodeLabelProvider extends TreeParentLabelProvider {
	
		/**
		 * Sizes each element's cached image array; an image produced for column 4 or higher would
		 * not be cached.
		 */
		private static final int NUM_COLUMNS = 4; 
		
		/**
		 * Keeps, per element, the last image created for each column; entries stay until dispose
		 * runs, so every element ever rendered stays referenced.
		 */
		private Map<Object, Image[]> imagesToDispose = new HashMap<Object, Image[]>();
		
		@Override
		public void dispose() {
			super.dispose();
			// Disposes every cached image still alive, skipping empty slots and images already
			// disposed by the asynchronous replacement step.
			for (Image[] images : imagesToDispose.values()) {
				for (Image image : images) {
					if (image != null && !image.isDisposed()) {
						image.dispose();
					}
				}
			}
			imagesToDispose.clear();
		}

		@Override
		public Image getColumnImage(final Object element, final int columnIndex) {
			Image retImage = null;
			if (columnIndex == COLUMN_INDEX_CHECKBOX) {
				if (element instanceof GenericWrapper) {
					// Builds the file suffix: an enabled checked node gives
					// "/icons/paramrestore/check-true.gif", and a disabled unchecked one gives
					// "check-false-dis.gif".
					String enabled = ((GenericWrapper)element).isCheckEnabled() ? ".gif" : "-dis.gif";  
					String state = null;
					// 1 = checked, 2 = partially checked, anything else = unchecked
					switch (((GenericWrapper)element).getCheckedState()) {
						case 1: {
							state = "check-true";
							break;
						}
						case 2: {
							// A partially checked node with no unchecked checkable entries left is
							// drawn as fully checked, the same rule the controller's cell modifier
							// uses in getValue.
							if (((GenericWrapper) element)
									.getUncheckedCheckableCount() == 0) {
								state = "check-true";
							} else {
								state = "check-partial";
							}
							break;
						}
						// Covers state 3, which DeviceNode and the controller use for unchecked,
						// and any other value.
						default : {
							state = "check-false";
						}
					}
					String imgName = "/icons/paramrestore/" + state + enabled;
					ImageDescriptor desc = GearRicePlugin.getImageDescriptor(imgName);
					// When no descriptor is found, no image is created, and the call falls through
					// to the superclass.
					if (desc != null) {
						retImage = desc.createImage();
					}
				}
			} else if (columnIndex == COLUMN_INDEX_VALIDATION) {
				if (element instanceof DeviceNode) {
					String imgName = null;
					ValidationStatus status = ((DeviceNode)element).getStatus();
					int severity = status.getSeverity();
					
					// Errors and severity 513 take the error icon; this test comes first, so an
					// error always wins over a warning. OK and info share the ok icon, and any
					// other status gets no icon.
					if (status.isError() || severity == 513) {
						imgName = "/icons/paramrestore/error.gif";
					} else if (status.isWarning()) {
						imgName = "/icons/paramrestore/warn.gif";
					} else if (severity == IStatus.OK || status.isInfo()) {
						imgName = "/icons/paramrestore/ok.gif";
					}
					if (imgName != null) {
						ImageDescriptor desc = GearRicePlugin
						.getImageDescriptor(imgName);
						if (desc != null) {
							retImage = desc.createImage();
						}
					}
				}
			}
			// Each new image replaces the one cached for the same element and column, so each call
			// creates one image and releases the previous one.
			if (retImage != null && columnIndex < NUM_COLUMNS) {
				Image[] images = imagesToDispose.get(element);
				if (images == null) {
					images = new Image[NUM_COLUMNS];
					imagesToDispose.put(element, images);
				}
				final Image oldImage = images[columnIndex];
				if (oldImage != null) {
					// The old image is disposed through the UI thread's queue rather than inline,
					// so it goes after the current label request; Display.getCurrent requires this
					// call to run on the UI thread.
					Display.getCurrent().asyncExec(new Runnable() {
						@Override
						public void run() {
							oldImage.dispose();
						}
					});
				}
				images[columnIndex] = retImage;
				return retImage;
			}
			return super.getColumnImage(element, columnIndex);
		}

		@Override
		public String getColumnText(Object element, int columnIndex) {
			// Any status provider, not only a DeviceNode, shows its status message in the
			// validation column.
			if (element instanceof IValidationStatusProvider && columnIndex == COLUMN_INDEX_VALIDATION) {

				return ((IValidationStatusProvider)element).getStatus().getMessage();
			} else if (columnIndex == COLUMN_INDEX_VERSION && element instanceof DeviceNode) {
				// The version column shows the node's version string only when one was set;
				// otherwise the superclass decides.
				String verInfo = ((DeviceNode)element).getVersionInfo();
				if (verInfo != null) {
					return verInfo;
				}
			}
			return super.getColumnText(element, columnIndex);
		}
		
	}
	
	public ColoredStatusNodeLabelProvider(ILabelDecorator decorator) {
		super(new DeviceNodeLabelProvider(), decorator);
	}
	
	@Override
	public Color getBackground(Object element, int columnIndex) {
		// Rows keep the viewer's default background.
		return null;
	}

	@Override
	public Color getForeground(Object element, int columnIndex) {
		// Error rows are greyed, with the validation column in red; hierarchy nodes with no
		// checkable entries below are greyed; all other rows get the default colour, signalled by
		// null.
		if (element instanceof IValidationStatusProvider) {
			IValidationStatusProvider provider = (IValidationStatusProvider) element;
			ValidationStatus status = provider.getStatus();
			if (status != null && status.isError()) {
				if (columnIndex == COLUMN_INDEX_VALIDATION) {
					return Display.getDefault().getSystemColor(SWT.COLOR_RED);
				}
				return Display.getDefault().getSystemColor(SWT.COLOR_WIDGET_NORMAL_SHADOW);
			}
		} else if(element instanceof GenericWrapperHierarchyNode) {
			if (((GenericWrapperHierarchyNode)element).getCheckableCount() == 0) {
				return Display.getDefault().getSystemColor(SWT.COLOR_WIDGET_NORMAL_SHADOW);
			}
		}
		return null;
	}
}
