/* Test harness: starts the host application's workbench and runs this bundle's JUnit 5 tests (classes named *Test) off the UI thread. */
package com.tallarix.gear.rice.tests;

import java.util.ArrayList;
import java.util.List;
import java.util.concurrent.Callable;
import java.util.function.BooleanSupplier;

import org.eclipse.core.runtime.Platform;
import org.eclipse.equinox.app.IApplication;
import org.eclipse.equinox.app.IApplicationContext;
import org.eclipse.ui.PlatformUI;
import org.junit.jupiter.engine.JupiterTestEngine;
import org.junit.platform.engine.TestExecutionResult;
import org.junit.platform.engine.discovery.DiscoverySelectors;
import org.junit.platform.launcher.Launcher;
import org.junit.platform.launcher.TestExecutionListener;
import org.junit.platform.launcher.TestIdentifier;
import org.junit.platform.launcher.core.LauncherConfig;
import org.junit.platform.launcher.core.LauncherDiscoveryRequestBuilder;
import org.junit.platform.launcher.core.LauncherFactory;
import org.osgi.framework.Bundle;
import org.osgi.framework.FrameworkUtil;

public class TestApplication implements IApplication {
	/**
	 * Only failed starts at -1 (passed defaults to 0); it stays -1 until runTests begins, so a run
	 * that never reaches the tests reports 1 failure and exits with 1.
	 */
	private int passed, failed = -1;

	public Object start(IApplicationContext context) throws Exception {
		// Instantiates the host application from the class attribute of the first "run" child of
		// that extension's first configuration element.
		IApplication host = (IApplication) Platform.getExtensionRegistry().getExtension("com.tallarix.rice.dashboardsuite.application")
				.getConfigurationElements()[0].getChildren("run")[0].createExecutableExtension("class");
		// The tests run on their own thread because host.start below occupies this thread until
		// the workbench closes.
		Thread runner = new Thread(() -> {
			try {
				// Waits up to 120 s for the workbench, then up to 60 s for an active window, which
				// is checked on the UI thread.
				if (waitFor(() -> PlatformUI.isWorkbenchRunning(), 120000)
						&& waitFor(() -> ui(() -> PlatformUI.getWorkbench().getActiveWorkbenchWindow() != null), 60000))
					runTests();
				else
					System.out.println("The workbench did not start");
			} catch (Throwable e) {
				e.printStackTrace();
			}
			System.out.println("Tests: " + passed + " passed, " + (failed < 0 ? 1 : failed) + " failed");
			// Closing through asyncExec on the display makes host.start return, which lets
			// runner.join complete.
			if (PlatformUI.isWorkbenchRunning())
				PlatformUI.getWorkbench().getDisplay().asyncExec(() -> PlatformUI.getWorkbench().close());
		}, "Test runner");
		runner.start();
		host.start(context);
		runner.join();
		return failed == 0 ? EXIT_OK : Integer.valueOf(1);
	}

	public void stop() {
	}

	private void runTests() throws Exception {
		Bundle bundle = FrameworkUtil.getBundle(getClass());
		List<Class<?>> classes = new ArrayList<>();
		// The search is recursive over the whole bundle; findEntries may return null when nothing
		// matches, hence the null check.
		for (var e = bundle.findEntries("/", "*Test.class", true); e != null && e.hasMoreElements();) {
			// Turns an entry path such as /com/x/FooTest.class into the class name com.x.FooTest;
			// names with $ are nested classes and are skipped below.
			String name = e.nextElement().getPath().replaceAll("^/|\\.class$", "").replace('/', '.');
			// -Dtests=<regex> runs only the classes whose simple name matches
			if (!name.contains("$") && name.substring(name.lastIndexOf('.') + 1).matches(System.getProperty("tests", ".*")))
				classes.add(bundle.loadClass(name));
		}
		// With every auto-registration off, only the Jupiter engine given here runs and no
		// listeners or filters are picked up from the classpath.
		Launcher launcher = LauncherFactory.create(LauncherConfig.builder().enableTestEngineAutoRegistration(false)
				.enableLauncherSessionListenerAutoRegistration(false).enableLauncherDiscoveryListenerAutoRegistration(false)
				.enablePostDiscoveryFilterAutoRegistration(false).enableTestExecutionListenerAutoRegistration(false)
				.addTestEngines(new JupiterTestEngine()).build());
		failed = 0;
		// Lets code that loads classes through the context class loader see this bundle's classes.
		Thread.currentThread().setContextClassLoader(getClass().getClassLoader());
		launcher.execute(LauncherDiscoveryRequestBuilder.request().selectors(classes.stream().map(DiscoverySelectors::selectClass).toList()).build(),
				new TestExecutionListener() {
					// Called for containers as well as tests: only tests add to passed, but any
					// failed node, such as a class whose setup failed, adds to failed.
					public void executionFinished(TestIdentifier id, TestExecutionResult result) {
						if (result.getStatus() == TestExecutionResult.Status.SUCCESSFUL) {
							if (id.isTest())
								passed++;
							return;
						}
						failed++;
						System.out.println("FAILED " + id.getLegacyReportingName() + " [" + id.getUniqueId() + "]");
						result.getThrowable().ifPresent(Throwable::printStackTrace);
					}
				});
	}

	// Runs the code on the UI thread and returns its result (exceptions are rethrown unchecked).
	public static <T> T ui(Callable<T> code) {
		// Slot 0 holds the result and slot 1 holds the throwable; syncExec blocks until the code
		// has run on the UI thread.
		Object[] result = new Object[2];
		PlatformUI.getWorkbench().getDisplay().syncExec(() -> {
			try {
				result[0] = code.call();
			} catch (Throwable e) {
				result[1] = e;
			}
		});
		if (result[1] instanceof RuntimeException r)
			throw r;
		if (result[1] instanceof Error r)
			throw r;
		if (result[1] != null)
			throw new RuntimeException((Throwable) result[1]);
		@SuppressWarnings("unchecked")
		T t = (T) result[0];
		return t;
	}

	// Polls the condition every 100 ms until it holds or the time (ms) is up; tells whether it held.
	public static boolean waitFor(BooleanSupplier condition, long millis) {
		// The condition is checked before the deadline, so a condition that already holds returns
		// true even when millis is 0.
		for (long end = System.currentTimeMillis() + millis; !condition.getAsBoolean();) {
			if (System.currentTimeMillis() > end)
				return false;
			try {
				Thread.sleep(100);
			} catch (InterruptedException e) {
				// An interrupt ends the wait and reports that the condition did not hold.
				return false;
			}
		}
		return true;
	}
}
