/* The start job: the plug-in's bundle is active, its activator ran, and GearRiceStartup bound the six command handlers. */
package com.tallarix.gear.rice.tests;

import static com.tallarix.gear.rice.tests.TestApplication.ui;
import static com.tallarix.gear.rice.tests.TestApplication.waitFor;
import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertNotNull;
import static org.junit.jupiter.api.Assertions.assertTrue;

import org.eclipse.core.commands.Command;
import org.eclipse.core.runtime.Platform;
import org.eclipse.ui.PlatformUI;
import org.eclipse.ui.commands.ICommandService;
import org.junit.jupiter.api.Test;
import org.osgi.framework.Bundle;

import com.tallarix.gear.rice.GearRicePlugin;

/**
 * Both tests poll for up to a minute, because the plug-in's start job may still be running when
 * the tests begin.
 */
class StartTest {
	/**
	 * Each ID is prefixed with "com.tallarix.gear.rice.command." to form the command looked up in
	 * handlersAreBound.
	 */
	static final String[] COMMANDS = { "newtcpgearframewizard", "forceconnection", "renameframe", "removeofflinedevices",
			"lockunlockaccess", "launchwizard" };

	@Test
	void pluginIsActive() {
		Bundle bundle = Platform.getBundle(GearRicePlugin.PLUGIN_ID);
		// The bundle's actual state is the failure message, so a timeout shows where activation
		// stopped.
		assertTrue(waitFor(() -> bundle.getState() == Bundle.ACTIVE, 60000), "bundle state " + bundle.getState());
		assertNotNull(GearRicePlugin.getDefault());
		assertEquals(bundle, GearRicePlugin.getDefault().getBundle());
	}

	@Test
	void handlersAreBound() {
		for (String id : COMMANDS) {
			Command command = ui(() -> PlatformUI.getWorkbench().getService(ICommandService.class).getCommand("com.tallarix.gear.rice.command." + id));
			// A command must be defined before it is checked for a handler; a handler may be bound
			// later, so isHandled is polled.
			assertTrue(ui(() -> command.isDefined()), id + " defined");
			assertTrue(waitFor(() -> ui(() -> command.isHandled()), 60000), id + " has a handler");
		}
	}
}
