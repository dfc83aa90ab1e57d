/*
 * Opens the parameter restore wizard for a selected device and labels its menu item by the
 * device's data safe state. canExecute runs first: it records the selected device and a tree root
 * in fields and sets the menu label. It enables the command only for states 1 or 7 when data safe
 * is available. execute then gathers the expanded tree elements and the advanced tree root from
 * the active part. It passes these, together with the fields, to the wizard.
 */
package com.tallarix.gear.rice.handlers;

import com.tallarix.gear.device.Device;
import com.tallarix.gear.rice.tree.IDeviceWrapper;
import com.tallarix.gear.rice.wizards.paramrestore.ParamRestoreWizard;
import com.tallarix.rice.dashboardsuite.advanced.tree.AdvancedProductTreeRoot;
import com.tallarix.rice.dashboardsuite.advanced.tree.IAdvancedTreeProvider;
import com.tallarix.rice.dashboardsuite.advanced.tree.TreeFolder;
import com.tallarix.rice.dashboardsuite.tree.TreeObject;
import com.tallarix.rice.dashboardsuite.util.ICanDuplicateState;

import jakarta.inject.Named;

import java.util.Map;

import org.eclipse.core.runtime.IAdaptable;
import org.eclipse.e4.core.di.annotations.CanExecute;
import org.eclipse.e4.core.di.annotations.Execute;
import org.eclipse.e4.ui.model.application.ui.basic.MPart;
import org.eclipse.e4.ui.model.application.ui.menu.MHandledMenuItem;
import org.eclipse.e4.ui.services.IServiceConstants;
import org.eclipse.jface.viewers.IStructuredSelection;
import org.eclipse.jface.wizard.WizardDialog;
import org.eclipse.swt.widgets.Shell;
import org.eclipse.ui.IWorkbenchPart;
import org.eclipse.ui.internal.e4.compatibility.CompatibilityView;

/**
 * Passes dependencies to the wizard so that it can run.
 *
 */
public class LaunchWizardHandler {
    public final static String MENU_ITEM_ID = "com.tallarix.gear.rice.handledmenuitem.restoreconfiguration";

    /**
     * Both fields are set by canExecute and read by execute. A selected device node sets
     * selectedObject to the root of its own tree.
     */
    private Device selectedDevice;
    private TreeObject selectedObject;

    private boolean inView = false;

    @Execute
    public void execute(@Named("e4ActivePart") MPart part, @Named("activeShell") Shell shell) {
        // The wizard opens only when canExecute left a tree object together with either a device
        // or an advanced tree root, and an active part is present.
        if ((inView
                || (selectedObject != null && (selectedDevice != null || selectedObject instanceof AdvancedProductTreeRoot)))
                && part != null) {
            AdvancedProductTreeRoot advancedTreeRoot = null;
            Object[] expandedElements = null;
            // Expanded elements are taken from the state map of the view inside the part under
            // "expandedElements". Any other shape leaves them null.
            Object view = part.getObject() instanceof CompatibilityView ? ((CompatibilityView) part.getObject()).getPart() : part;
            if (view instanceof ICanDuplicateState) {
                Object stateData = ((ICanDuplicateState) view).getStateData();
                if (stateData instanceof Map) {
                    Object result = ((Map<?, ?>) stateData).get("expandedElements");
                    if (result instanceof Object[]) {
                        expandedElements = (Object[]) result;
                    }
                }
            }

            IAdvancedTreeProvider treeProvider = null;
            Object object;
            // When the part wraps a workbench part that is, or adapts to, an advanced tree
            // provider with a root, that root replaces the selected object, so the wizard receives
            // it both as the selected object and as the advanced root.
            if ((object = part.getObject()) instanceof CompatibilityView) {
                IWorkbenchPart workbenchPart = ((CompatibilityView) object).getPart();
                if (workbenchPart instanceof IAdvancedTreeProvider) {
                    treeProvider = (IAdvancedTreeProvider) workbenchPart;
                } else if (workbenchPart != null) {
                    treeProvider = workbenchPart.getAdapter(IAdvancedTreeProvider.class);
                }
                if (treeProvider != null) {
                    advancedTreeRoot = treeProvider.getAdvancedTreeRoot();
                    if (advancedTreeRoot != null) {
                        selectedObject = advancedTreeRoot;
                    }
                }
            }
            ParamRestoreWizard wizard =
                    new ParamRestoreWizard(selectedDevice, selectedObject, advancedTreeRoot, expandedElements);
            WizardDialog dialog = new WizardDialog(shell, wizard);
            // Keeps the wizard pages at least 600 by 275 pixels.
            dialog.setMinimumPageSize(600, 275);

            dialog.open();
        }
    }

    @CanExecute
    public boolean canExecute(@Named(IServiceConstants.ACTIVE_SELECTION) Object activeSelection,
            MHandledMenuItem menuItem) {
        Object firstElement;
        TreeObject treeObj;
        IDeviceWrapper deviceWrapper;
        boolean enabled = false;
        // Cleared on each evaluation so that a selection with no device adapter leaves the command
        // disabled.
        selectedDevice = null;

        if (activeSelection instanceof IStructuredSelection) {
            IStructuredSelection structuredSelection = (IStructuredSelection) activeSelection;
            if ((firstElement = structuredSelection.getFirstElement()) instanceof IAdaptable) {
                IAdaptable adaptable = (IAdaptable) firstElement;
                if (firstElement instanceof TreeObject) {
                    treeObj = (TreeObject) firstElement;
                    // A node that adapts to a device wrapper supplies the device and its tree's
                    // root; a folder under an advanced product tree root supplies only that root,
                    // which leaves the command disabled.
                    deviceWrapper = adaptable.getAdapter(IDeviceWrapper.class);
                    if (deviceWrapper != null) {
                        selectedDevice = deviceWrapper.getDevice();
                        selectedObject = treeObj.getRoot();
                    } else if (firstElement instanceof TreeFolder) {
                        if (((TreeFolder) firstElement).getRoot() instanceof AdvancedProductTreeRoot) {
                            selectedObject = treeObj.getRoot();
                        }
                    }
                }
            }
        }

        // Logic here is so that we can update the MHandledMenuItem.
        // Set defaults
        int dataSafeState = 1; // Reasonable for users
        // The state stays 1 when no device is selected, which yields the plain Restore
        // Configuration label while the command stays disabled; otherwise the device's state
        // drives both the label and enablement.
        if (selectedDevice != null) {
            dataSafeState = selectedDevice.getDataSafeEnabledState();
            enabled = enableDatasafe(dataSafeState);
        } else {
            enabled = false;
        }
        updateMenuLabel(dataSafeState, menuItem);

        return enabled;
    }

    /**
     * True only with a selected object and device, a state of 1 or 7, and data safe reported
     * available by the device; for example, state 7 with data safe available enables the command,
     * while state 5 does not.
     */
    private boolean enableDatasafe(int dataSafeState) {
        if (selectedObject != null && selectedDevice != null && //
                (dataSafeState == 1 || dataSafeState == 7)) {
            if (selectedDevice.isDataSafeAvaliable()) {
                return true;
            }
        }
        return false;
    }

    /**
     * Each known state gets a fixed label, for example 5 gives Restore Configuration (Device
     * Offline); 1, 7 and any unlisted value give the plain label.
     */
    private void updateMenuLabel(int dataSafeState, MHandledMenuItem menuItem) {
        switch (dataSafeState) {
            case 4:
                menuItem.setLabel("Restore Configuration (Unavailable)");
                break;
            case 5:
                menuItem.setLabel("Restore Configuration (Device Offline)");
                break;
            case 6:
                menuItem.setLabel("Restore Configuration (Frame Offline)");
                break;
            case 2:
                menuItem.setLabel("Restore Configuration (Slot Disabled)");
                break;
            case 3:
                menuItem.setLabel("Restore Configuration (Device Disabled)");
                break;
            case 1:
            case 7:
                menuItem.setLabel("Restore Configuration");
                break;
            case 0:
                menuItem.setLabel("Restore Configuration (Unknown)");
                break;
            default:
                menuItem.setLabel("Restore Configuration");
                break;
        }
    }
}
