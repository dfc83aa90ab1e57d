/*
 * Lets a wizard fill a page with data each time the page is shown.
 */
package com.tallarix.gear.rice.wizards.general;

import org.eclipse.jface.wizard.IWizardPage;

public interface IPageInitializeWizard {
	public void initializePage(IWizardPage page);
}
