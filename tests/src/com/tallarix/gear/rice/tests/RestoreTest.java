/* Restoring a configuration: from a saved file and from another card through the wizard's classes against the simulator; the validators' rules; the overall progress; the menu item's enablement and label by Data Safe state; the wizard sees the tree's expanded frames. */
package com.tallarix.gear.rice.tests;

import static com.tallarix.gear.rice.tests.FilesTest.GAIN;
import static com.tallarix.gear.rice.tests.FilesTest.LABEL;
import static com.tallarix.gear.rice.tests.FilesTest.value;
import static com.tallarix.gear.rice.tests.FramesTest.button;
import static com.tallarix.gear.rice.tests.FramesTest.card;
import static com.tallarix.gear.rice.tests.FramesTest.click;
import static com.tallarix.gear.rice.tests.FramesTest.close;
import static com.tallarix.gear.rice.tests.FramesTest.connected;
import static com.tallarix.gear.rice.tests.FramesTest.dialog;
import static com.tallarix.gear.rice.tests.FramesTest.find;
import static com.tallarix.gear.rice.tests.FramesTest.later;
import static com.tallarix.gear.rice.tests.FramesTest.window;
import static com.tallarix.gear.rice.tests.TestApplication.ui;
import static com.tallarix.gear.rice.tests.TestApplication.waitFor;
import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertSame;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.io.File;
import java.io.IOException;
import java.nio.file.Files;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collection;
import java.util.List;
import java.util.Map;
import java.util.concurrent.CopyOnWriteArrayList;

import org.eclipse.core.runtime.ILogListener;
import org.eclipse.core.runtime.Platform;
import org.eclipse.e4.ui.model.application.ui.basic.MPart;
import org.eclipse.e4.ui.model.application.ui.menu.MHandledMenuItem;
import org.eclipse.e4.ui.model.application.ui.menu.MMenuFactory;
import org.eclipse.jface.viewers.StructuredSelection;
import org.eclipse.swt.SWT;
import org.eclipse.swt.SWTException;
import org.eclipse.swt.widgets.Button;
import org.eclipse.swt.widgets.ProgressBar;
import org.eclipse.swt.widgets.Shell;
import org.eclipse.swt.widgets.Tree;
import org.eclipse.swt.widgets.TreeItem;
import org.eclipse.ui.IViewPart;
import org.junit.jupiter.api.AfterAll;
import org.junit.jupiter.api.BeforeAll;
import org.junit.jupiter.api.Test;

import com.tallarix.gear.datasafe.IFrameRestore;
import com.tallarix.gear.datasafe.MultiFrame;
import com.tallarix.gear.datasafe.XMLDevice;
import com.tallarix.gear.device.Device;
import com.tallarix.gear.rice.handlers.LaunchWizardHandler;
import com.tallarix.gear.rice.tree.DeviceWrapper;
import com.tallarix.gear.rice.tree.FrameWrapper;
import com.tallarix.gear.rice.wizards.paramrestore.RestoreDestOptions;
import com.tallarix.gear.rice.wizards.paramrestore.RestoreFileOptions;
import com.tallarix.gear.rice.wizards.paramrestore.UpdateProgressDialog;
import com.tallarix.gear.rice.wizards.paramrestore.tree.DeviceNode;
import com.tallarix.gear.rice.wizards.paramrestore.validator.DeviceMatchValidator;
import com.tallarix.gear.rice.wizards.paramrestore.validator.DevicePhysicalValidator;
import com.tallarix.gear.rice.wizards.paramrestore.validator.DeviceValidationStatus;
import com.tallarix.gear.upload.IFileUploadDialog;
import com.tallarix.rice.dashboardsuite.advanced.tree.AdvancedProductTreeRoot;
import com.tallarix.rice.dashboardsuite.tree.GenericWrapper;
import com.tallarix.rice.dashboardsuite.tree.TreeObject;
import com.tallarix.rice.dashboardsuite.util.ICanDuplicateState;
import com.tallarix.rice.dashboardsuite.views.ProductTreeView;

/**
 * Each test connects the frames it needs through the FramesTest helpers and closes them in its
 * finally block, so a failed assertion still leaves them disconnected for the next test.
 */
class RestoreTest {
	/**
	 * FRAME and MULTI are frame names given to connected and to onTheCard, whose FramesTest.number
	 * turns the name into the frame number for the simulator's control URL; WIZARD is the text
	 * dialog uses to look up the wizard's shell.
	 */
	static final String FRAME = "Restore Frame", MULTI = "Restore Multi Frame", WIZARD = "Restore Configuration Wizard";

	/**
	 * Creates the shared directory FilesTest.dir before any test runs; the first test writes its
	 * saved card file there.
	 */
	@BeforeAll
	static void makeDir() throws IOException {
		FilesTest.makeDir();
	}

	/**
	 * Removes the shared directory once every test in the class has run.
	 */
	@AfterAll
	static void removeDir() {
		FilesTest.removeDir();
	}

	@Test
	void aCardIsRestoredFromItsSavedFile() throws Exception {
		FrameWrapper frame = connected(FRAME);
		try {
			DeviceWrapper a = card(frame, 1);
			// The label and gain are read before the dump, so the final check compares against
			// exactly what was saved.
			String label = value(a.getDevice(), LABEL), gain = value(a.getDevice(), GAIN);
			File file = new File(FilesTest.dir, "restore-a.ogd");
			// An empty options map is passed; dumpConfig returns true once the file is written.
			assertTrue(a.dumpConfig(file, ".ogd", Map.of()));
			onTheCard(FRAME, 1, 300, "Changed");
			onTheCard(FRAME, 1, 301, "-30");
			// Waits until both changes have reached the tree's device; without this wait the
			// restored values could match only because the change never arrived, and the test
			// would prove nothing.
			assertTrue(waitFor(() -> "Changed".equals(value(a.getDevice(), LABEL)) && "-30".equals(value(a.getDevice(), GAIN)), 5000));
			// The file's validation status and isDeviceFile are checked before getDeviceFile is
			// used as the restore's source.
			RestoreFileOptions source = new RestoreFileOptions(a.getDevice(), null);
			source.setSelectedFile(file);
			assertTrue(source.getValidationStatus().isValid() && source.isDeviceFile());
			RestoreDestOptions options = new RestoreDestOptions();
			// The card is passed first and the file's device second, as the device whose values
			// are sent; test two passes them in the same order.
			options.initializeData(a.getDevice(), source.getDeviceFile(), frame.getRoot(), null);
			// An empty list means the progress dialog collected no exceptions during the restore.
			assertEquals(List.of(), restore(options, a));
			assertTrue(waitFor(() -> label.equals(value(a.getDevice(), LABEL)) && gain.equals(value(a.getDevice(), GAIN)), 5000));
		} finally {
			close(frame);
		}
	}

	@Test
	void aCardsConfigurationIsCopiedToCardsOfItsType() throws Exception {
		FrameWrapper frame = connected(FRAME), multi = connected(MULTI);
		try {
			DeviceWrapper a = card(frame, 1), b = card(frame, 2), c = card(frame, 3), m = card(multi, 1);
			onTheCard(FRAME, 1, 300, "Copied");
			assertTrue(waitFor(() -> "Copied".equals(value(a.getDevice(), LABEL)), 5000));
			// The gain is read only after the new label has been seen, so it is the card's current
			// gain, the value that is copied.
			String gain = value(a.getDevice(), GAIN);
			RestoreDestOptions options = new RestoreDestOptions();
			options.initializeData(b.getDevice(), a.getDevice(), frame.getRoot(), null);
			// b and c take the values over the frame connection, m (Data Safe state 7) one value at a time
			assertEquals(List.of(), restore(options, b, c, m));
			// Each card's display name is the failure message, so a failed wait names the card
			// that did not take the values.
			for (DeviceWrapper d : List.of(b, c, m))
				assertTrue(waitFor(() -> "Copied".equals(value(d.getDevice(), LABEL)) && gain.equals(value(d.getDevice(), GAIN)), 5000),
						d.getDisplayName());
		} finally {
			close(frame, multi);
		}
	}

	@Test
	void theValidatorsMarkWhatCannotTakeTheConfiguration() throws Exception {
		FrameWrapper frame = connected(FRAME), multi = connected(MULTI);
		try {
			Device a = card(frame, 1).getDevice(), b = card(frame, 2).getDevice();
			// The validator is built against card 1 of FRAME as its source; every isValid call
			// below checks one card or device against that source.
			DeviceMatchValidator fromA = new DeviceMatchValidator(a, true);
			DeviceValidationStatus ok = fromA.isValid(b);
			// assertStatus checks severity, code and message as one string, so a mismatch shows
			// all three at once.
			assertStatus(0, 0, "Ok", ok);
			assertSame(a, ok.getValidatedAgainst(), "the source travels with the status");
			assertStatus(512, 8, "Source and destination are the same device.", fromA.isValid(a));
			assertStatus(512, 4, "1.0 and 1.1 are not an exact match", fromA.isValid(card(multi, 1).getDevice()));
			assertStatus(1024, 5, "ABC and VDA are not compatible", fromA.isValid(card(frame, 4).getDevice()));
			// Cards 5 and 6 of FRAME are the cards the menu test shows as offline and disabled.
			assertStatus(1024, 10, "Device cannot be found by DataSafe.", fromA.isValid(card(frame, 5).getDevice()));
			assertStatus(1024, 9, "Data Safe has been disabled for this device.", fromA.isValid(card(frame, 6).getDevice()));
			Device newer = XMLDevice.createDeviceWithFrame(FilesTest.sample("saved-card-e.ogd"));
			// The source is a device read from a saved file and validated against the live card;
			// here the message names the source's version first.
			assertStatus(1024, 6, "1.1 and 1.0 are not compatible", new DeviceMatchValidator(newer, false).isValid(a));
			// against a saved tree view: a card matches the view's card saved from the same card
			File view = FilesTest.sample("saved-studio.tvc");
			// Reading the same view file twice gives two distinct objects for each card with the
			// same ID. The physical validator matches them by ID, and getValidatedAgainst returns
			// the object from the view it was built on, not the device passed in.
			MultiFrame saved = new MultiFrame(view), again = new MultiFrame(view);
			Device savedCard = saved.getDevice("127.0.0.1:19253/1/ABC");
			DevicePhysicalValidator physical = new DevicePhysicalValidator(saved, true);
			assertStatus(0, 0, "Ok", physical.isValid(again.getDevice("127.0.0.1:19253/1/ABC")));
			assertSame(savedCard, ((DeviceValidationStatus) physical.isValid(again.getDevice("127.0.0.1:19253/1/ABC"))).getValidatedAgainst());
			// b is a live card whose primary identifier is not in the saved view, so the status
			// names that ID.
			assertStatus(1024, 7, "Device with ID \"" + b.getPrimaryIdentifier() + "\" not found", physical.isValid(b));
		} finally {
			close(frame, multi);
		}
	}

	@Test
	void theOverallProgressAddsWhatEachFrameSent() {
		// A thread-safe list, because sendRestore adds to it while the test thread later reads it.
		List<Integer> overall = new CopyOnWriteArrayList<>();
		// A one-element array lets the restores, which are made before the dialog exists, reach
		// the dialog through dialog[0].
		UpdateProgressDialog[] dialog = new UpdateProgressDialog[1];
		IFrameRestore[] restores = { restoreOf(3, overall, dialog), restoreOf(3, overall, dialog) };
		ui(() -> {
			dialog[0] = new UpdateProgressDialog(window().getShell()) {
				// The override hands the dialog the two fake restores and a total of 6, that is 3
				// + 3, in place of whatever populateRestores would otherwise collect.
				protected long populateRestores(Collection<IFrameRestore> toSend, Collection<Exception> exceptions) {
					toSend.addAll(List.of(restores));
					return 6;
				}
			};
			// Without setBlockOnOpen(false), open would run the dialog's event loop and ui would
			// not return until the dialog closed.
			dialog[0].setBlockOnOpen(false);
			return dialog[0].open();
		});
		// A non-null getExceptions marks the end of the restore here, as it does in the restore
		// helper.
		assertTrue(waitFor(() -> dialog[0].getExceptions() != null, 10000));
		ui(dialog[0]::close);
		// Each restore reports 1 to 3 for its own work. The overall bar reads 4, 5 and 6 during
		// the second frame, so the second frame's progress is added to the 3 the first frame
		// already finished.
		assertEquals(List.of(1, 2, 3, 4, 5, 6), overall);
	}

	@Test
	void closingTheProgressDialogDuringARestoreTouchesNoDisposedWidget() {
		List<Throwable> errors = new CopyOnWriteArrayList<>();
		// Records only SWTExceptions that reach the platform log, the kind thrown when a disposed
		// widget is touched.
		ILogListener log = (status, plugin) -> {
			if (status.getException() instanceof SWTException)
				errors.add(status.getException());
		};
		UpdateProgressDialog[] dialog = new UpdateProgressDialog[1];
		// a frame's restore that goes on after the user has closed the dialog's window
		IFrameRestore restore = new IFrameRestore() {
			public int getTotalWork() {
				return 2;
			}

			public String getName() {
				return "Frame";
			}

			public void sendRestore(IFileUploadDialog progress) {
				// Blocks the restore until the dialog's shell is gone, so the status and progress
				// updates below arrive after the window has closed.
				waitFor(() -> ui(() -> dialog[0].getShell() == null), 10000);
				progress.updateStatus("Restoring 2 values");
				progress.updateProgress(2);
			}
		};
		// The listener is added before the dialog opens and removed in finally, so it does not go
		// on collecting during later tests.
		Platform.addLogListener(log);
		try {
			ui(() -> {
				dialog[0] = new UpdateProgressDialog(window().getShell()) {
					protected long populateRestores(Collection<IFrameRestore> toSend, Collection<Exception> exceptions) {
						toSend.add(restore);
						return 2;
					}
				};
				dialog[0].setBlockOnOpen(false);
				return dialog[0].open();
			});
			// Closes the dialog at once, while the restore is still waiting for the shell to
			// disappear.
			ui(dialog[0]::close);
			assertTrue(waitFor(() -> dialog[0].getExceptions() != null, 10000));
			ui(() -> null); // what the restore posted to the UI thread has run
			assertEquals(List.of(), errors);
		} finally {
			Platform.removeLogListener(log);
		}
	}

	@Test
	void theMenuItemIsEnabledAndLabelledByTheDataSafeState() throws Exception {
		FrameWrapper frame = connected(FRAME), multi = connected(MULTI);
		File noDataSafe = FilesTest.sample("saved-card-a.ogd");
		// Removes the datasafename attribute from the sample file, so the card opened from it has
		// no Data Safe.
		Files.writeString(noDataSafe.toPath(), Files.readString(noDataSafe.toPath()).replace("datasafename=\"ABC\"", ""));
		TreeObject file = FilesTest.connect(FilesTest.open(noDataSafe));
		try {
			// Each result is the handler's enablement, a space, then the label canExecute set on
			// the item, for example "true Restore Configuration".
			assertEquals("true Restore Configuration", menuItem(card(frame, 1)));
			assertEquals("true Restore Configuration", menuItem(card(multi, 1)));
			assertEquals("false Restore Configuration (Device Offline)", menuItem(card(frame, 5)));
			assertEquals("false Restore Configuration (Device Disabled)", menuItem(card(frame, 6)));
			assertEquals("false Restore Configuration", menuItem(file), "a card without Data Safe");
			assertEquals("false Restore Configuration", menuItem(frame), "not a card");
		} finally {
			close(frame, multi, file);
		}
	}

	@Test
	void theWizardShowsTheFramesExpandedInTheProductTree() {
		FrameWrapper frame = connected(FRAME), multi = connected(MULTI);
		Shell wizard = null;
		try {
			IViewPart view = ui(() -> window().getActivePage().findView(ProductTreeView.ID));
			ui(() -> {
				((ICanDuplicateState) view).setStateData(Map.of("expandedElements", new Object[] { frame }));
				return null;
			});
			MPart part = ui(() -> view.getSite().getService(MPart.class));
			LaunchWizardHandler handler = new LaunchWizardHandler();
			// execute receives only the part and the shell, so the selected card reaches the
			// handler through this canExecute call, which must come first.
			assertTrue(ui(() -> handler.canExecute(new StructuredSelection(card(frame, 2)), MMenuFactory.INSTANCE.createHandledMenuItem())));
			// The wizard is started through later rather than ui, which leaves the test thread
			// free to find the wizard's shell with dialog.
			later(() -> handler.execute(part, window().getShell()));
			Shell shell = wizard = dialog(WIZARD);
			Tree tree = sourceDevices(shell);
			// Both items are read in one ui call, so the two expansion states come from the same
			// moment on the UI thread.
			assertEquals(List.of(true, false), ui(() -> List.of(item(tree, frame).getExpanded(), item(tree, multi).getExpanded())));
		} finally {
			cancel(wizard);
			close(frame, multi);
		}
	}

	@Test
	void aCardSelectedAfterAFolderOfAnotherTreeGetsTheWizardOfItsOwnTree() {
		FrameWrapper frame = connected(FRAME);
		Shell wizard = null;
		try {
			MPart part = ui(() -> window().getActivePage().findView(ProductTreeView.ID).getSite().getService(MPart.class));
			LaunchWizardHandler handler = new LaunchWizardHandler();
			TreeObject folder = new AdvancedProductTreeRoot().getCustomFolderRoot();
			// The folder's canExecute result is ignored on purpose; the call only puts a node from
			// another tree in front of the card's selection.
			ui(() -> handler.canExecute(new StructuredSelection(folder), MMenuFactory.INSTANCE.createHandledMenuItem()));
			assertTrue(ui(() -> handler.canExecute(new StructuredSelection(card(frame, 2)), MMenuFactory.INSTANCE.createHandledMenuItem())));
			later(() -> handler.execute(part, window().getShell()));
			Shell shell = wizard = dialog(WIZARD);
			Tree tree = sourceDevices(shell);
			// item throws when no top-level item wraps FRAME, so this lookup is the test's
			// assertion.
			ui(() -> item(tree, frame));
		} finally {
			cancel(wizard);
			close(frame);
		}
	}

	// ---- helpers ----

	// Cancel on the wizard, if it opened.
	static void cancel(Shell wizard) {
		if (wizard != null)
			ui(() -> {
				click(button(wizard, "Cancel"));
				return null;
			});
	}

	// "Copy Parameters from another Card" and Next on the wizard's first page: the tree of source devices.
	static Tree sourceDevices(Shell wizard) {
		return ui(() -> {
			// Only the radio button whose text starts with "Copy Parameters" is left selected;
			// every other radio is cleared.
			for (Button b : find(wizard, Button.class))
				if ((b.getStyle() & SWT.RADIO) != 0)
					b.setSelection(b.getText().startsWith("Copy Parameters"));
			click(button(wizard, "Next >"));
			// The first page's controls stay in the shell after Next, so only the visible tree
			// belongs to the page now showing.
			return find(wizard, Tree.class).stream().filter(Tree::isVisible).findFirst().orElseThrow();
		});
	}

	// A value changed on the card itself.
	static void onTheCard(String frame, int slot, int oid, String value) {
		// Builds a path such as "/control?frame=<number>&slot=1&oid=300&value=Changed"; the value
		// is not URL-encoded. In these tests oid 300 changes the label and oid 301 the gain.
		FramesTest.http("/control?frame=" + FramesTest.number(frame) + "&slot=" + slot + "&oid=" + oid + "&value=" + value);
	}

	// Finish on the wizard: the progress dialog restores the checked destinations (made as the destination page makes
	// them, with the status from the options' validator); the exceptions it collected.
	static Collection<Exception> restore(RestoreDestOptions options, DeviceWrapper... destinations) {
		List<DeviceNode> nodes = new ArrayList<>();
		for (DeviceWrapper d : destinations)
			nodes.add(new DeviceNode(d, d, options.getDeviceValidator().isValid(d.getDevice())));
		UpdateProgressDialog dialog = ui(() -> {
			UpdateProgressDialog d = new UpdateProgressDialog(window().getShell());
			d.setCheckedDevices(nodes);
			d.setBlockOnOpen(false);
			d.open();
			return d;
		});
		// Thirty seconds is allowed because the dialog sends real values to the simulator's cards.
		assertTrue(waitFor(() -> dialog.getExceptions() != null, 30000), "the restore ends");
		ui(dialog::close);
		// A copy is returned, so the result stays as it was after the dialog has been closed.
		return new ArrayList<>(dialog.getExceptions());
	}

	// A restore of a frame that reports each value sent, noting where the overall bar stands after each.
	static IFrameRestore restoreOf(int values, List<Integer> overall, UpdateProgressDialog[] dialog) {
		return new IFrameRestore() {
			public int getTotalWork() {
				return values;
			}

			public String getName() {
				return "Frame";
			}

			public void sendRestore(IFileUploadDialog progress) {
				for (int i = 1; i <= values; i++) {
					progress.updateProgress(i);
					// The second ProgressBar in the dialog's shell is the one read as the overall
					// bar. It is read on the UI thread after each update, so every value the
					// restore reports adds one entry.
					overall.add(ui(() -> find(dialog[0].getShell(), ProgressBar.class).get(1).getSelection()));
				}
			}
		};
	}

	static String menuItem(TreeObject node) {
		// A fresh menu item is used, so the label read afterwards is the one canExecute set.
		MHandledMenuItem item = MMenuFactory.INSTANCE.createHandledMenuItem();
		boolean enabled = ui(() -> new LaunchWizardHandler().canExecute(new StructuredSelection(node), item));
		return enabled + " " + item.getLabel();
	}

	static TreeItem item(Tree tree, TreeObject wrapped) {
		// Only top-level items are searched, and items are matched by identity with the wrapped
		// node; orElseThrow fails when there is no match.
		return Arrays.stream(tree.getItems()).filter(i -> ((GenericWrapper) i.getData()).getWrapped() == wrapped).findFirst().orElseThrow();
	}

	/**
	 * status is an Object so the result of isValid can be passed in without a cast at the call
	 * site.
	 */
	static void assertStatus(int severity, int code, String message, Object status) {
		DeviceValidationStatus s = (DeviceValidationStatus) status;
		assertEquals(severity + " " + code + " " + message, s.getSeverity() + " " + s.getCode() + " " + s.getMessage());
	}
}
