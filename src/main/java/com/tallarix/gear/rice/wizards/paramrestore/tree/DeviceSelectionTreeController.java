/*
 * Builds a filtered wrapper tree of devices from a source tree, validates each device, and drives
 * a TreeViewer that shows the result with optional check-box columns. parseTree runs once in the
 * constructor. It creates a DeviceNode for each device that passes validation, or for every device
 * when showInvalid is set. It groups these under hierarchy nodes and drops branches that keep no
 * nodes. It also indexes the nodes by device and records which new nodes match the view's expanded
 * objects. initializeTreeViewer binds a viewer afterwards. Check changes on any node are mirrored
 * to all nodes of the same device through property-change listeners and the cell modifier.
 */
package com.tallarix.gear.rice.wizards.paramrestore.tree;

import com.tallarix.gear.device.Device;
import com.tallarix.gear.rice.tree.IDeviceWrapper;
import com.tallarix.rice.dashboardsuite.tree.GenericWrapper;
import com.tallarix.rice.dashboardsuite.tree.GenericWrapperHierarchyNode;
import com.tallarix.rice.dashboardsuite.tree.TreeObject;
import com.tallarix.rice.dashboardsuite.tree.TreeParent;
import com.tallarix.rice.dashboardsuite.tree.TreeParentContentProvider;
import com.tallarix.rice.dashboardsuite.util.validator.IValidationStatusProvider;
import com.tallarix.rice.dashboardsuite.util.validator.IValidator;
import com.tallarix.rice.dashboardsuite.util.validator.IVersionInfoProvider;
import com.tallarix.rice.dashboardsuite.util.validator.ValidationStatus;

import java.util.Collection;
import java.util.HashMap;
import java.util.LinkedList;
import java.util.Map;

import org.eclipse.jface.util.IPropertyChangeListener;
import org.eclipse.jface.util.PropertyChangeEvent;
import org.eclipse.jface.viewers.CellEditor;
import org.eclipse.jface.viewers.CheckboxCellEditor;
import org.eclipse.jface.viewers.DoubleClickEvent;
import org.eclipse.jface.viewers.IBaseLabelProvider;
import org.eclipse.jface.viewers.ICellModifier;
import org.eclipse.jface.viewers.IDoubleClickListener;
import org.eclipse.jface.viewers.ILabelDecorator;
import org.eclipse.jface.viewers.ISelection;
import org.eclipse.jface.viewers.IStructuredSelection;
import org.eclipse.jface.viewers.TextCellEditor;
import org.eclipse.jface.viewers.TreeViewer;
import org.eclipse.swt.SWT;
import org.eclipse.swt.events.TreeEvent;
import org.eclipse.swt.events.TreeListener;
import org.eclipse.swt.widgets.Display;
import org.eclipse.swt.widgets.TreeColumn;
import org.eclipse.swt.widgets.TreeItem;
import org.eclipse.ui.PlatformUI;

public class DeviceSelectionTreeController {

	private static final String COLUMN_PROP_CHECKBOX = "Update";

	private boolean showInvalid;

	private boolean showCheckboxes;

	private TreeViewer treeViewer;

	/**
	 * One device can appear at several places in the source tree, so each device maps to every
	 * DeviceNode created for it.
	 */
	private Map<Device, Collection<GenericWrapper>> deviceWrappers = new HashMap<Device, Collection<GenericWrapper>>();

	private GenericWrapper selectorRoot;
	/**
	 * Filled during parseTree and applied to the viewer in initializeTreeViewer.
	 */
	private Collection<Object> expandedElements;

	private IBaseLabelProvider labelProvider;

	public DeviceSelectionTreeController(TreeObject root,
			Object[] viewExpandedObjects, IValidator<Device> validator,
			boolean showCheckboxes, boolean showInvalid) {
		this.showInvalid = showInvalid;
		this.showCheckboxes = showCheckboxes;
		this.expandedElements = new LinkedList<Object>();
		this.selectorRoot = parseTree(null, root, viewExpandedObjects, validator);
	}

	/**
	 * @return the selectorRoot
	 */
	public GenericWrapper getRoot() {
		return selectorRoot;
	}
	
	/**
	 * Refreshes only once a viewer has been bound; otherwise only the model changes.
	 */
	public void checkAll() {
		if (selectorRoot != null) {
			selectorRoot.setCheckedState(1);
			if (treeViewer != null) {
				treeViewer.refresh();
			}
		}
	}

	public void expandCheckedElements() {
		if (treeViewer != null) {
			Collection<DeviceNode> nodes = getCheckedDeviceNodes();
			if (nodes != null) {
				for (DeviceNode dn : nodes) {
					// Level 0 reveals the node by expanding its ancestors, without expanding the
					// node itself.
					treeViewer.expandToLevel(dn, 0);
				}
			}
		}
	}

	public void setCheckedDevices(Collection<Device> devices) {
		if (selectorRoot != null) {
			// The tree is cleared first, so only the given devices end up checked afterwards.
			selectorRoot.setCheckedState(3);
		}

		for (Device device : devices) {
			if (device != null) {
				Collection<GenericWrapper> nodes = deviceWrappers.get(device);
				if (nodes != null) {
					for (GenericWrapper objToCheck : nodes) {
						// Only nodes with a valid status are checked; every valid node of a device
						// is set, not just the first.
						if (objToCheck != null
								&& objToCheck instanceof IValidationStatusProvider
								&& ((IValidationStatusProvider) objToCheck)
										.getStatus().isValid()) {
							objToCheck.setCheckedState(1);
						}
					}
				}
			}
		}
		if (treeViewer != null) {
			treeViewer.refresh();
		}
	}

	public Collection<DeviceNode> getCheckedDeviceNodes() {
		Collection<DeviceNode> checkedDevices = new LinkedList<DeviceNode>();
		Collection<Collection<GenericWrapper>> allWrappers = deviceWrappers
				.values();

		for (Collection<GenericWrapper> wrapperCol : allWrappers) {
			if (wrapperCol != null) {
				for (GenericWrapper wrapper : wrapperCol) {
					if (wrapper instanceof DeviceNode
							&& ((DeviceNode) wrapper).getCheckedState() == 1) {
						checkedDevices.add((DeviceNode) wrapper);
						// Stops at the first checked node, so a device with two checked nodes is
						// returned once; the result order follows HashMap iteration.
						break;
					}
				}
			}
		}
		return checkedDevices;
	}

	protected void updateCheckedState(GenericWrapper source) {
		// Finds the device from the wrapped object, either directly or through its adapter, then
		// gives every other node of that device the source's state. A node that is disabled, or
		// already in that state, ignores the call, which ends the chain of events.
		int sourceState = source.getCheckedState();
		IDeviceWrapper obj = null;
		if (source.getWrapped() instanceof IDeviceWrapper) {
			obj = (IDeviceWrapper) source.getWrapped();
		}
		if (obj == null) {
			obj = source.getWrapped().getAdapter(
					IDeviceWrapper.class);
		}
		if (obj != null) {
			Collection<GenericWrapper> col = deviceWrappers.get(obj.getDevice());
			if (col != null) {
				for (GenericWrapper wrapper : col) {
					if (wrapper != source
							&& wrapper.getCheckedState() != sourceState) {
						wrapper.setCheckedState(sourceState);
					}
				}
			}
		}
	}

	private void addToMap(IDeviceWrapper wrapper, DeviceNode node) {
		Collection<GenericWrapper> col = deviceWrappers.get(wrapper
				.getDevice());
		if (col == null) {
			col = new LinkedList<GenericWrapper>();
			deviceWrappers.put(wrapper.getDevice(), col);
		}
		col.add(node);
	}

	/**
	 * Returns the wrapper kept for checkObject, or null when neither a device node nor a non-empty
	 * branch was made; the top-level call passes a null parent.
	 */
	private GenericWrapper parseTree(TreeParent parent, TreeObject checkObject,
			Object[] viewExpandedObjects, IValidator<Device> validator) {
		
		if (checkObject != null) {
			Object o = null;

			IDeviceWrapper wrapper = checkObject
					.getAdapter(IDeviceWrapper.class);
			if (wrapper != null && wrapper.getDevice() != null) {
	
				final ValidationStatus status = validator.isValid(wrapper
						.getDevice());
				// Every device is validated, even when invalid ones are then hidden.
				if (showInvalid || status.isValid()) {
					o = new DeviceNode(checkObject, wrapper, status);
					if (validator instanceof IVersionInfoProvider) {
						((DeviceNode)o).setVersionInfo(((IVersionInfoProvider)validator).getCurrentVersion(wrapper.getDevice()));
					}
					((GenericWrapper) o)
							.addPropertyChangeListener(new IPropertyChangeListener() {
								// Each node's check changes are propagated to its sibling nodes
								// for the same device.
								@Override
								public void propertyChange(
										PropertyChangeEvent event) {
									if (event != null
											&& "CheckState".equals(event
													.getProperty())
											&& event.getSource() instanceof GenericWrapper) {
										updateCheckedState((GenericWrapper) event
												.getSource());
									}
								}
							});
					addToMap(wrapper, (DeviceNode) o);
				}
			}
			if (checkObject instanceof TreeParent) {
				TreeObject[] children = ((TreeParent) checkObject).getChildren();
				// A device node can itself hold children; otherwise a new hierarchy node collects
				// them and is kept only if at least one child survived.
				GenericWrapper branch = (o != null ? (GenericWrapper) o : new GenericWrapperHierarchyNode(checkObject));
				for (TreeObject object : children) {
					if (object != null) {
						parseTree(branch, object, viewExpandedObjects,
								validator);							
					}
				}
				if (branch.hasChildren()) {
					o = branch;
				}
			}
			// The top-level result is returned, not attached; expanded objects are matched by
			// identity against the source object.
			if (o != null && parent != null) {
				parent.addChild((TreeObject) o);
				if (viewExpandedObjects != null) {
					for (Object obj : viewExpandedObjects) {
						if (obj == checkObject) {
							expandedElements.add(o);
							break;
						}
					}
				}
			}
			return (GenericWrapper) o;
		}
		return null;
	}

	public void initializeTreeViewer(final TreeViewer treeViewer) {
		this.treeViewer = treeViewer;
		// The label provider is created once and reused when the controller binds another viewer.
		if (labelProvider == null) {

		ILabelDecorator decorator = PlatformUI.getWorkbench()
			.getDecoratorManager().getLabelDecorator();

			labelProvider = new ColoredStatusNodeLabelProvider(decorator);
		}
		// Setup runs only when the viewer does not already use this provider, so binding the same
		// viewer again adds no second double-click listener or column set.
		if (treeViewer.getLabelProvider() != labelProvider) {
			treeViewer.setLabelProvider(labelProvider);
			treeViewer.setContentProvider(new TreeParentContentProvider());

			treeViewer.addDoubleClickListener(new IDoubleClickListener() {
				@Override
				public void doubleClick(DoubleClickEvent event) {
					ISelection incoming = event.getSelection();
					if (incoming instanceof IStructuredSelection) {
						IStructuredSelection selection = (IStructuredSelection) incoming;
						// Double-clicking an expandable row toggles its expansion.
						if (treeViewer.isExpandable(selection.getFirstElement())) {
							treeViewer.setExpandedState(
									selection.getFirstElement(), !treeViewer.getExpandedState(
											selection.getFirstElement()));
						}
					}
				}
			});

			// Columns are built only when the tree has none. For example, a 620-pixel tree gives
			// totalSize 500, a Device column of 325 and an Error/Warning column of 175.
			if (showCheckboxes && treeViewer.getTree().getColumnCount() == 0) {
				final int totalSize = treeViewer.getTree().getSize().x - 120;

				treeViewer.getTree().setHeaderVisible(true);
				treeViewer.getTree().setLinesVisible(true);

				TreeColumn column = new TreeColumn(treeViewer.getTree(),
						SWT.LEFT | SWT.FULL_SELECTION);
				column.setText("Device");
				column.setWidth((int) (totalSize * 0.65));

				column = new TreeColumn(treeViewer.getTree(), SWT.CENTER);
				column.setText("Version");
				column.setWidth(50);
				column = new TreeColumn(treeViewer.getTree(), SWT.CENTER);
				column.setText("");
				column.setWidth(18);

				column = new TreeColumn(treeViewer.getTree(), SWT.LEFT | SWT.FULL_SELECTION);
				column.setText("Error/Warning");
				column.setWidth((int) (totalSize * 0.35));

				// Properties are positional: "Update" at index 2 lines up with
				// COLUMN_INDEX_CHECKBOX, and only that property is editable.
				treeViewer
						.setColumnProperties(new String[] { "Device",
								"Version", COLUMN_PROP_CHECKBOX,
								"Error" });

				treeViewer.setCellModifier(new ICellModifier() {

					@Override
					public boolean canModify(Object element, String property) {
						if (COLUMN_PROP_CHECKBOX.equals(property)
								&& element instanceof GenericWrapper) {
							GenericWrapper wrapper = (GenericWrapper) element;
							return wrapper.isCheckEnabled();
						}
						return false;
					}

					@Override
					public Object getValue(Object element, String property) {
						if (COLUMN_PROP_CHECKBOX.equals(property)) {
							if (element instanceof GenericWrapper) {
								GenericWrapper wrapper = (GenericWrapper) element;
								// 2 = partially checked
								if (wrapper.getCheckedState() == 2) {
									if (wrapper.getUncheckedCheckableCount() == 0) {
										return true;
									}
									return false;
								}
								if (wrapper.getCheckedState() == 1) {
									return true;
								}
								return false;
							}
							return false;
						}
						return null;
					}

					@Override
					public void modify(Object element, String property,
							Object value) {
						if (COLUMN_PROP_CHECKBOX.equals(property)) {
							GenericWrapper dNode = null;
							if (element instanceof GenericWrapper) {
								dNode = (GenericWrapper) element;
							} else if (element instanceof TreeItem) {
								Object data = ((TreeItem) element).getData();
								if (data instanceof GenericWrapper) {
									dNode = (GenericWrapper) data;
								}
							}
							if (dNode != null && value instanceof Boolean) {
								// Checks a node only when something below it is still unchecked
								// and the editor sent true; otherwise it unchecks the node. For
								// example, an enabled node in state 3 has a count of 1, so true
								// sets it to 1.
								if (dNode.getUncheckedCheckableCount() > 0
										&& (Boolean) value) {
									dNode.setCheckedState(1);
								} else {
									dNode.setCheckedState(3);
								}
								// Mirrors the new state to the device's other nodes even when no
								// property change fired.
								updateCheckedState(dNode);
								treeViewer.refresh();
							}
						}
					}
				});

				// Editors are positional too; the checkbox editor sits at index 2, under the
				// "Update" property.
				treeViewer.setCellEditors(new CellEditor[] {
						new TextCellEditor(treeViewer.getTree()),
						new TextCellEditor(treeViewer.getTree()),
						new CheckboxCellEditor(treeViewer.getTree()),
						new TextCellEditor(treeViewer.getTree()) });
			}
		}

		treeViewer.setInput(getRoot());
		treeViewer.setExpandedElements(expandedElements.toArray());

		// With the full column set present, the version and validation columns are re-packed on
		// every expand and collapse.
		if (treeViewer.getTree().getColumnCount() >= 4) {
			treeViewer.getTree().addTreeListener(new TreeListener() {
				public void treeCollapsed(TreeEvent e) {
					updatePack();
				}
				
				public void treeExpanded(TreeEvent e) {
					updatePack();
				}
			});
			updatePack();
		}
	}
	
	protected void updatePack() {
		// Packing is posted to the UI thread's queue, so it runs after the pending expand or
		// collapse has been handled; this needs a current Display.
		Display.getCurrent().asyncExec(new Runnable() {
			@Override
			public void run() {
				treeViewer.getTree().getColumn(ColoredStatusNodeLabelProvider.COLUMN_INDEX_VERSION).pack();
				treeViewer.getTree().getColumn(ColoredStatusNodeLabelProvider.COLUMN_INDEX_VALIDATION).pack();
			}
		});
	}
}
