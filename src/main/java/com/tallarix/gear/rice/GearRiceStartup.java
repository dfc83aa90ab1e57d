/*
 * Registers one handler object for each of six frame-related command IDs once the workbench has
 * started. earlyStartup passes the work to the display thread. There the code looks up the
 * application-level Eclipse context and activates every handler through that context's handler
 * service. Each handler object, and any state it keeps in its fields, is therefore created once
 * here.
 */
package com.tallarix.gear.rice;

import com.tallarix.gear.rice.handlers.ChangeMFCPasswordHandler;
import com.tallarix.gear.rice.handlers.ForceConnectionHandler;
import com.tallarix.gear.rice.handlers.LaunchWizardHandler;
import com.tallarix.gear.rice.handlers.NewTCPGearFrameWizardHandler;
import com.tallarix.gear.rice.handlers.RemoveDeadDevicesHandler;
import com.tallarix.gear.rice.handlers.RenameFrameHandler;

import org.eclipse.e4.core.commands.EHandlerService;
import org.eclipse.e4.core.contexts.IEclipseContext;
import org.eclipse.swt.widgets.Display;
import org.eclipse.ui.IStartup;
import org.eclipse.ui.PlatformUI;

public class GearRiceStartup implements IStartup {

    public GearRiceStartup() {
        super();
    }

    @Override
    public void earlyStartup() {
        activateHandlers();
    }

    private void activateHandlers() {
        // The workbench calls earlyStartup from a background thread, so the lookups and
        // activations are posted to the display thread with asyncExec and run later; earlyStartup
        // itself returns at once.
        Display.getDefault().asyncExec(() -> {
            IEclipseContext appContext = PlatformUI.getWorkbench().getService(IEclipseContext.class);
            // Without an application context no handler is activated, and the commands are left
            // without these handlers.
            if (appContext == null) {
                return;
            }

            // Activate new handlers
            EHandlerService handlerService = appContext.get(EHandlerService.class);
            handlerService.activateHandler("com.tallarix.gear.rice.command.newtcpgearframewizard", //$NON-NLS-1$
                    new NewTCPGearFrameWizardHandler());
            handlerService.activateHandler("com.tallarix.gear.rice.command.forceconnection", //$NON-NLS-1$
                    new ForceConnectionHandler());
            handlerService.activateHandler("com.tallarix.gear.rice.command.renameframe", //$NON-NLS-1$
                    new RenameFrameHandler());
            handlerService.activateHandler("com.tallarix.gear.rice.command.removeofflinedevices", //$NON-NLS-1$
                    new RemoveDeadDevicesHandler());
            handlerService.activateHandler("com.tallarix.gear.rice.command.lockunlockaccess", //$NON-NLS-1$
                    new ChangeMFCPasswordHandler());
            handlerService.activateHandler("com.tallarix.gear.rice.command.launchwizard", //$NON-NLS-1$
                    new LaunchWizardHandler());
        });
    }

}
