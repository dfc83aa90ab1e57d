/* Page elements the plug-in provides: webget (also before its widget is attached), ext, lock and editor in a card's page, and widget descriptors followed in the install's widgets folder. */
package com.tallarix.gear.rice.tests;

import static com.tallarix.gear.rice.tests.SubPagesTest.button;
import static com.tallarix.gear.rice.tests.SubPagesTest.card;
import static com.tallarix.gear.rice.tests.SubPagesTest.open;
import static com.tallarix.gear.rice.tests.SubPagesTest.page;
import static com.tallarix.gear.rice.tests.SubPagesTest.showing;
import static com.tallarix.gear.rice.tests.SubPagesTest.swing;
import static com.tallarix.gear.rice.tests.TestApplication.ui;
import static com.tallarix.gear.rice.tests.TestApplication.waitFor;
import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertNotNull;
import static org.junit.jupiter.api.Assertions.assertNull;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.io.File;
import java.net.URI;
import java.nio.file.Files;
import java.util.List;
import java.util.concurrent.CopyOnWriteArrayList;

import javax.swing.AbstractButton;
import javax.swing.JLabel;

import org.eclipse.core.commands.ExecutionEvent;
import org.eclipse.core.commands.ExecutionException;
import org.eclipse.core.commands.IExecutionListener;
import org.eclipse.core.commands.NotHandledException;
import org.eclipse.swt.widgets.Shell;
import org.eclipse.ui.IEditorPart;
import org.eclipse.ui.PlatformUI;
import org.eclipse.ui.commands.ICommandService;
import org.junit.jupiter.api.AfterAll;
import org.junit.jupiter.api.BeforeAll;
import org.junit.jupiter.api.Test;
import org.mozilla.javascript.BaseFunction;
import org.mozilla.javascript.Context;
import org.mozilla.javascript.Scriptable;

import com.tallarix.gear.dashlight.DevicePage;
import com.tallarix.gear.rice.elementfactories.FXWidgetSWT;
import com.tallarix.gear.rice.elementfactories.WebgetElementFactorySWT.FxDisposePanel;
import com.tallarix.gear.rice.tree.DefaultDeviceWrapper;
import com.tallarix.gear.style.elementfactories.GlobalWidgetRegistry;
import com.tallarix.gear.style.elementfactories.WidgetDescriptor;
import com.tallarix.rice.dashboardsuite.editor.IdentifiableObjectEditorInput;

/**
 * All tests but the widget-descriptor one share one open page: before all tests, the Sub-pages
 * frame is connected and slot 1's editor is opened and kept in layoutEditor. After all tests, the
 * editors are closed and the frame disconnected. Tests find page components with showing() and
 * button() and act on them on the Swing thread through swing(). The ext-button test closes the
 * editor it opened and activates layoutEditor again, so later tests still find the layout page's
 * components. The widget-descriptor test instead writes files into the install's widgets folder
 * and watches the global widget registry.
 */
class ElementsTest {
	// Slot 1 of the Sub-pages Frame (tests/data/subpages-layout.xml): a webget whose page defines f(a, b), an ext button and
	// an editor element for slot 2, and a lock button. Its editor stays open for the tests.
	static IEditorPart layoutEditor;

	@BeforeAll
	static void openTheLayoutPage() {
		SubPagesTest.connect();
		open(card(1));
		// The layout page's editor is the one made active by the open, and it is kept so that it
		// can be activated again.
		layoutEditor = ui(() -> page().getActiveEditor());
	}

	@AfterAll
	static void close() {
		ui(() -> page().closeAllEditors(false));
		SubPagesTest.disconnect();
	}

	@Test
	void theWebgetShowsItsPageAndRunsItsFunctionsForScripts() {
		// Any showing FxDisposePanel will do, since the page has one webget.
		FxDisposePanel web = showing(FxDisposePanel.class, p -> true);
		assertTrue(waitFor(web::isLoaded, 20000), "page loaded");
		// The call's result comes back as a Number: f with 2 and 3 gives 5.
		assertEquals(5, ((Number) web.call("f", new Object[] { 2, 3 })).intValue());
	}

	@Test
	void aWebgetTakesItsOnloadScriptAndEngineCallsBeforeItsWidgetIsAttached() throws Exception {
		FxDisposePanel web = showing(FxDisposePanel.class, p -> true);
		assertTrue(waitFor(web::isLoaded, 20000), "page loaded");
		// The widget of the loaded panel is reused so that it can be attached to a new panel.
		FXWidgetSWT widget = web.getWidget();
		// Built with nulls and no widget, so it has no engine yet.
		FxDisposePanel early = new FxDisposePanel(null, null);
		assertNull(early.getEngine());
		List<Object> ran = new CopyOnWriteArrayList<>();
		BaseFunction onload = new BaseFunction() {
			public Object call(Context cx, Scriptable scope, Scriptable thisObj, Object[] args) {
				ran.add(this);
				return null;
			}
		};
		// The page's script adds its onload function just as the widget is attached: it has seen no widget yet
		// and waits to queue the function while the widget is set.
		Thread script = new Thread(() -> early.addOnLoad(onload)), attach = new Thread(() -> early.setWidget(widget));
		// While the test holds the panel's lock, the script thread blocks in addOnLoad. The attach
		// thread then either blocks too or ends. Leaving the block releases both threads in
		// whatever order they run.
		synchronized (early) {
			script.start();
			assertTrue(waitFor(() -> script.getState() == Thread.State.BLOCKED, 10000), "the script waits to queue");
			attach.start();
			// No assert here, because either state is enough for the race to be set up.
			waitFor(() -> attach.getState() == Thread.State.BLOCKED || attach.getState() == Thread.State.TERMINATED, 10000);
		}
		// The joins are bounded so that a hung thread fails the later check instead of hanging the
		// run.
		script.join(10000);
		attach.join(10000);
		// The onload function must run whichever of the two threads gets the lock first.
		assertTrue(waitFor(() -> !ran.isEmpty(), 10000), "the onload function ran");
	}

	@Test
	void theExtButtonOpensTheListedCardsEditor() {
		DefaultDeviceWrapper second = card(2);
		AbstractButton ext = button("Open Second Card");
		swing(() -> {
			ext.doClick();
			return null;
		});
		// The editor may open later than the click, so the test waits until the active editor's
		// input is the second card's wrapper itself.
		assertTrue(waitFor(() -> ui(() -> page().getActiveEditor().getEditorInput() instanceof IdentifiableObjectEditorInput in
				&& in.getIdentifiableObject() == second), 20000), "the second card's editor is active");
		ui(() -> {
			// The test closes the second card's editor and brings the layout page forward again
			// for the other tests.
			page().closeEditor(page().getActiveEditor(), false);
			page().activate(layoutEditor);
			return null;
		});
	}

	@Test
	void theLockButtonRunsTheLockScreenCommand() {
		String lock = "com.tallarix.rice.dashboardsuite.commands.lockScreenCommand";
		List<String> done = new CopyOnWriteArrayList<>();
		// Only successful executions are recorded. The other callbacks are left empty.
		IExecutionListener listener = new IExecutionListener() {
			public void postExecuteSuccess(String commandId, Object returnValue) {
				done.add(commandId);
			}

			public void postExecuteFailure(String commandId, ExecutionException exception) {
			}

			public void notHandled(String commandId, NotHandledException exception) {
			}

			public void preExecute(String commandId, ExecutionEvent event) {
			}
		};
		ICommandService commands = PlatformUI.getWorkbench().getService(ICommandService.class);
		commands.addExecutionListener(listener);
		try {
			AbstractButton button = button("Lock Screen");
			swing(() -> {
				button.doClick();
				return null;
			});
			assertTrue(waitFor(() -> done.contains(lock), 20000), "lock screen command run");
		} finally {
			// The listener is removed in finally so that it does not outlive the test.
			commands.removeExecutionListener(listener);
			ui(() -> {
				// The "Screen locked" shell is disposed so that later tests find the workbench
				// usable.
				for (Shell s : PlatformUI.getWorkbench().getDisplay().getShells())
					if ("Screen locked".equals(s.getText()))
						s.dispose();
				return null;
			});
		}
	}

	@Test
	void theEditorElementEmbedsTheOtherCardsPage() {
		DevicePage embedded = showing(DevicePage.class, p -> true);
		// The embedded page must hold a label whose text mentions the other card.
		assertNotNull(swing(() -> SubPagesTest.find(embedded, JLabel.class, l -> l.getText().contains("Second Card"))));
	}

	@Test
	void widgetDescriptorsInTheWidgetsFolderAreRegisteredReloadedAndDropped() throws Exception {
		// runtime/test.sh creates <install area>/widgets before the start, as an installation with widgets has it
		File file = new File(new File(new URI(System.getProperty("eclipse.home.location"))), "widgets/elementstest.widgetdescriptor");
		try {
			Files.writeString(file.toPath(), "<widgets><widget id=\"elementstest\" name=\"One\"><lock name=\"x\"/></widget></widgets>");
			assertTrue(waitFor(() -> "One".equals(name("elementstest")), 20000), "registered");
			Files.writeString(file.toPath(), "<widgets><widget id=\"elementstest\" name=\"Two\"><lock name=\"x\"/></widget></widgets>");
			// Moving the modification time 2 seconds ahead makes it differ from the first write's
			// time, even if both writes fell within the same tick.
			file.setLastModified(file.lastModified() + 2000);
			assertTrue(waitFor(() -> "Two".equals(name("elementstest")), 20000), "reloaded");
			// Deleting the file must take its widget out of the registry again.
			file.delete();
			assertTrue(waitFor(() -> name("elementstest") == null, 20000), "unregistered");
		} finally {
			// The file is deleted again in case an assertion failed before the delete in the try
			// block.
			file.delete();
		}
	}

	static String name(String id) {
		WidgetDescriptor d = GlobalWidgetRegistry.getRegistry().getDescriptor(id);
		// Returns null when the id is not registered, which is what the unregistered check waits
		// for.
		return d == null ? null : d.getName();
	}
}
