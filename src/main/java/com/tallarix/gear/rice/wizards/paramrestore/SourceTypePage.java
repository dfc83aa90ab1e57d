/*
 * Wizard page with two radio buttons that choose whether source parameters come from a file or
 * from another card. createControl builds the buttons and restores the last choice from the dialog
 * settings through loadSettings. saveSettings writes the current choice back under PREF_LOAD_TYPE
 * as "File", "Card" or "none". setVisible gives keyboard focus to the button that matches the
 * current selection.
 */
package com.tallarix.gear.rice.wizards.paramrestore;

import org.eclipse.jface.dialogs.IDialogSettings;
import org.eclipse.jface.layout.GridDataFactory;
import org.eclipse.jface.resource.ImageDescriptor;
import org.eclipse.jface.wizard.WizardPage;
import org.eclipse.swt.SWT;
import org.eclipse.swt.layout.GridData;
import org.eclipse.swt.layout.GridLayout;
import org.eclipse.swt.widgets.Button;
import org.eclipse.swt.widgets.Composite;
import org.eclipse.swt.widgets.Label;

public class SourceTypePage extends WizardPage {
    public static final String LOAD_TYPE_FILE = "File";
    public static final String LOAD_TYPE_CARD = "Card";
    /**
     * Dialog settings key for the stored choice; its value is LOAD_TYPE_FILE, LOAD_TYPE_CARD or
     * "none".
     */
    public static final String PREF_LOAD_TYPE = "ParamRestoreWizard.SourceTypePage.LOAD_TYPE";

    // UI elements
    private Button typeButtonFile;
    private Button typeButtonCard;

    protected SourceTypePage(String pageName, String title,
            ImageDescriptor titleImage) {
        super(pageName, title, titleImage);
        setDescription("Please choose whether the source configuration should be copied from a file or another device.");
    }

    public void createControl(Composite parent) {

        Composite container = new Composite(parent, SWT.NULL);
        GridLayout layout = new GridLayout();
        container.setLayout(layout);
        layout.numColumns = 3;
        layout.verticalSpacing = 9;
        GridData gd = new GridData(GridData.FILL_HORIZONTAL);
        gd.grabExcessHorizontalSpace = false;
        // The label spans three rows beside the two radio buttons, which each have a layout data
        // object spanning two columns.
        gd.verticalSpan = 3;
        gd.verticalAlignment = GridData.BEGINNING;
        // Type selector label
        Label label = new Label(container, SWT.NULL);
        label.setText("&Configuration Source:");
        label.setLayoutData(gd);

        gd = new GridData(GridData.FILL_HORIZONTAL);
        gd.verticalSpan = 1;
        gd.grabExcessHorizontalSpace = true;
        gd.horizontalSpan = 2;
        typeButtonFile = new Button(container, SWT.RADIO);
        typeButtonFile.setText("Load Parameters from a File");
        typeButtonFile.setLayoutData(gd);
        typeButtonCard = new Button(container, SWT.RADIO);
        typeButtonCard.setText("Copy Parameters from another Card");
        // Copies the layout data because an SWT layout data object must not be shared between two
        // controls.
        typeButtonCard.setLayoutData(GridDataFactory.copyData(gd));

        // The page counts as complete even when neither button is selected.
        setPageComplete(true);
        // restore the previous selection from the dialog settings
        loadSettings();

        setControl(container);
    }
    //loads preference from IDialogSettings
    public void loadSettings() {
        IDialogSettings settings = getDialogSettings();
        if(settings != null
                && typeButtonFile != null
                && typeButtonCard != null) {
            // Calling equals on the constant handles a missing setting (null): both buttons then
            // stay unselected, and so does a stored "none".
            typeButtonFile.setSelection(LOAD_TYPE_FILE.equals(settings
                    .get(PREF_LOAD_TYPE)));
            typeButtonCard.setSelection(LOAD_TYPE_CARD.equals(settings
                    .get(PREF_LOAD_TYPE)));
        }
    }
    //saves preference to IDialogSettings
    public void saveSettings() {
        IDialogSettings settings = getDialogSettings();
        if(settings != null
                && typeButtonFile != null
                && typeButtonCard != null) {
            // Stored when neither button is selected, and loadSettings turns it back into no
            // selection.
            String loadType = "none";
            if (typeButtonFile.getSelection()) {
                loadType = LOAD_TYPE_FILE;
            } else if (typeButtonCard.getSelection()) {
                loadType = LOAD_TYPE_CARD;
            }
            settings.put(PREF_LOAD_TYPE, loadType);
        }
    }

    public boolean isSelectionFile() {
        // Valid only after createControl has created the buttons.
        return typeButtonFile.getSelection();
    }
    public boolean isSelectionCard() {
        return typeButtonCard.getSelection();
    }

    @Override
    public void setVisible(boolean visible) {
        super.setVisible(visible);
        //for keyboard driven motions, focus matching initial selection
        if(visible) {
            // The file button receives focus unless the card button is selected, including when
            // neither is selected.
            if(isSelectionCard()) {
                typeButtonCard.setFocus();
            } else {
                typeButtonFile.setFocus();
            }
        }
    }
}
