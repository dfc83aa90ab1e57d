/*
 * Wizard page for choosing destination devices in a checkbox tree, driven by a DestinationOptions
 * object. createControl lays out a button bar, the tree and a "Hide invalid destinations" check
 * box, and calls initializeData itself if options were handed over earlier. initializeData refills
 * the bar with preset controls and updates the description. It rebuilds the tree controller only
 * while the options are marked dirty. Showing the page lets a wizard that implements
 * IPageInitializeWizard initialize it, and updateFilter re-applies the check box state to the tree
 * filter after each change.
 */
package com.tallarix.gear.rice.wizards.general;

import com.tallarix.gear.device.Device;
import com.tallarix.gear.rice.wizards.paramrestore.tree.DeviceNode;
import com.tallarix.gear.rice.wizards.paramrestore.tree.DeviceSelectionTreeController;
import com.tallarix.rice.dashboardsuite.tree.GenericWrapper;

import java.util.Collection;
import java.util.List;

import org.eclipse.jface.resource.ImageDescriptor;
import org.eclipse.jface.viewers.ComboViewer;
import org.eclipse.jface.viewers.ISelection;
import org.eclipse.jface.viewers.IStructuredSelection;
import org.eclipse.jface.viewers.StructuredSelection;
import org.eclipse.jface.viewers.TreeViewer;
import org.eclipse.jface.viewers.Viewer;
import org.eclipse.jface.viewers.ViewerFilter;
import org.eclipse.jface.wizard.WizardPage;
import org.eclipse.swt.SWT;
import org.eclipse.swt.events.SelectionEvent;
import org.eclipse.swt.events.SelectionListener;
import org.eclipse.swt.layout.GridData;
import org.eclipse.swt.layout.GridLayout;
import org.eclipse.swt.widgets.Button;
import org.eclipse.swt.widgets.Composite;
import org.eclipse.swt.widgets.Control;

public class DestDevicePage extends WizardPage {

	// Fields
	private DeviceSelectionTreeController destDeviceTreeManager;
	private TreeViewer treeViewer;
	private EnabledOnlyViewerFilter filter;
	private Button enabledOnlyCheck;
	/**
	 * Base description from the constructor; initializeData builds the shown text from this each
	 * time, so repeated calls never stack appended upload text.
	 */
	private String description;	
	private DestinationOptions destinationOptions;
	private Composite buttonBar;
	
	public DestDevicePage(String pageName, String title, String description, ImageDescriptor titleImage) {
		super(pageName, title, titleImage);
		this.description = description;
		this.setDescription(description);
	}
	
	/**
	 * Requires createControl to have run, because buttonBar is used at once; only the tree steps
	 * below check for a missing viewer.
	 */
	public void initializeData(DestinationOptions destinationOptions) {
		this.destinationOptions = destinationOptions;
		
		// Clear the previous button bar contents
		for(Control c : buttonBar.getChildren()) {
			// Disposing the old combo and button lets the page be initialized again without
			// duplicate controls.
			c.dispose();
		}
		
		IDeviceCheckboxPreset[] presets = destinationOptions.getCheckboxPresets();
		if (presets != null) {
			// Only the first non-null preset creates the combo and its Select button; later ones
			// are just added, so three presets give one combo with three entries, and an all-null
			// array leaves the bar empty.
			ComboViewer combo = null;
			for(final IDeviceCheckboxPreset preset : presets) {
				if (preset != null) {
					if (combo == null) {
						combo = new ComboViewer(buttonBar, SWT.DROP_DOWN | SWT.READ_ONLY);
						// A final copy is needed because the listener below captures it while
						// combo is reassigned.
						final ComboViewer comboView = combo;
						combo.getControl().setLayoutData(new GridData(SWT.FILL, SWT.CENTER, true, false));
						Button goButton = new Button(buttonBar, SWT.PUSH);
						goButton.setText("Select");
						goButton.setLayoutData(new GridData(SWT.CENTER, SWT.CENTER, false, false));
						goButton.addSelectionListener(new SelectionListener() {
							public void widgetDefaultSelected(SelectionEvent e) {
								// A default selection on the button runs the same action as a
								// click.
								this.widgetSelected(e);
							}

							public void widgetSelected(SelectionEvent e) {
								ISelection selection = comboView.getSelection();
								if (selection instanceof IStructuredSelection) {
									IStructuredSelection strucSel = (IStructuredSelection) selection;
									Object selObj = strucSel.getFirstElement();
									// The chosen preset rewrites check states from the
									// controller's root, then the tree collapses to its first
									// level and reopens along checked elements so the result is
									// visible.
									if (selObj instanceof IDeviceCheckboxPreset) {
										((IDeviceCheckboxPreset) selObj).establishInitialCheck(destDeviceTreeManager.getRoot());
										if (treeViewer != null) {
											treeViewer.collapseAll();
											treeViewer.expandToLevel(1);
											destDeviceTreeManager.expandCheckedElements();
											treeViewer.refresh();
										}
									}
								}
							}
						});
						// Wrapped so the combo, which labels entries by toString, shows the preset
						// name.
						combo.add(new CheckboxPresetWrapper(preset));
						// Preselects the first entry so Select works before the user opens the
						// combo.
						combo.setSelection(new StructuredSelection(combo.getElementAt(0)));
					} else {
						combo.add(new CheckboxPresetWrapper(preset));
					}
				}
			}
		}
		
		// Force button bar layout
		buttonBar.layout(true);
		// Laying out the parent too lets the container resize the bar after its children changed.
		buttonBar.getParent().layout(true);
		
		String descAppend = destinationOptions.getUploadDescription();
		if (descAppend != null) {
			this.setDescription(description + "\n" + descAppend);
		} else {
			this.setDescription(description);
		}
		
		// Rebuild the tree manager selection/expansion/etc if dirty
		if (treeViewer != null && destinationOptions.isDirty()) {
			// A fresh controller drops any checks the user made; this happens only while the
			// options are dirty, and clearing the flag below keeps later visits from resetting the
			// tree.
			destDeviceTreeManager = new DeviceSelectionTreeController(
					destinationOptions.getDisplayRoot(), destinationOptions.getExpandedElements(),
					destinationOptions.getDeviceValidator(), true, true);
			enabledOnlyCheck.setSelection(destinationOptions.isShowEnabledOnly());
			destDeviceTreeManager.initializeTreeViewer(treeViewer);
			destinationOptions.setDirty(false);
			// checkAll wins over the default selection; a null default selection leaves the checks
			// as the new controller set them.
			if (destinationOptions.isCheckAll()) {
				destDeviceTreeManager.checkAll();
			} else {
				List<Device> selection = destinationOptions.getDefaultSelection();
				if (selection != null){
					destDeviceTreeManager.setCheckedDevices(selection);
					destDeviceTreeManager.expandCheckedElements();
				}
			}
		}
		// Runs even when the tree was not rebuilt, so the filter follows the check box value just
		// loaded from the options.
		updateFilter();
	}
	
	public void createControl(Composite parent) {
		// The page stays incomplete until setVisible marks it complete on display.
		this.setPageComplete(false);
		
		Composite container = new Composite(parent, SWT.NONE);
		GridLayout layout = new GridLayout();
		container.setLayout(layout);
		layout.numColumns = 1;
		
		// Create button bar
		buttonBar = new Composite(container, SWT.NONE);
		// Two columns hold the preset combo, which takes the spare width, and its Select button.
		buttonBar.setLayout(new GridLayout(2, false));
		buttonBar.setLayoutData(new GridData(SWT.FILL, SWT.FILL, true, false));
		
		// Create and setup tree viewer
		treeViewer = new TreeViewer(container, SWT.FULL_SELECTION | SWT.BORDER | 
				SWT.H_SCROLL | SWT.V_SCROLL);
		GridData gd = new GridData(GridData.FILL_BOTH);
		gd.grabExcessHorizontalSpace = true;
		gd.grabExcessVerticalSpace = true;
		treeViewer.getTree().setLayoutData(gd);
		
		enabledOnlyCheck = new Button(container, SWT.CHECK);
		enabledOnlyCheck.setText("Hide invalid destinations");
		enabledOnlyCheck.addSelectionListener(new SelectionListener() {
			public void widgetDefaultSelected(SelectionEvent e) {}
			public void widgetSelected(SelectionEvent e) {
				updateFilter();
			}
		});
		// The new check box is unchecked, so the filter starts off; updateFilter keeps the two in
		// step afterwards.
		filter = new EnabledOnlyViewerFilter(enabledOnlyCheck.getSelection());
		gd = new GridData(GridData.FILL_HORIZONTAL);
		gd.grabExcessHorizontalSpace = true;
		gd.grabExcessVerticalSpace = false;
		enabledOnlyCheck.setLayoutData(gd);
		treeViewer.setFilters(new ViewerFilter[] {filter});
		
		setControl(container);
		// Options set before the controls existed are marked dirty so initializeData builds the
		// tree now.
		if (destinationOptions != null) {
			destinationOptions.setDirty(true);
			initializeData(destinationOptions);
		}
	}
	
	public Collection<DeviceNode> getCheckedNodes() {
		// Null until initializeData has built a controller with the tree viewer present.
		if (destDeviceTreeManager != null) {
			return destDeviceTreeManager.getCheckedDeviceNodes();
		} else {
			return null;
		}
	}
	
	@Override
	public void setVisible(boolean visible) {
		super.setVisible(visible);
		// when displaying the page, let the wizard initialize it
	    if (visible && this.getWizard() instanceof IPageInitializeWizard) {
	    	((IPageInitializeWizard)this.getWizard()).initializePage(this);
	    }
		// Completion follows visibility, so hiding the page marks it incomplete again.
		this.setPageComplete(visible);
	}
	
	protected void updateFilter() {
		if (filter != null) {
			// Apply filter to this page
			filter.setOn(enabledOnlyCheck.getSelection());
			if (treeViewer != null) {
				treeViewer.refresh();
				
				// Pack columns
				if (treeViewer.getTree().getColumnCount() >= 4) {
					treeViewer.getTree().getColumn(1).pack();
					treeViewer.getTree().getColumn(3).pack();
				}
			}
		}
	}
	
	/**
	 * When on, hides each GenericWrapper whose checkbox is not enabled; elements of other types
	 * always pass.
	 */
	protected class EnabledOnlyViewerFilter extends ViewerFilter
	{
		private boolean filterOn;
		
		public EnabledOnlyViewerFilter(boolean filterOn) {
			super();
			this.filterOn = filterOn;
		}
		
		public void setOn(boolean on) {
			filterOn = on;
		}
		
		@Override
		public boolean select(Viewer viewer, Object parentElement, Object element) {
			if (filterOn && element instanceof GenericWrapper) {
				GenericWrapper wrap = (GenericWrapper) element;
				return wrap.isCheckEnabled();
			}
			return true;
		}
	}
	
	/**
	 * Forwards both calls to the wrapped preset and adds toString so a viewer label shows the
	 * preset name.
	 */
	protected class CheckboxPresetWrapper implements IDeviceCheckboxPreset {
		private IDeviceCheckboxPreset preset;
		
		public CheckboxPresetWrapper(IDeviceCheckboxPreset preset) {
			super();
			this.preset = preset;
		}

		public void establishInitialCheck(GenericWrapper root) {
			preset.establishInitialCheck(root);
		}

		public String getPresetName() {
			return preset.getPresetName();
		}
		
		@Override
		public String toString() {
			return getPresetName();
		}
		
	}
}
