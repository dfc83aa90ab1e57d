/*
 * Runs the parameter restore wizard: the user picks a source type, then either a configuration
 * file or a source device, then destination devices, and finishing runs an update progress dialog
 * over the checked destinations. getNextPage and getPreviousPage route between pages on the source
 * type page's card or file choice. Before the destination page is shown, initializePage turns the
 * chosen source into a single shared RestoreDestOptions and hands it to that page. fileOptions is
 * shared with the file page, which stores the picked file in it for initializePage to read later.
 */
package com.tallarix.gear.rice.wizards.paramrestore;

import com.tallarix.gear.device.Device;
import com.tallarix.gear.param.OIDUtils;
import com.tallarix.gear.rice.GearRicePlugin;
import com.tallarix.gear.rice.wizards.general.DestDevicePage;
import com.tallarix.gear.rice.wizards.general.IPageInitializeWizard;
import com.tallarix.gear.rice.wizards.general.SourceFilePage;
import com.tallarix.gear.rice.wizards.paramrestore.validator.DeviceMatchValidator;
import com.tallarix.rice.dashboardsuite.advanced.tree.AdvancedProductTreeRoot;
import com.tallarix.rice.dashboardsuite.tree.TreeObject;

import java.util.Collection;

import org.eclipse.jface.dialogs.Dialog;
import org.eclipse.jface.wizard.IWizardPage;
import org.eclipse.jface.wizard.Wizard;

/**
 * Wizard to display the restore pages
 */
public class ParamRestoreWizard extends Wizard implements IPageInitializeWizard {

    /**
     * Its card or file selection decides which source page is shown and how the destination
     * options are built.
     */
    private SourceTypePage sourceTypePage;

    /**
     * Passed to the file page in addPages; the file page writes the selected file into it and
     * initializePage reads it back.
     */
    private RestoreFileOptions fileOptions;
    private SourceFilePage sourceFilePage;
    private SourceDevicePage sourceDevicePage;
    private DestDevicePage destDevicePage;
    /**
     * One instance is kept for the wizard's lifetime and re-initialized on each visit to the
     * destination page; its initializeData calls only reset it when the source changes.
     */
    private RestoreDestOptions destOptions;

    private Device destDevice;
    private AdvancedProductTreeRoot destView;
    private TreeObject viewRoot;

    /**
     * Passed through unchanged to the source device page and to the destination options.
     */
    private Object[] expandedElements;

    public ParamRestoreWizard(final Device destDevice,
            final TreeObject viewRoot,
            final AdvancedProductTreeRoot destView,
            final Object[] expandedElements) {
        super();
        // Remember the file-path from the previous instance of the dialog
        setDialogSettings(GearRicePlugin.getDefault().getDialogSettings());
        
        this.destDevice = destDevice;
        this.viewRoot = viewRoot;
        this.destView = destView;

        // Built here, before addPages runs, because the file page receives this object when it is
        // created.
        fileOptions = new RestoreFileOptions(destDevice, destView);
        destOptions = new RestoreDestOptions();

        this.expandedElements = expandedElements;
        
        setWindowTitle("Restore Configuration Wizard");//$NON-NLS-1$
    }

    /**
     * @see org.eclipse.jface.wizard.Wizard#addPages()
     */
    @Override
    public void addPages() {
        // The source type page is created with no description, unlike the other three pages.
        sourceTypePage = new SourceTypePage("Source Type", //$NON-NLS-1$
                "Source Type", null); //$NON-NLS-1$

        sourceFilePage = new SourceFilePage("Select Device File", //$NON-NLS-1$
                "Select Device File", //$NON-NLS-1$
                "Please select the file that contains the configuration to restore.", //$NON-NLS-1$
                null, fileOptions);

        // The source device page is given a validator built from the destination device, so
        // candidate sources are checked against the device being restored.
        sourceDevicePage = new SourceDevicePage(destDevice, viewRoot,
                expandedElements, "Select Source Device", //$NON-NLS-1$
                "Select Source Device", //$NON-NLS-1$
                null, new DeviceMatchValidator(destDevice, false));

        destDevicePage = new DestDevicePage("Select Destination", //$NON-NLS-1$
                "Select Destination", //$NON-NLS-1$
                "Select destination device(s) to restore.", null); //$NON-NLS-1$

        // add pages to the wizard so that the buttons will be updated
        addPage(sourceTypePage);
        // The add order matters: the super navigation calls used as fallbacks step through pages
        // in this order.
        addPage(sourceFilePage);
        addPage(sourceDevicePage);
        addPage(destDevicePage);

        super.addPages();
    }

    /*----------------------------------------------------
    | Page Methods                                        |
    ----------------------------------------------------*/
    /**
     * @see org.eclipse.jface.wizard.Wizard#getPreviousPage(org.eclipse.jface.wizard.IWizardPage)
     */
    @Override
    public IWizardPage getPreviousPage(final IWizardPage page) {
        // Both source pages lead back to the type page, whichever of the two the user came
        // through.
        if (page == sourceFilePage || page == sourceDevicePage) {
            return sourceTypePage;
        } else if (page == destDevicePage) {
            // Back from the destination page returns to whichever source page the current type
            // selection routes to; with neither selection set, the add order decides.
            if (sourceTypePage.isSelectionCard()) {
                return sourceDevicePage;
            } else if (sourceTypePage.isSelectionFile()) {
                return sourceFilePage;
            }
        }
        return super.getPreviousPage(page);
    }

    /**
     * @see org.eclipse.jface.wizard.Wizard#getNextPage(org.eclipse.jface.wizard.IWizardPage)
     */
    @Override
    public IWizardPage getNextPage(final IWizardPage page) {
        // From the type page, the card choice skips the file page and the file choice skips the
        // device page.
        if (page == sourceTypePage) {
            if (sourceTypePage.isSelectionCard()) {
                return sourceDevicePage;
            } else if (sourceTypePage.isSelectionFile()) {
                return sourceFilePage;
            }
        } else if (page == sourceFilePage || page == sourceDevicePage) {
            // Either source page leads straight to the destination page.
            return destDevicePage;
        }
        return super.getNextPage(page);
    }

    /**
     * @see com.tallarix.gear.rice.wizards.general.IPageInitializeWizard#initializePage(org.eclipse.jface.wizard.IWizardPage)
     */
    @Override
    public void initializePage(final IWizardPage page) {
        // Only the destination page needs setup, because it depends on the source chosen on the
        // earlier pages.
        if (page == destDevicePage) {
            if (sourceTypePage.isSelectionFile()) {
                // A device file is restored onto the wizard's destination device, which becomes
                // the default checked device.
                if (fileOptions.isDeviceFile()) {
                    destOptions
                            .initializeData(destDevice, fileOptions
                                    .getDeviceFile(), viewRoot,
                                    expandedElements);
                } else if (fileOptions.isViewFile()) {
                    // A view file uses the view's custom folder root as the tree root instead of
                    // viewRoot, and no destination device is preselected.
                    destOptions
                            .initializeData(fileOptions.getViewFile(), destView
                                    .getCustomFolderRoot(), expandedElements);
                }
            } else if (sourceTypePage.isSelectionCard()) {
                // For a card source, the device picked on the source device page takes the place
                // of the device file.
                destOptions.initializeData(destDevice, sourceDevicePage
                        .getSelectedDevice(), viewRoot, expandedElements);
            }
            // Reached even when no branch above matched, so the page then gets the options left
            // from an earlier call.
            destDevicePage.initializeData(destOptions);
        }
    }

    /**
     * @see org.eclipse.jface.wizard.Wizard#performFinish()
     */
    @Override
    public boolean performFinish() {
        // Save sourceTypePage and sourceFilePage selection the next time the
        // wizard is opened
        sourceTypePage.saveSettings();
        // Stores the file page's last directory in the dialog settings so the next file dialog can
        // start there.
        sourceFilePage.saveSettings();

        final UpdateProgressDialog progress = new UpdateProgressDialog(
                getShell());
        // The checked destinations must be set before open, since the dialog works on them once
        // shown.
        progress.setCheckedDevices(destDevicePage.getCheckedNodes());
        // Blocking makes open return only after the dialog closes, so the exceptions read below
        // are final.
        progress.setBlockOnOpen(true);
        // A cancelled dialog returns false, so the wizard stays open.
        if (progress.open() != Dialog.CANCEL) {
            // The user did not cancel; finish only if no errors occurred
            final Collection<Exception> exceptions = progress.getExceptions();
            // A null or empty exception collection counts as success; any recorded exception keeps
            // the wizard open.
            if (exceptions == null || exceptions.isEmpty()) {
                return true;
            }
        }
        return false;
    }

    /*----------------------------------------------------
    | Utility methods                                     |
    ----------------------------------------------------*/
    /**
     * Gets a summary of the selected device for display in the wizard page
     * 
     * @param selectedDevice
     *            Device to get a summary for
     * @return summary String
     */
    public static String getSummary(final Device selectedDevice) {
        // A null device gives an empty summary rather than a partial one.
        if (selectedDevice == null) {
            return ""; //$NON-NLS-1$
        }

        final String mainSoftware = selectedDevice.getCurrentVersion();
        final String compatibleSoftware = selectedDevice.getCompatibleVersion();

        final StringBuffer summary = new StringBuffer();
        summary.append("Device:\t\t "); //$NON-NLS-1$
        summary.append(selectedDevice.getDeviceName());
        summary.append("\n");//$NON-NLS-1$

        // The slot line appears only when the device reports its slot as visible.
        if (selectedDevice.isSlotNumberVisible()) {
            summary.append("Slot:\t\t "); //$NON-NLS-1$
            summary.append(selectedDevice.getSlot());
            summary.append("\n"); //$NON-NLS-1$
        }

        summary.append("Frame:\t\t "); //$NON-NLS-1$
        summary.append(selectedDevice.getOwnerName());
        summary.append("\n"); //$NON-NLS-1$

        summary.append("Main Software:\t "); //$NON-NLS-1$
        summary.append(mainSoftware);

        // The compatible line is added only when it differs from the main version. For example,
        // main "2.1" with compatible "2.0" adds both lines. If the main version is null, "null" is
        // appended and no compatible line follows.
        if (mainSoftware != null
                && !mainSoftware.equals(compatibleSoftware)) {
            summary.append("\n"); //$NON-NLS-1$
            summary.append("Compatible Software:\t "); //$NON-NLS-1$
            summary.append(compatibleSoftware);
        }

        // Each optional parameter is appended only when getParamValue returns non-null and is
        // preceded by a newline, so the summary never ends with a newline.
        final String firmware = selectedDevice.getParamValue(OIDUtils
                .getFrom(268), null);
        if (firmware != null) {
            summary.append("\n"); //$NON-NLS-1$
            summary.append("Firmware:\t "); //$NON-NLS-1$
            summary.append(firmware);
        }

        final String optionSoftware = selectedDevice
                .getParamValue(OIDUtils.getFrom(269), null);
        if (optionSoftware != null) {
            summary.append("\n"); //$NON-NLS-1$
            summary.append("Option Software: "); //$NON-NLS-1$
            summary.append(optionSoftware);
        }

        final String optionFirmware = selectedDevice
                .getParamValue(OIDUtils.getFrom(270), null);
        if (optionFirmware != null) {
            summary.append("\n"); //$NON-NLS-1$
            summary.append("Option Firmware: "); //$NON-NLS-1$
            summary.append(optionFirmware);
        }

        return summary.toString();
    }
}
