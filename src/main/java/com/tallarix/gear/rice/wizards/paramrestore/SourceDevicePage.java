/*
 * Wizard page for picking the device whose settings are copied to other devices. It shows a device
 * selection tree on the left and a read-only summary on the right, with a draggable sash between
 * them. The selection listener sets selectedDevice only when exactly one DeviceNode is selected
 * and then calls dialogChanged. dialogChanged runs the validator, clears selectedDevice on
 * failure, writes the summary, and sets page completion while the page is visible. A double click
 * on a valid device moves straight to the next page.
 */
package com.tallarix.gear.rice.wizards.paramrestore;

import com.tallarix.gear.device.Device;
import com.tallarix.gear.rice.wizards.paramrestore.tree.DeviceNode;
import com.tallarix.gear.rice.wizards.paramrestore.tree.DeviceSelectionTreeController;
import com.tallarix.gear.rice.wizards.paramrestore.validator.DeviceValidator;
import com.tallarix.rice.dashboardsuite.tree.TreeObject;
import com.tallarix.rice.dashboardsuite.util.validator.ValidationStatus;

import org.eclipse.jface.resource.FontRegistry;
import org.eclipse.jface.resource.ImageDescriptor;
import org.eclipse.jface.resource.JFaceResources;
import org.eclipse.jface.viewers.DoubleClickEvent;
import org.eclipse.jface.viewers.IDoubleClickListener;
import org.eclipse.jface.viewers.ISelection;
import org.eclipse.jface.viewers.ISelectionChangedListener;
import org.eclipse.jface.viewers.IStructuredSelection;
import org.eclipse.jface.viewers.SelectionChangedEvent;
import org.eclipse.jface.viewers.TreeViewer;
import org.eclipse.jface.wizard.WizardPage;
import org.eclipse.swt.SWT;
import org.eclipse.swt.events.SelectionAdapter;
import org.eclipse.swt.events.SelectionEvent;
import org.eclipse.swt.graphics.FontData;
import org.eclipse.swt.layout.FormAttachment;
import org.eclipse.swt.layout.FormData;
import org.eclipse.swt.layout.FormLayout;
import org.eclipse.swt.widgets.Composite;
import org.eclipse.swt.widgets.Sash;
import org.eclipse.swt.widgets.Text;

public class SourceDevicePage extends WizardPage {

    private FontRegistry fontRegistry;
    private Device selectedDevice;
    private TreeViewer treeViewer;
    private TreeObject viewRoot;
    private Object[] viewExpandedElements;
    private DeviceValidator validator;
    private Text summaryLabel;

    public SourceDevicePage(Device deviceToCheck, TreeObject viewRoot, Object[] viewExpandedElements, String pageName, String title, ImageDescriptor titleImage, DeviceValidator validator) {
        super(pageName, title, titleImage);
        this.validator = validator;
        this.viewRoot = viewRoot;
        this.viewExpandedElements = viewExpandedElements;
        setDescription("Please select the device whose settings will be copied to other devices.");
    }

    private void initTree(TreeViewer treeViewer){
        DeviceSelectionTreeController sdt = new DeviceSelectionTreeController(viewRoot, viewExpandedElements, validator, false, false);
        sdt.initializeTreeViewer(treeViewer);

        treeViewer.addSelectionChangedListener(new ISelectionChangedListener() {
            @Override
            public void selectionChanged(SelectionChangedEvent event) {
                // Cleared first, so a multi-selection or a non-device node leaves no device
                // selected.
                selectedDevice = null;
                ISelection selection = event.getSelection();

                if (selection instanceof IStructuredSelection) {
                    IStructuredSelection struc = (IStructuredSelection) selection;
                    if(struc.size() == 1 && struc.getFirstElement() instanceof DeviceNode) {
                        // The node's destination device serves as the source device for this page.
                        selectedDevice = ((DeviceNode)struc.getFirstElement()).getDestDevice();
                    }
                }
                dialogChanged();
            }
        });
        treeViewer.addDoubleClickListener(new IDoubleClickListener() {
            @Override
            public void doubleClick(DoubleClickEvent event) {
                // selectedDevice is null here if the last selection was not a single device or
                // failed validation, so such double clicks do nothing.
                if(selectedDevice != null) {
                    moveToNext();
                }
            }
        });
    }
    private void moveToNext() {
        // Jumps directly to the wizard's next page, as if Next had been pressed.
        getWizard().getContainer().showPage(getWizard().getNextPage(this));
    }
    public void createControl(Composite parent) {
        fontRegistry = JFaceResources.getFontRegistry();
        // Registers a monospaced "code" font for the summary text; putting the same key again
        // replaces the earlier entry.
        fontRegistry.put("code", new FontData[] {
            new FontData("Courier New", 10, SWT.NORMAL)
        });
        Composite container = new Composite(parent, SWT.NULL);
        container.setLayout(new FormLayout());

        final Sash sash = new Sash(container, SWT.VERTICAL | SWT.BORDER);
        FormData data = new FormData();
        data.top = new FormAttachment(0, 0);
        data.bottom = new FormAttachment(100, 0);
        // The sash starts at the middle of the container; dragging it replaces this with an
        // absolute pixel offset taken from event.x.
        data.left = new FormAttachment(50, 0);
        sash.setLayoutData(data);
        sash.addSelectionListener(new SelectionAdapter() {
            public void widgetSelected(SelectionEvent event) {
                FormData data = (FormData) sash.getLayoutData();
                data.left = new FormAttachment(0, event.x);
                sash.getParent().layout();
            }
        });

        treeViewer = new TreeViewer(container, SWT.BORDER);
        data = new FormData();
        data.top = new FormAttachment(0, 0);
        data.bottom = new FormAttachment(100, 0);
        data.left = new FormAttachment(0, 0);
        // The tree's right edge and the summary's left edge are both attached to the sash, so both
        // follow it when it moves.
        data.right = new FormAttachment(sash, 0);
        treeViewer.getTree().setLayoutData(data);
        initTree(treeViewer);

        summaryLabel = new Text(container, SWT.MULTI | SWT.WRAP | SWT.V_SCROLL | SWT.BORDER);
        summaryLabel.setFont(fontRegistry.get("code"));
        summaryLabel.setEditable(false);
        data = new FormData();
        data.top = new FormAttachment(0, 0);
        data.bottom = new FormAttachment(100, 0);
        data.left = new FormAttachment(sash, 0);
        data.right = new FormAttachment(100, 0);
        summaryLabel.setLayoutData(data);

        // The page is marked complete before any selection exists. Because setControl has not yet
        // been called, dialogChanged below leaves completion unchanged, and the page stays
        // complete until setVisible updates it.
        setPageComplete(true);
        // Show summary on opening
        dialogChanged();
        setControl(container);
    }

    /**
     * Rebuilds the summary from the current selection: empty with no device, only the validator's
     * message when validation fails, otherwise the device summary plus any status message.
     */
    private void dialogChanged() {
        String summaryText = "";
        if(selectedDevice != null) {
            if(validator != null) {
                ValidationStatus status = validator.isValid(selectedDevice);
                if(status != null) { //is not null (but can not necessarily pass)
                    // A failing device is deselected and only the reason is shown, so the page
                    // cannot complete with it.
                    if(!status.isValid()) {
                        selectedDevice = null;
                        summaryText = status.getMessage();
                    } else {
                        if(status.getMessage() != null && !status.getMessage().isEmpty()) {
                            // For example, a warning "versions differ" gives the device summary, a
                            // blank line, "WARNING:" and then the message on its own line.
                            if(status.isWarning()) {
                                summaryText = ParamRestoreWizard.getSummary(selectedDevice) + "\n\nWARNING:\n" +
                                        status.getMessage();
                            } else {
                                summaryText = ParamRestoreWizard.getSummary(selectedDevice) + "\n\n" +
                                        status.getMessage();
                            }
                        } else {
                            summaryText = ParamRestoreWizard.getSummary(selectedDevice);
                        }
                    }
                }
            } else {
                summaryText = ParamRestoreWizard.getSummary(selectedDevice);
            }
        }
        // Completion is only changed while the page is shown; setVisible handles it when the page
        // appears or hides.
        if(getControl() != null && getControl().isVisible()) {
            // only allow advancing while a valid device is selected
            setPageComplete(selectedDevice != null);
        }
        summaryLabel.setText(summaryText);
    }

    public boolean isDeviceSelected() {
        if(selectedDevice != null) {
            return true;
        }
        return false;
    }

    public Device getSelectedDevice() {
        return selectedDevice;
    }
    @Override
    public void setVisible(boolean visible) {
        super.setVisible(visible);
        // A hidden page reports itself complete, so an empty selection here does not block
        // finishing from other pages.
        if(!visible) {
            setPageComplete(true);
        } else {
            setPageComplete(selectedDevice != null);
        }
    }
}
