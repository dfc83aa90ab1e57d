/*
 * Opens the parameter restore wizard for a device picked in a tree view, acting as a workbench
 * action delegate. selectionChanged records the selected device and tree object, enables the
 * action, and sets its label from the device's DataSafe state. run then reads the part's expanded
 * tree elements and its advanced tree root, and opens the wizard in a dialog on the part's shell.
 * setActivePart or init must supply the part first; until then run does nothing.
 */
package com.tallarix.gear.rice.actions.paramrestore;

import com.tallarix.gear.device.Device;
import com.tallarix.gear.rice.tree.IDeviceWrapper;
import com.tallarix.gear.rice.wizards.paramrestore.ParamRestoreWizard;
import com.tallarix.rice.dashboardsuite.advanced.tree.AdvancedProductTreeRoot;
import com.tallarix.rice.dashboardsuite.advanced.tree.IAdvancedTreeProvider;
import com.tallarix.rice.dashboardsuite.advanced.tree.TreeFolder;
import com.tallarix.rice.dashboardsuite.tree.TreeObject;
import com.tallarix.rice.dashboardsuite.util.ICanDuplicateState;

import java.util.Map;

import org.eclipse.core.runtime.IAdaptable;
import org.eclipse.jface.action.Action;
import org.eclipse.jface.action.IAction;
import org.eclipse.jface.viewers.ISelection;
import org.eclipse.jface.viewers.IStructuredSelection;
import org.eclipse.jface.wizard.WizardDialog;
import org.eclipse.ui.IObjectActionDelegate;
import org.eclipse.ui.IViewActionDelegate;
import org.eclipse.ui.IViewPart;
import org.eclipse.ui.IWorkbenchPart;

/**
 * Action that launches the restore parameter wizard.
 * 
 */
public class LaunchWizardAction extends Action implements
        IObjectActionDelegate, IViewActionDelegate {
  
  /** The selected device. */
  private Device selectedDevice;
  
  /** The selected object. */
  private TreeObject selectedObject;

  /** The part. */
  private IWorkbenchPart part;
  
  /**
   * When true, run skips the selection checks; init sets it to false.
   */
  private boolean inView = false;
  
  /**
   * @see IObjectActionDelegate#setActivePart(IAction, IWorkbenchPart)
   * {@inheritDoc}
   */
  @Override
  public void setActivePart(final IAction action, final IWorkbenchPart targetPart) {
    // Drops the object chosen in the previous part, so run needs a fresh selection; selectedDevice
    // is only reset by selectionChanged.
    selectedObject = null;
    part = targetPart;
  }

  /**
   * @see IActionDelegate#run(IAction)
   * {@inheritDoc}
   */
  @Override
  public void run(final IAction action) {

    // Proceeds only with a known part, and either the view flag set or a selected object that has
    // a device or is itself an advanced root.
    if ((inView || (selectedObject != null
        && ( selectedDevice != null ||  selectedObject instanceof AdvancedProductTreeRoot)))
        && part != null) {
      // Without a site there is no shell to parent the dialog, so nothing opens.
      if (part.getSite() == null) {
        return;
      }
      AdvancedProductTreeRoot advancedTreeRoot = null;
      Object[] expandedElements = null;
      // Expanded elements come from the part's state map under "expandedElements"; a missing key
      // or a value that is not an Object[] leaves them null.
      if (part instanceof ICanDuplicateState) {
        final Object stateData = ((ICanDuplicateState) part).getStateData();
        if (stateData instanceof Map<?, ?>) {
          final Map<?, ?> dataMap = (Map<?, ?>) stateData;
          final Object result = dataMap.get("expandedElements");
          if (result instanceof Object[]) {
            expandedElements = (Object[]) result;
          }
        }
      }

      // The provider is either the part itself or found by adapting the part.
      IAdvancedTreeProvider treeProvider = null;
      if (part instanceof IAdvancedTreeProvider) {
        treeProvider = (IAdvancedTreeProvider) part;
      } else if (part != null) {
        treeProvider = part
            .getAdapter(IAdvancedTreeProvider.class);
      }

      if (treeProvider != null) {
        advancedTreeRoot = treeProvider.getAdvancedTreeRoot();
        // A non-null advanced root replaces the selected object, so the wizard starts from that
        // root.
        if (advancedTreeRoot != null) {
          selectedObject = advancedTreeRoot;
        }
      }
      
      final ParamRestoreWizard wizard = new ParamRestoreWizard(selectedDevice,
          selectedObject, advancedTreeRoot, expandedElements);
      final WizardDialog dialog = new WizardDialog(part.getSite().getShell(),
          wizard);

      // Keeps wizard pages at least 600 by 275 pixels.
      dialog.setMinimumPageSize(600, 275);
      dialog.open();
    }
  }

  /**
   * @see IActionDelegate#selectionChanged(IAction, ISelection)
   * {@inheritDoc}
   */
  @Override
  public void selectionChanged(final IAction action, final ISelection selection) {
    // The device is cleared on every selection change, but selectedObject survives unless one of
    // the branches below replaces it.
    selectedDevice = null;
    if (selection instanceof IStructuredSelection) {
      final Object element = ((IStructuredSelection) selection).getFirstElement();
      if (element instanceof IAdaptable && element instanceof TreeObject) {
        final IAdaptable adaptable = (IAdaptable) element;
        final IDeviceWrapper deviceWrapper = adaptable.getAdapter(IDeviceWrapper.class);
        if (deviceWrapper != null) {
          selectedDevice = deviceWrapper.getDevice();
          // An advanced root chosen earlier is kept rather than replaced by the element's own
          // root.
          if (!(selectedObject instanceof AdvancedProductTreeRoot)) {
            selectedObject = ((TreeObject) element).getRoot();
          }
        } else if (element instanceof TreeFolder && ((TreeFolder)element).getRoot() instanceof AdvancedProductTreeRoot) {
          // A folder with no device still selects its advanced root, though the action stays
          // disabled because no device is set.
          selectedObject = ((TreeObject) element).getRoot();
        }
      }
    }
    // Starts at 1, so with no device the label reads plain "Restore Configuration" while the
    // action is disabled.
    int dataSafeState = 1;
    if (selectedDevice != null) {
      dataSafeState = selectedDevice.getDataSafeEnabledState();
      action.setEnabled(enableDatasafe( dataSafeState));
    } else {
      action.setEnabled(false);
    }
    // Picks a label suffix for the state; for example, state 2 gives "Restore Configuration (Slot
    // Disabled)". States 1 and 7, and any unlisted value, get the plain label.
    switch (dataSafeState) {
    case 1:
      action.setText("Restore Configuration");
      break;
    case 2:
      action.setText("Restore Configuration" + " (Slot Disabled)");
      break;
    case 3:
      action.setText("Restore Configuration" + " (Device Disabled)");
      break;
    case 5:
      action.setText("Restore Configuration" + " (Device Offline)");
      break;
    case 4:
      action.setText("Restore Configuration" + " (Unavailable)");
      break;
    case 6:
      action.setText("Restore Configuration" + " (Frame Offline)");
      break;
    case 7:
      action.setText("Restore Configuration");
      break;
    case 0:
      action.setText("Restore Configuration" + " (Unknown)");
      break;
      default:
        action.setText("Restore Configuration");
        break;
    }
  }

  /**
   * Checks whether or not a DataSafe operation can proceed.
   * 
   * @return true if we have a device and that device has
   *         DataSafe operations enabled
   */
  private boolean enableDatasafe(int dataSafeState) {
    // Only states 1 and 7 qualify; state 5 returns false even when isDataSafeAvaliable is true.
    if (selectedObject != null && selectedDevice != null
        && ((dataSafeState == 1) || dataSafeState == 7)
        && selectedDevice.isDataSafeAvaliable()) {
      return true;
    }
    return false;
  }

  /**
   * @see IViewActionDelegate#init(IViewPart)
   *      {@inheritDoc}
   */
  @Override
  public void init(final IViewPart view) {
    // Used when the action sits in a view; the view becomes the part whose shell and tree root run
    // uses.
    part = view;
    inView = false;
    
  }

}
