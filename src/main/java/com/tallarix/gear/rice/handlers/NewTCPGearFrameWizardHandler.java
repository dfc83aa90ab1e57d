/*
 * Opens the new TCP frame wizard in a dialog on the active shell each time the command runs, with
 * no enablement check.
 */
package com.tallarix.gear.rice.handlers;

import com.tallarix.gear.rice.wizards.NewTCPGearFrameWizard;

import org.eclipse.e4.core.di.annotations.Execute;
import org.eclipse.jface.wizard.WizardDialog;
import org.eclipse.swt.widgets.Shell;
import org.eclipse.ui.INewWizard;

public class NewTCPGearFrameWizardHandler {

    @Execute
    public void execute(Shell shell) {
        INewWizard wizard = new NewTCPGearFrameWizard();
        WizardDialog dlg = new WizardDialog(shell, wizard);
        dlg.open();
    }
}
