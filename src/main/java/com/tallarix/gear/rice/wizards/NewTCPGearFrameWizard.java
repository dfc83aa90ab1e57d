/*
 * Adds a TCP/IP frame connection to the product tree from the values on a single wizard page. When
 * the user finishes, performFinish tries to resolve the entered address and port and asks for
 * confirmation if that fails. With auto-detect on, the page's auto-detected settings are added as
 * they are; otherwise a manual ConnectionSettings is built from the page fields, registered with
 * the manual connection finder and added. If a frame wrapper was supplied through the second init,
 * neither path adds a product, but finishing still succeeds.
 */
package com.tallarix.gear.rice.wizards;

import com.tallarix.common.connection.ConnectionManager;
import com.tallarix.common.connection.ConnectionSettings;
import com.tallarix.gear.rice.tree.FrameWrapper;
import com.tallarix.rice.dashboardsuite.Activator;

import java.net.InetSocketAddress;

import org.eclipse.jface.dialogs.MessageDialog;
import org.eclipse.jface.viewers.ISelection;
import org.eclipse.jface.viewers.IStructuredSelection;
import org.eclipse.jface.wizard.Wizard;
import org.eclipse.swt.widgets.Composite;
import org.eclipse.ui.INewWizard;
import org.eclipse.ui.IWorkbench;

public class NewTCPGearFrameWizard extends Wizard implements INewWizard{

	private NewTCPGearFrameWizardPage page;
	private ISelection selection;
	private FrameWrapper frameWrapper;
	
	public static final String ID = "com.tallarix.gear.rice.wizards.NewTCPGearFrameWizard";

	private static final int 
	SHELL_WIDTH 	= 815,
	SHELL_HEIGHT 	= 585
	;
	
	public NewTCPGearFrameWizard() {
		super();
		this.setNeedsProgressMonitor(true);
	}
	
	@Override
	public void addPages() {
		// The selection passed here is only what init stored earlier, so init must run before
		// addPages for the page to see it.
		page = new NewTCPGearFrameWizardPage(selection);
		addPage(page);
	}
	
	@Override
	public boolean performFinish() {
		boolean connectable = false;
		try
		{
			// A non-numeric port such as "abc" makes parseInt throw, and a port outside 0 to 65535
			// makes the constructor throw; both are swallowed, leaving connectable false so the
			// user is asked.
			InetSocketAddress sock = new InetSocketAddress(page.getValIP(), Integer.parseInt(page.getValPort()));
			// The constructor attempts a host name lookup, and isUnresolved reports whether that
			// lookup failed.
			connectable = !sock.isUnresolved();
			
		}
		catch(Exception e) {}
		
		// if cannot resolve connection...
		if(connectable == false)
		{
			if(MessageDialog.openQuestion(getShell(), "Warning", "Cannot resolve a connection to "+page.getValIP()+" on port "+page.getValPort()+
					".\nAre you sure you want to add this frame?") == false)
			{
				// Returning false keeps the wizard open so the user can correct the address.
				return false;
			}
		}
		
		// if autodetect is active, add the auto-detected connection and return
		if(page.getAutoDetect())
		{
			// add connection to productTree
			if(frameWrapper == null)
			{
				// check if it returned null
				if(Activator.getDefault().getProductTreeManager().addProduct(page.getAutoDetectedSettings(), true) == null)
					return false;
			}
			
			return true;
		}
		
		// non-autodetect, create manual connection settings...
		ConnectionSettings cs = new ConnectionSettings("MANUAL");
		cs.setPersistentSetting("equipmentType", page.isOGP() ? "opengear" : "opengear-json");
		cs.setPersistentSetting("connectionType", "TCP");
		cs.setPersistentSetting("access", "full");
		cs.setPersistentSetting("node-name", page.getValName());
		cs.setPersistentSetting("address", page.getValIP());
		cs.setPersistentSetting("node-id", page.getValIP()+":"+page.getValPort());
		cs.setPersistentSetting("port", page.getValPort());
		
		cs.setPersistentSetting("rememberConnection", page.getValRemember());
		cs.setTemporarySetting("valid", String.valueOf(true));
		
		// if autoconnection was called, find that connection and get the hardware ID
		final ConnectionSettings autoSettings = page.getAutoDetectedSettings();
		if(autoSettings != null)
		{
			// The manual settings borrow the auto-detected node ID as their hardware ID.
			cs.setPersistentSetting("hardwareID", autoSettings.getSetting("node-id"));
		}
		
		// add connection to productTree
		if(frameWrapper == null)
		{
			ConnectionManager.getDefault().getManualConnectionFinder().addConnectionSettings(cs);
			
			// check if it returned null
			if(Activator.getDefault().getProductTreeManager().addProduct(cs, true) == null)
				return false;
		}
		
		return true;
	}

	public void init(IWorkbench workbench, IStructuredSelection selection) {
		this.selection = selection;
	}
	
	public void init(IWorkbench workbench, FrameWrapper frameWrapper) {
		this.frameWrapper = frameWrapper;
		
	}

	@Override
	public boolean canFinish() {
		// Name, IP and port must each contain a non-blank character before the page's own
		// completeness is consulted.
		boolean internalCanFinish = page.getValName().trim().length() > 0
				&& page.getValIP().trim().length() > 0
				&& page.getValPort().trim().length() > 0;
		
		if(internalCanFinish == false || super.canFinish() == false)
			return false;
			
		return true;
	}

	@Override
	public void createPageControls(Composite pageContainer) {
		super.createPageControls(pageContainer);
		
		this.setWindowTitle("New TCP/IP DashBoard Connect/openGear Device");
		// The shell is resized only after the page controls exist, overriding the size the
		// container chose.
		getContainer().getShell().setSize(SHELL_WIDTH, SHELL_HEIGHT);
	}
	
}
