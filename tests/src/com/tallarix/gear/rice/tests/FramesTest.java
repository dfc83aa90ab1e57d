/* Frames over TCP: adding a frame with the wizard, its cards, rename, removing offline cards, remembering a frame; the tree factory, node factory and enablement rules. */
package com.tallarix.gear.rice.tests;

import static com.tallarix.gear.rice.tests.TestApplication.ui;
import static com.tallarix.gear.rice.tests.TestApplication.waitFor;
import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertNotSame;
import static org.junit.jupiter.api.Assertions.assertNull;
import static org.junit.jupiter.api.Assertions.assertSame;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.io.File;
import java.io.IOException;
import java.io.InputStream;
import java.io.StringReader;
import java.io.StringWriter;
import java.io.UncheckedIOException;
import java.net.HttpURLConnection;
import java.net.URL;
import java.nio.file.Files;
import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.concurrent.CopyOnWriteArrayList;
import java.util.concurrent.atomic.AtomicInteger;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import org.eclipse.jface.viewers.IStructuredSelection;
import org.eclipse.jface.viewers.StructuredSelection;
import org.eclipse.swt.SWT;
import org.eclipse.swt.widgets.Button;
import org.eclipse.swt.widgets.Combo;
import org.eclipse.swt.widgets.Composite;
import org.eclipse.swt.widgets.Control;
import org.eclipse.swt.widgets.Event;
import org.eclipse.swt.widgets.Shell;
import org.eclipse.swt.widgets.Text;
import org.eclipse.ui.IWorkbenchWindow;
import org.eclipse.ui.PlatformUI;
import org.eclipse.ui.XMLMemento;
import org.junit.jupiter.api.AfterEach;
import org.junit.jupiter.api.Test;

import com.tallarix.common.connection.ConnectionManager;
import com.tallarix.common.connection.ConnectionSettings;
import com.tallarix.gear.device.Device;
import com.tallarix.gear.device.GearFrame;
import com.tallarix.gear.param.OIDUtils;
import com.tallarix.gear.param.Param;
import com.tallarix.gear.rice.GearRicePlugin;
import com.tallarix.gear.rice.handlers.NewTCPGearFrameWizardHandler;
import com.tallarix.gear.rice.handlers.RemoveDeadDevicesHandler;
import com.tallarix.gear.rice.handlers.RenameFrameHandler;
import com.tallarix.gear.rice.tree.DefaultDeviceNodeFactory;
import com.tallarix.gear.rice.tree.DefaultDeviceWrapper;
import com.tallarix.gear.rice.tree.DefaultFrameWrapper;
import com.tallarix.gear.rice.tree.DeviceWrapper;
import com.tallarix.gear.rice.tree.FilePlaceholder;
import com.tallarix.gear.rice.tree.FileFrameWrapper;
import com.tallarix.gear.rice.tree.FrameTreeFactory;
import com.tallarix.gear.rice.tree.FrameWrapper;
import com.tallarix.gear.rice.tree.ICustomDeviceNodeFactory;
import com.tallarix.gear.rice.tree.IDeviceWrapper;
import com.tallarix.gear.rice.util.CustomDeviceNodeFactoryRegistry;
import com.tallarix.rice.dashboardsuite.Activator;
import com.tallarix.rice.dashboardsuite.tree.ITreeObjectListener;
import com.tallarix.rice.dashboardsuite.tree.ProductTreeManager;
import com.tallarix.rice.dashboardsuite.tree.TreeObject;
import com.tallarix.rice.dashboardsuite.tree.TreeParent;

/**
 * Tests drive the frame tree of a running workbench against a frame simulator on the local host.
 * Each test adds or connects frames through the product tree manager, the add-frame wizard or a
 * handler, then polls with waitFor until the tree, a tooltip or the simulator's state page shows
 * what it expects. The simulator's state and control pages are read over HTTP, and frame() caches
 * each simulated frame's number and TCP port by name on first use, so every later test shares that
 * map. Widget and tree reads run through ui(); code that opens a modal dialog is posted with
 * later() so the test thread can find the dialog with dialog() and fill it. Tests close the frames
 * they made in finally blocks, and closeDialogs closes leftover child shells after each test.
 */
public class FramesTest {
	/**
	 * Read from the framesim.port system property, 15253 when it is unset; this file only uses
	 * PORT + 100, as the port of the simulator's HTTP state and control pages.
	 */
	static final int PORT = Integer.getInteger("framesim.port", 15253);
	/**
	 * Matched exactly against shell titles by dialog().
	 */
	static final String WIZARD = "New TCP/IP DashBoard Connect/openGear Device";

	@AfterEach
	void closeDialogs() {
		// Only visible shells that have a parent are closed, so the workbench window's own shell
		// stays open; running after every test keeps a dialog left by a failed assertion from
		// being found by the next test's dialog() lookup.
		ui(() -> {
			for (Shell s : PlatformUI.getWorkbench().getDisplay().getShells())
				if (s.getParent() != null && s.isVisible())
					s.close();
			return null;
		});
	}

	@Test
	void theWizardAddsARememberedFrameThatConnectsWithItsCards() {
		// Posted with later() because execute opens the modal wizard; running it through ui()
		// would block this thread until the wizard closed.
		later(() -> new NewTCPGearFrameWizardHandler().execute(window().getShell()));
		Shell wizard = dialog(WIZARD);
		// The node-id is built as address:port, the same form settings() uses, and is how the new
		// node is found below.
		String port = String.valueOf(port("Wizard Frame")), id = "127.0.0.1:" + port;
		ui(() -> {
			Button finish = button(wizard, "Finish");
			// Checked before anything is typed.
			assertFalse(finish.isEnabled(), "an empty address is refused");
			// inputs() lists only editable text fields in widget order, so index 0 is the address
			// and 1 the name; the port goes into the first combo.
			inputs(wizard).get(0).setText("127.0.0.1");
			inputs(wizard).get(1).setText("My Wizard Frame");
			find(wizard, Combo.class).get(0).setText(port);
			// The remember box is expected to be on already, which is why the manual finder must
			// hold these settings below.
			assertTrue(button(wizard, "Remember connection settings for this frame").getSelection());
			click(finish);
			return null;
		});
		// Picks the new frame by node-id among the tree root's children; the wizard's own node is
		// looked up rather than built by the test.
		FrameWrapper fw = ui(() -> (FrameWrapper) Arrays.stream(Activator.getDefault().getProductTreeManager().getProductTreeRoot().getChildren())
				.filter(o -> o instanceof FrameWrapper f && id.equals(f.getConnectionSettings().getSetting("node-id"))).findFirst().orElse(null));
		try {
			// Polls for up to 15 seconds until the frame is online and its cards sit in slots 0
			// and 1, in that order.
			assertTrue(waitFor(() -> fw.isOnline() && slots(fw).equals(List.of(0, 1)), 15000), "cards " + slots(fw));
			assertTrue(ConnectionManager.getDefault().getManualConnectionFinder().getConnectionSettings().stream()
					.anyMatch(cs -> id.equals(cs.getSetting("node-id")) && "true".equals(cs.getSetting("rememberConnection"))), "stored by the manual finder");
		} finally {
			// The stored settings are removed before closing so later tests do not find this frame
			// in the manual finder.
			ConnectionManager.getDefault().getManualConnectionFinder().removeConnectionSettings(fw.getConnectionSettings());
			close(fw);
		}
	}

	@Test
	void detectFrameInformationFillsThePageFromTheFrame() {
		later(() -> new NewTCPGearFrameWizardHandler().execute(window().getShell()));
		Shell wizard = dialog(WIZARD);
		ui(() -> {
			// Address and port are typed together into the address field; the checks below expect
			// detection to split them.
			inputs(wizard).get(0).setText("127.0.0.1:" + port("Wizard Frame"));
			return null;
		});
		// Posted without waiting so this thread is free to poll the name field while detection
		// runs.
		later(() -> click(button(wizard, "Detect Frame Information")));
		// Detection counts as done once the name field holds the frame's name; each poll reads the
		// widget on the UI thread.
		assertTrue(waitFor(() -> ui(() -> "Wizard Frame".equals(inputs(wizard).get(1).getText())), 15000), "the frame's name");
		ui(() -> {
			// After detection the address field keeps only the host and the port has moved into
			// the combo.
			assertEquals("127.0.0.1", inputs(wizard).get(0).getText());
			assertEquals(String.valueOf(port("Wizard Frame")), find(wizard, Combo.class).get(0).getText());
			assertTrue(button(wizard, "Automatically track updates to frame information").getSelection());
			// Cancel, so this test adds no frame.
			click(button(wizard, "Cancel"));
			return null;
		});
	}

	@Test
	void aConnectedFrameShowsItsCardsInSlotOrderAndFollowsThem() {
		FrameWrapper fw = connected("Tree Frame");
		try {
			// slots() keeps tree order, so comparing with [0, 1, 2, 5] checks the slot order as
			// well as which cards are there.
			assertTrue(waitFor(() -> slots(fw).equals(List.of(0, 1, 2, 5)), 15000), "slots " + slots(fw));
			assertTrue(card(fw, 1) instanceof RegexNode, "slot 1's node comes from the custom node factory");
			DeviceWrapper five = card(fw, 5);
			// Slot 5 starts without a " - OK" status line in its tooltip.
			assertFalse(ui(five::getToolTipText).contains(" - OK\n"), ui(five::getToolTipText));
			// Counts update notifications, so the test sees the node itself was updated and not
			// only that its tooltip changed.
			AtomicInteger updates = new AtomicInteger();
			five.addTreeObjectListener(new ITreeObjectListener() {
				public void treeObjectUpdated(TreeObject obj) {
					updates.incrementAndGet();
				}

				public void treeObjectClosed(TreeObject obj) {
				}

				public void replaceTreeObject(TreeObject oldObject, TreeObject newObject) {
				}
			});
			// The simulator's control page switches slot 5 online; the frame is addressed by the
			// number frame() read from its state pages.
			http("/control?frame=" + number("Tree Frame") + "&slot=5&online=1");
			assertTrue(waitFor(() -> ui(five::getToolTipText).contains(" - OK\n") && updates.get() > 0, 5000), ui(five::getToolTipText));
			// The frame's tooltip starts with its name and then address:port in brackets.
			assertTrue(ui(fw::getToolTipText).startsWith("Tree Frame (127.0.0.1:" + port("Tree Frame") + ")"), ui(fw::getToolTipText));
			ui(() -> {
				// Disconnect runs on the UI thread; the reconnect below is called from the test
				// thread.
				fw.disconnect();
				return null;
			});
			// Disconnecting removes every card node from the frame.
			assertTrue(waitFor(() -> slots(fw).isEmpty(), 5000), "the cards go with the connection");
			assertTrue(ui(fw::getToolTipText).endsWith("Status: Disconnected"), ui(fw::getToolTipText));
			fw.connect();
			// Reconnecting brings back the same slots in the same order.
			assertTrue(waitFor(() -> slots(fw).equals(List.of(0, 1, 2, 5)), 15000), "back: " + slots(fw));
		} finally {
			close(fw);
		}
	}

	@Test
	void renameFrameRenamesTheFrameAndStoresItsSettingsAgain() {
		FrameWrapper fw = connected("Rename Frame");
		try {
			RenameFrameHandler handler = new RenameFrameHandler();
			IStructuredSelection selection = new StructuredSelection(fw);
			assertTrue(ui(() -> handler.canExecute(selection)));
			// Posted with later() because the handler opens the modal rename dialog.
			later(() -> handler.execute(selection, window().getShell()));
			Shell dialog = dialog("Rename Frame");
			ui(() -> {
				// Spaces around the name; the checks below expect it trimmed.
				inputs(dialog).get(0).setText("  Renamed Frame ");
				click(button(dialog, "OK"));
				return null;
			});
			// The new name reaches the simulator's state page; state() still finds the frame under
			// its old name because frame() cached the number when the frame was connected.
			assertTrue(waitFor(() -> state("Rename Frame").startsWith("frame name=\"Renamed Frame\""), 5000), state("Rename Frame"));
			assertEquals("Renamed Frame", ui(fw::getDisplayName));
			String id = "127.0.0.1:" + port("Rename Frame");
			// The manual finder's copy of the settings carries the new node-name.
			assertTrue(ConnectionManager.getDefault().getManualConnectionFinder().getConnectionSettings().stream()
					.anyMatch(cs -> id.equals(cs.getSetting("node-id")) && "Renamed Frame".equals(cs.getSetting("node-name"))));
		} finally {
			// Stored settings are removed so later tests start without them.
			ConnectionManager.getDefault().getManualConnectionFinder().removeConnectionSettings(fw.getConnectionSettings());
			close(fw);
		}
	}

	@Test
	void removeOfflineDevicesTakesTheOfflineCardsOutOfTheFrame() {
		FrameWrapper fw = connected("Offline Frame");
		try {
			// Slot 3 is the card this frame has offline.
			assertTrue(waitFor(() -> slots(fw).equals(List.of(0, 1, 3)), 15000), "slots " + slots(fw));
			RemoveDeadDevicesHandler handler = new RemoveDeadDevicesHandler();
			assertTrue(ui(() -> handler.canExecute(new StructuredSelection(fw))));
			ui(() -> {
				// execute takes no selection; it is called right after canExecute was given the
				// frame's selection.
				handler.execute();
				return null;
			});
			assertTrue(waitFor(() -> slots(fw).equals(List.of(0, 1)), 5000), "slots " + slots(fw));
			// Slot 3 leaves the simulator's state as well as the tree.
			assertFalse(state("Offline Frame").contains("slot=3"));
		} finally {
			close(fw);
		}
	}

	@Test
	void aRememberedFrameComesBackAfterARestartAndAnotherDoesNot() throws Exception {
		FrameWrapper kept = connected("Remember Frame");
		// Added with remember off and connecting in the background, unlike kept, which settings()
		// marks to remember.
		FrameWrapper forgotten = (FrameWrapper) ui(() -> Activator.getDefault().getProductTreeManager().addProduct(settings("Forget Frame", false), true));
		XMLMemento memento = XMLMemento.createWriteRoot("view");
		StringWriter saved = new StringWriter();
		// A second manager stands for the restarted application, so restoring into it leaves the
		// live tree as it is.
		ProductTreeManager restarted = new ProductTreeManager();
		try {
			// Waiting for forgotten to be online means its absence from the saved state comes from
			// the remember flag, not from its connection.
			assertTrue(waitFor(forgotten::isOnline, 15000));
			ui(() -> {
				Activator.getDefault().getProductTreeManager().saveState(memento);
				memento.save(saved);
				return null;
			});
			assertTrue(saved.toString().contains("Remember Frame"));
			assertFalse(saved.toString().contains("Forget Frame"), "added without \"remember\"");
			// Both are closed before the restore so the restored frame connects on its own.
			close(kept, forgotten);
			ui(() -> {
				restarted.restoreState(XMLMemento.createReadRoot(new StringReader(saved.toString())));
				return null;
			});
			String id = "127.0.0.1:" + port("Remember Frame");
			FrameWrapper back = ui(() -> (FrameWrapper) Arrays.stream(restarted.getProductTreeRoot().getChildren())
					.filter(o -> o instanceof FrameWrapper f && id.equals(f.getConnectionSettings().getSetting("node-id"))).findFirst().orElse(null));
			// The restored node is a new object, not the closed one.
			assertNotSame(kept, back);
			assertTrue(waitFor(() -> back.isOnline() && slots(back).equals(List.of(0, 1)), 15000), "connected again as it was");
		} finally {
			close(kept, forgotten);
			// Closes whatever the restarted manager restored.
			close(ui(() -> restarted.getProductTreeRoot().getChildren()));
		}
	}

	@Test
	void aWrapperMadeFromAnOpenFrameIsListedOnce() throws Exception {
		// The connection is opened through the plugin's frame connections directly, not through
		// the product tree.
		GearFrame frame = GearRicePlugin.getDefault().getFrameConnections().openConnection(settings("Factory Frame", false));
		FrameWrapper fw = ui(() -> new DefaultFrameWrapper(frame, true));
		try {
			// Counts by identity, so a wrapper registered twice would count 2.
			assertEquals(1, GearRicePlugin.getDefault().getFrameWrappers().stream().filter(w -> w == fw).count());
		} finally {
			close(fw);
		}
		// Closing takes the wrapper out of the plugin's list.
		assertFalse(GearRicePlugin.getDefault().getFrameWrappers().contains(fw));
	}

	@Test
	void theFrameTreeFactoryChoosesTheNodeByFileExtensionAndSettings() throws IOException {
		FrameTreeFactory factory = new FrameTreeFactory();
		assertNull(factory.getTreeObject(null));
		// The files lie in a folder under the temp directory that is never created; the factory is
		// expected to choose by file-extension alone for these.
		ConnectionSettings ogd = file("card.ogd", "ogd"), json = file("card.ogjson", "ogjson"), frame = file("rack.frame", "frame");
		assertTrue(factory.getTreeObject(ogd) instanceof FilePlaceholder);
		// getTreeObject writes these settings into the object it was given.
		assertEquals(List.of("TEST", "opengear", "true"), List.of(ogd.getSetting("connectionType"), ogd.getSetting("equipmentType"), ogd.getSetting("reconnect")));
		assertTrue(factory.getTreeObject(json) instanceof FilePlaceholder);
		assertEquals("JSON_FILE", json.getSetting("connectionType"));
		// Built on the UI thread because it makes a frame node; closed before the type check so it
		// is closed even if that check fails.
		TreeObject rack = ui(() -> factory.getTreeObject(frame));
		close(rack);
		assertTrue(rack instanceof FileFrameWrapper);
		ConnectionSettings refused = file("card.ogd", "ogd");
		// With AllowCSRestore set to false the factory returns null, yet the connection type is
		// still written, as checked next.
		refused.setPersistentSetting("AllowCSRestore", "false");
		assertNull(factory.getTreeObject(refused));
		assertEquals("TEST", refused.getSetting("connectionType"), "written before the refusal");
		ConnectionSettings view = new ConnectionSettings();
		// A real file whose text is not XML, so reading the tree view fails.
		File notXml = File.createTempFile("framestest", ".xml");
		Files.writeString(notXml.toPath(), "not a tree view");
		view.setPersistentSetting("file", notXml.getPath());
		view.setPersistentSetting("equipmentType", "opengear");
		view.setPersistentSetting("connectionType", "TREEVIEW");
		assertNull(ui(() -> factory.getTreeObject(view)), "a tree view that cannot be read");
		notXml.delete();
		FrameWrapper open = connected("Factory Frame");
		TreeObject other = null;
		try {
			// Settings equal to an open frame's give back that frame's node.
			assertSame(open, ui(() -> factory.getTreeObject(settings("Factory Frame", true))), "the open frame's node is reused");
			ConnectionSettings nowhere = settings("Factory Frame", true);
			// Port and node-id are changed together so no open frame has this node-id, and a new
			// wrapper is made that is not connected.
			nowhere.setPersistentSetting("port", "1");
			nowhere.setPersistentSetting("node-id", "127.0.0.1:1");
			other = ui(() -> factory.getTreeObject(nowhere));
			assertTrue(other instanceof DefaultFrameWrapper && !((FrameWrapper) other).isConnected());
		} finally {
			close(open, other);
		}
	}

	@Test
	void theCustomNodeFactoryIsChosenByItsAttributesAndPriority() throws Exception {
		CustomDeviceNodeFactoryRegistry registry = CustomDeviceNodeFactoryRegistry.getDefault();
		// card(5000, "kind-a") makes one parameter with OID 5000 and value "kind-a", which
		// RegexNodes' rule matches.
		assertTrue(registry.getTreeObjectFactory(card(5000, "kind-a")) instanceof RegexNodes);
		assertTrue(registry.getTreeObjectFactory(card(5000, "my-kind-a")) instanceof DefaultDeviceNodeFactory, "the regex takes the whole value");
		// Text comparison goes character by character, so '5' against '1' decides "5" >= "10".
		assertTrue(registry.getTreeObjectFactory(card(5001, "10")) instanceof GreaterNodes, "values compare as text: \"5\" >= \"10\"");
		assertTrue(registry.getTreeObjectFactory(card(5001, "6")) instanceof LessNodes, "\"3\" <= \"6\" but not \"5\" >= \"6\"");
		assertTrue(registry.getTreeObjectFactory(card(5001, "4")) instanceof LessNodes, "both match at priority 20: the later wins");
		// The card matches RegexNodes through 5000 and LessNodes through 5001; the higher priority
		// wins.
		assertTrue(registry.getTreeObjectFactory(card(5000, "kind-b", 5001, "4")) instanceof LessNodes, "priority 20 over 10");
		assertTrue(registry.getTreeObjectFactory(card(5003, "on")) instanceof OptionalNodes, "a missing attribute that is not required is skipped");
		assertTrue(registry.getTreeObjectFactory(card(5003, "on", 5002, "y")) instanceof DefaultDeviceNodeFactory, "a present one must match");
		// A card with no parameters falls to the default factory.
		assertTrue(registry.getTreeObjectFactory(card()) instanceof DefaultDeviceNodeFactory, "empty attributes take every card");
	}

	@Test
	void renameAndRemoveOfflineAreEnabledOnlyOnAConnectedFrameAddedByHand() {
		FrameWrapper manual = connected("Factory Frame");
		// A copy of the manual settings with another node-id, turned by slpSettings into settings
		// of type "SLP" as a frame found by discovery has.
		ConnectionSettings slp = settings("Factory Frame", false);
		slp.setPersistentSetting("node-id", "slp-factory-frame");
		// Built directly, not added to the product tree.
		FrameWrapper detected = ui(() -> new DefaultFrameWrapper(slpSettings(slp)));
		RenameFrameHandler rename = new RenameFrameHandler();
		RemoveDeadDevicesHandler removeOffline = new RemoveDeadDevicesHandler();
		try {
			detected.connect();
			// Also waits for manual's cards so a card node exists for the card selection below.
			assertTrue(waitFor(() -> detected.isOnline() && !slots(manual).isEmpty(), 15000));
			ui(() -> {
				assertTrue(rename.canExecute(new StructuredSelection(manual)) && removeOffline.canExecute(new StructuredSelection(manual)));
				assertFalse(rename.canExecute(new StructuredSelection(detected)), "found by discovery");
				assertTrue(removeOffline.canExecute(new StructuredSelection(detected)));
				IStructuredSelection card = new StructuredSelection(card(manual, 1));
				assertFalse(rename.canExecute(card) || removeOffline.canExecute(card), "a card");
				// Disconnected inside the same UI block, so the checks that follow see the state
				// right after the call.
				manual.disconnect();
				assertFalse(rename.canExecute(new StructuredSelection(manual)) || removeOffline.canExecute(new StructuredSelection(manual)), "disconnected");
				return null;
			});
		} finally {
			close(manual, detected);
		}
	}

	@Test
	void twoWrappersOfOneCardAreOneKeyOfAHashSet() {
		FrameWrapper fw = connected("Factory Frame");
		try {
			DeviceWrapper card = awaitCard(fw, 1);
			// A second wrapper around the same Device object as the first.
			DeviceWrapper second = ui(() -> new DefaultDeviceWrapper(fw, card.getDevice()));
			ui(() -> {
				// The second is soft-closed on the UI thread before the lookup; the test still
				// expects it to equal the first.
				second.softClose();
				return null;
			});
			// Membership in a HashSet needs equal hashCode and equals for the two wrappers.
			assertTrue(new HashSet<>(List.of(card)).contains(second));
		} finally {
			close(fw);
		}
	}

	@Test
	void connectingAFrameReportsItsConnectionStateGoingFromFalseToTrue() {
		// Added without connecting, so the listener is in place before any connection starts.
		FrameWrapper fw = add("Factory Frame", false);
		List<String> changes = new CopyOnWriteArrayList<>();
		// Records only connectionState changes, as "old to new" strings; a CopyOnWriteArrayList is
		// used because the event may come from another thread.
		fw.addPropertyChangeListener(e -> {
			if ("connectionState".equals(e.getProperty()))
				changes.add(e.getOldValue() + " to " + e.getNewValue());
		});
		try {
			fw.connect();
			// Checked right after connect, without waitFor, so the single change must already have
			// been reported when connect returns.
			assertEquals(List.of("false to true"), changes);
		} finally {
			close(fw);
		}
	}

	@Test
	void aDisconnectedFrameWithoutANameShowsItsAddressAndTakesNewSettings() {
		ConnectionSettings unnamed = settings("Factory Frame", false);
		// Removes the name so the tooltip has to fall back to the address.
		unnamed.setPersistentSetting("node-name", null);
		FrameWrapper fw = ui(() -> new DefaultFrameWrapper(unnamed));
		try {
			assertTrue(ui(fw::getToolTipText).endsWith(":127.0.0.1:" + port("Factory Frame") + "\nStatus: Disconnected"), ui(fw::getToolTipText));
			// The wrapper is expected to accept the new settings, returning true, and to take the
			// name from them.
			assertTrue(ui(() -> fw.updateConnectionSettings(settings("Factory Frame", false))));
			assertEquals("Factory Frame", ui(fw::getDisplayName));
		} finally {
			close(fw);
		}
	}

	private static ConnectionSettings slpSettings(ConnectionSettings manual) {
		// Copies every persistent setting of the given settings into settings of type "SLP".
		ConnectionSettings cs = new ConnectionSettings("SLP");
		cs.addPersistentSettings(manual.getPersistentSettings());
		return cs;
	}

	private static ConnectionSettings file(String name, String extension) {
		// Settings for a file that does not exist, with the extension given separately.
		ConnectionSettings cs = new ConnectionSettings();
		cs.setPersistentSetting("file", System.getProperty("java.io.tmpdir") + "/framestest-none/" + name);
		cs.setPersistentSetting("file-extension", extension);
		return cs;
	}

	// A card (without frame) holding string params: oid, value, oid, value...
	private static Device card(Object... oidsAndValues) {
		// An anonymous subclass with an empty body, with a null frame and slot 1.
		Device device = new Device(null, 1, "Test Card", "TST") {
		};
		// Reads arguments in pairs: card(5000, "kind-b", 5001, "4") gives string params P5000 =
		// "kind-b" and P5001 = "4"; an odd count of arguments throws on the missing value.
		for (int i = 0; i < oidsAndValues.length; i += 2)
			device.getParams().put(Param.create(device, OIDUtils.getFrom((Integer) oidsAndValues[i]), "P" + oidsAndValues[i], Param.TYPE_STRING, false, 16,
					(String) oidsAndValues[i + 1]));
		return device;
	}

	// The node factories tests/plugin.xml contributes; RegexNodes makes its own node class so the tree shows who made it.
	public static class RegexNodes implements ICustomDeviceNodeFactory {
		/**
		 * Returns a RegexNode, so a tree node's class shows this factory made it.
		 */
		public IDeviceWrapper getTreeObject(FrameWrapper frameNode, Device dev) {
			return new RegexNode(frameNode, dev);
		}
	}

	public static class RegexNode extends DefaultDeviceWrapper {
		RegexNode(TreeParent parent, Device device) {
			super(parent, device);
		}
	}

	/**
	 * Empty subclasses give each contributed rule its own type, so the registry tests can tell
	 * which one won.
	 */
	public static class GreaterNodes extends DefaultDeviceNodeFactory {
	}

	public static class LessNodes extends DefaultDeviceNodeFactory {
	}

	public static class OptionalNodes extends DefaultDeviceNodeFactory {
	}

	// ---- helpers shared with the other tests ----

	private static final Map<String, int[]> FRAMES = new HashMap<>();

	// The simulator's number and port of the frame of that name in tests/data/frames.txt (read once from its state pages).
	static synchronized int[] frame(String name) {
		// The first call fills the map by asking /frame/1/state, /frame/2/state and so on until
		// the server answers with a status other than 200; synchronized so concurrent callers fill
		// it once. An unknown name gives null, and number() and port() then throw.
		if (FRAMES.isEmpty())
			for (int n = 1;; n++) {
				String state = http("/frame/" + n + "/state");
				if (state == null)
					break;
				// Anchored at the start and without DOTALL, so name and port must both be on the
				// first line; for a first line frame name="A" ... port=4000 at n = 2, the map gets
				// "A" mapped to {2, 4000}.
				Matcher m = Pattern.compile("^frame name=\"([^\"]*)\".* port=(\\d+)").matcher(state);
				// A state page that does not match is skipped, but its number is still used up.
				if (m.find())
					FRAMES.put(m.group(1), new int[] { n, Integer.parseInt(m.group(2)) });
			}
		return FRAMES.get(name);
	}

	static int number(String name) {
		return frame(name)[0];
	}

	static int port(String name) {
		return frame(name)[1];
	}

	// The frame's current state in the simulator (data-file format).
	static String state(String name) {
		// Fetched afresh on each call; only the frame's number is cached.
		return http("/frame/" + number(name) + "/state");
	}

	static String http(String path) {
		try {
			// The HTTP server listens 100 above PORT; any status other than 200 gives null, and IO
			// errors, a refused connection included, become unchecked so lambdas can call this.
			HttpURLConnection c = (HttpURLConnection) new URL("http://127.0.0.1:" + (PORT + 100) + path).openConnection();
			if (c.getResponseCode() != 200)
				return null;
			try (InputStream in = c.getInputStream()) {
				return new String(in.readAllBytes(), StandardCharsets.UTF_8);
			}
		} catch (IOException e) {
			throw new UncheckedIOException(e);
		}
	}

	// Settings of a frame added by hand, as the wizard makes them.
	static ConnectionSettings settings(String name, boolean remember) {
		// Type "MANUAL", with node-id written as address:port, the form the tests search for.
		ConnectionSettings cs = new ConnectionSettings("MANUAL");
		cs.setPersistentSetting("equipmentType", "opengear");
		cs.setPersistentSetting("connectionType", "TCP");
		cs.setPersistentSetting("node-name", name);
		cs.setPersistentSetting("address", "127.0.0.1");
		cs.setPersistentSetting("port", String.valueOf(port(name)));
		cs.setPersistentSetting("node-id", "127.0.0.1:" + port(name));
		cs.setPersistentSetting("rememberConnection", String.valueOf(remember));
		return cs;
	}

	// Puts the frame in the product tree; with connect it connects in the background, as after the add-frame wizard.
	static FrameWrapper add(String name, boolean connect) {
		// Always uses remembered settings; the product tree manager builds the node and, with
		// connect, starts connecting.
		return (FrameWrapper) ui(() -> Activator.getDefault().getProductTreeManager().addProduct(settings(name, true), connect));
	}

	static FrameWrapper connected(String name) {
		// Added without connecting, then connected from the test thread and given up to 15 seconds
		// to come online.
		FrameWrapper fw = add(name, false);
		fw.connect();
		assertTrue(waitFor(fw::isOnline, 15000), name + " online");
		return fw;
	}

	static List<Integer> slots(TreeParent frame) {
		// Slots of the device children in tree order; other children are skipped.
		return ui(() -> Arrays.stream(frame.getChildren()).filter(DeviceWrapper.class::isInstance).map(o -> ((DeviceWrapper) o).getDevice().getSlot()).toList());
	}

	static DeviceWrapper card(TreeParent frame, int slot) {
		// Null when no card sits in that slot.
		return ui(() -> (DeviceWrapper) Arrays.stream(frame.getChildren())
				.filter(o -> o instanceof DeviceWrapper d && d.getDevice().getSlot() == slot).findFirst().orElse(null));
	}

	// The card in that slot, once it is in the tree.
	static DeviceWrapper awaitCard(TreeParent frame, int slot) {
		// A one-element array lets the lambda hand back the card it found.
		DeviceWrapper[] card = new DeviceWrapper[1];
		// Polls for up to 20 seconds and keeps the card from the poll that succeeded.
		assertTrue(waitFor(() -> (card[0] = card(frame, slot)) != null, 20000), "card in slot " + slot);
		return card[0];
	}

	static void close(TreeObject... nodes) {
		ui(() -> {
			// Null entries are skipped, so finally blocks can pass nodes that may not have been
			// made.
			for (TreeObject node : nodes)
				if (node != null)
					node.close();
			return null;
		});
	}

	static IWorkbenchWindow window() {
		// The first workbench window; its shell parents the dialogs the tests open.
		return PlatformUI.getWorkbench().getWorkbenchWindows()[0];
	}

	// Runs the code on the UI thread without waiting (for code that opens a modal dialog).
	static void later(Runnable code) {
		PlatformUI.getWorkbench().getDisplay().asyncExec(code);
	}

	// Waits for the open dialog with that title.
	static Shell dialog(String title) {
		Shell[] found = new Shell[1];
		// Each poll scans the shells on the UI thread and keeps the first visible one whose title
		// is exactly equal; fails after 15 seconds.
		assertTrue(waitFor(() -> (found[0] = ui(() -> {
			for (Shell s : PlatformUI.getWorkbench().getDisplay().getShells())
				if (s.isVisible() && title.equals(s.getText()))
					return s;
			return null;
		})) != null, 15000), "dialog \"" + title + "\"");
		return found[0];
	}

	static <T extends Control> List<T> find(Composite parent, Class<T> type) {
		List<T> result = new ArrayList<>();
		// Depth first, each control before its descendants, in getChildren order, which is what
		// makes inputs() indexes stable.
		for (Control c : parent.getChildren()) {
			if (type.isInstance(c))
				result.add(type.cast(c));
			if (c instanceof Composite child)
				result.addAll(find(child, type));
		}
		return result;
	}

	// The text fields a user can type in, in order.
	static List<Text> inputs(Composite parent) {
		// Read-only fields are left out, so the index a test uses counts only fields a user can
		// type in.
		return find(parent, Text.class).stream().filter(t -> (t.getStyle() & SWT.READ_ONLY) == 0).toList();
	}

	static Button button(Composite parent, String text) {
		// Ampersands are removed before comparing, so a label "&Finish" matches "Finish"; throws
		// AssertionError when no button has that text.
		return find(parent, Button.class).stream().filter(b -> text.equals(b.getText().replace("&", ""))).findFirst().orElseThrow(() -> new AssertionError("no button " + text));
	}

	// A click: check boxes toggle, then the button's selection listeners run.
	static void click(Button button) {
		// Only check boxes are toggled here; a test selecting a radio button sets its selection
		// itself before calling this.
		if ((button.getStyle() & SWT.CHECK) != 0)
			button.setSelection(!button.getSelection());
		// Listeners get an empty Event.
		button.notifyListeners(SWT.Selection, new Event());
	}
}
