/* The device and frame editors: a card's page in its editor, "Attempting to locate device" while the card is gone, param changes, Refresh, Save, the page selection kept on reopen and in mementos, the limit on open card editors, the frame's web page (unloaded and reloaded too), and a card icon fetched in the background. */
package com.tallarix.gear.rice.tests;

import static com.tallarix.gear.rice.tests.SubPagesTest.find;
import static com.tallarix.gear.rice.tests.SubPagesTest.page;
import static com.tallarix.gear.rice.tests.SubPagesTest.swing;
import static com.tallarix.gear.rice.tests.TestApplication.ui;
import static com.tallarix.gear.rice.tests.TestApplication.waitFor;
import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertInstanceOf;
import static org.junit.jupiter.api.Assertions.assertNotSame;
import static org.junit.jupiter.api.Assertions.assertSame;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.awt.Component;
import java.awt.Container;
import java.awt.image.BufferedImage;
import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.StringReader;
import java.io.StringWriter;
import java.nio.file.Files;
import java.util.Arrays;
import java.util.Set;
import java.util.concurrent.CompletableFuture;
import java.util.concurrent.TimeUnit;
import java.util.concurrent.atomic.AtomicInteger;
import java.util.stream.Collectors;

import javax.imageio.ImageIO;
import javax.swing.JLabel;
import javax.swing.JTable;

import org.eclipse.jface.action.IAction;
import org.eclipse.jface.action.IStatusLineManager;
import org.eclipse.jface.action.StatusLineManager;
import org.eclipse.jface.action.SubStatusLineManager;
import org.eclipse.jface.bindings.keys.KeySequence;
import org.eclipse.jface.resource.ImageDescriptor;
import org.eclipse.jface.viewers.StructuredSelection;
import org.eclipse.swt.browser.Browser;
import org.eclipse.swt.custom.CLabel;
import org.eclipse.swt.widgets.Composite;
import org.eclipse.ui.IEditorPart;
import org.eclipse.ui.IElementFactory;
import org.eclipse.ui.ISelectionListener;
import org.eclipse.ui.IWorkbenchCommandConstants;
import org.eclipse.ui.PlatformUI;
import org.eclipse.ui.XMLMemento;
import org.eclipse.ui.handlers.IHandlerService;
import org.eclipse.ui.keys.IBindingService;
import org.junit.jupiter.api.AfterAll;
import org.junit.jupiter.api.AfterEach;
import org.junit.jupiter.api.BeforeAll;
import org.junit.jupiter.api.Test;

import com.tallarix.common.connection.ConnectionSettings;
import com.tallarix.common.oglml.selection.ISelectionInfo;
import com.tallarix.common.oglml.selection.SimpleSelectionInfo;
import com.tallarix.gear.dashlight.StructuredDevicePage;
import com.tallarix.gear.device.Device;
import com.tallarix.gear.device.DeviceListener;
import com.tallarix.gear.device.ExternalObject;
import com.tallarix.gear.device.ExternalObjectImageData;
import com.tallarix.gear.rice.ExternalObjectImageDescriptor;
import com.tallarix.gear.rice.editors.DefaultDeviceEditor;
import com.tallarix.gear.rice.editors.DeviceEditor;
import com.tallarix.gear.rice.editors.FrameEditor;
import com.tallarix.gear.rice.editors.SelectionElementFactory;
import com.tallarix.gear.rice.tree.DeviceWrapper;
import com.tallarix.gear.rice.tree.FilePlaceholder;
import com.tallarix.gear.rice.tree.FileDeviceWrapper;
import com.tallarix.gear.rice.tree.FrameWrapper;
import com.tallarix.rice.dashboardsuite.Activator;
import com.tallarix.rice.dashboardsuite.editor.IdentifiableObjectEditorInput;
import com.tallarix.rice.dashboardsuite.tree.IActionProvider;
import com.tallarix.rice.dashboardsuite.tree.TreeObject;

/**
 * Every test here works on one frame that is connected before all tests and closed after them.
 * Each test opens editors through open(), which runs a tree node's default action as a
 * double-click would, and all editors are closed without saving after each test. The card tests
 * wait on shown(), which reads the first component of the editor's Swing content pane until it has
 * the expected type, and find param rows by name with table() and row(). Changes from the card's
 * side are made through control(), which sends a query to the simulator's control page. UI work
 * goes through the ui and swing helpers.
 */
class EditorsTest {
	// tests/data/frames.txt: slot 1 "Editor Card" with Channel Label (300) and Gain (301), slot 2 "Roaming Card".
	static final String FRAME = "Editors Frame", UNLOAD_FRAME = "Unload Frame";
	/**
	 * A card file with one param, Gain (oid 301), at 0. The save test writes it to a temporary
	 * file, finds the opened card by its name "Editors File Card" and checks that ">5</param>"
	 * replaces the 0 after a save.
	 */
	static final String OGD = "<card sourceid=\"editorstest/1/ABC\" sourceframe=\"editorstest\" frame=\"Editors\" slot=\"1\" name=\"Editors File Card\""
			+ " type=\"ABC\" compatible=\"1.0\" savedate=\"2024-01-01 0:00:00 +0000\"><param oid=\"301\" name=\"Gain\" type=\"1\" readonly=\"false\" max=\"0\">0</param></card>";
	/**
	 * Set in connect and closed in disconnect; card() looks up slots in it and the frame editor
	 * tests open it.
	 */
	static FrameWrapper frame;

	@BeforeAll
	static void connect() {
		frame = FramesTest.connected(FRAME);
	}

	@AfterAll
	static void disconnect() {
		FramesTest.close(frame);
	}

	@AfterEach
	void closeEditors() {
		// Closing without saving keeps dirty editors from prompting and starts each test with no
		// editors open, which the editor-limit test relies on because it compares the whole set of
		// open editors.
		ui(() -> page().closeAllEditors(false));
	}

	@Test
	void openingACardShowsItsPageTitledWithTheCard() {
		DeviceWrapper card = card(1);
		IEditorPart editor = open(card);
		assertInstanceOf(DefaultDeviceEditor.class, editor);
		// The editor input holds the very wrapper that was opened, not an equal copy.
		assertSame(card, ((IdentifiableObjectEditorInput) editor.getEditorInput()).getIdentifiableObject());
		JTable table = table(shown(editor, StructuredDevicePage.class));
		// Column 0 of the page's table holds param names and column 1 holds their values.
		assertEquals("1.0", swing(() -> table.getValueAt(row(table, "Software Version"), 1)));
		assertEquals(card.getDescription(), ui(editor::getTitle));
	}

	@Test
	void aRemovedCardShowsAttemptingToLocateUntilItComesBack() {
		DeviceWrapper card = card(2);
		IEditorPart editor = open(card);
		shown(editor, StructuredDevicePage.class);
		// The simulator takes slot 2 offline. The test waits until the device reports offline
		// before closeAllDeadDevices, so that the call finds the card dead and removes it.
		control("slot=2&online=0");
		assertTrue(waitFor(() -> !card.getDevice().isOnline(), 10000), "offline");
		frame.getFrame().closeAllDeadDevices();
		assertTrue(shown(editor, JLabel.class).getText().contains("Attempting to locate device:"));
		control("slot=2&online=1");
		// When the slot comes back online, the editor shows a page again, now for a new wrapper,
		// which is why the input is expected to differ from the first card.
		shown(editor, StructuredDevicePage.class);
		assertNotSame(card, ((IdentifiableObjectEditorInput) editor.getEditorInput()).getIdentifiableObject(), "the card that came back");
	}

	@Test
	void aParamChangedOnThePageReachesTheCardAndTheCardsChangesReachThePage() {
		IEditorPart editor = open(card(1));
		JTable table = table(shown(editor, StructuredDevicePage.class));
		swing(() -> {
			// setValueAt on the Swing thread stands in for a user typing in the value cell.
			table.setValueAt("Studio", row(table, "Channel Label"), 1);
			return null;
		});
		// The simulator's state for the frame must list the new label. The frame's state is also
		// the failure message.
		assertTrue(waitFor(() -> FramesTest.state(FRAME).contains("name=\"Channel Label\" value=\"Studio\""), 10000), FramesTest.state(FRAME));
		// The editor reports the send on the window's status line, which statusLine() reads from
		// the top-level manager.
		assertTrue(waitFor(() -> statusLine(editor).equals("Sent Channel Label = Studio"), 10000), "status line: " + statusLine(editor));
		// This is the opposite direction: the simulator sets Gain to 7, and the cell on the page
		// must follow.
		control("slot=1&oid=301&value=7");
		assertTrue(waitFor(() -> "7".equals(swing(() -> table.getValueAt(row(table, "Gain"), 1))), 10000), "the page follows the card");
	}

	@Test
	void refreshFromTheWorkbenchReloadsTheCardsParams() {
		DeviceWrapper card = card(1);
		IEditorPart editor = open(card);
		shown(editor, StructuredDevicePage.class);
		// Counts deviceChanged calls only, because the other callbacks do nothing.
		AtomicInteger reloaded = new AtomicInteger();
		DeviceListener listener = new DeviceListener() {
			public void deviceChanged(Device device) {
				reloaded.incrementAndGet();
			}

			public void deviceClosed(Device device) {
			}

			public void statusChanged(Device device) {
			}
		};
		card.getDevice().addDeviceListener(listener);
		try {
			ui(() -> {
				// The editor is activated first so that the Refresh command runs with it as the
				// active part.
				page().activate(editor);
				return PlatformUI.getWorkbench().getService(IHandlerService.class).executeCommand(IWorkbenchCommandConstants.FILE_REFRESH, null);
			});
			assertTrue(waitFor(() -> reloaded.get() > 0, 10000), "the card's params were sent again");
		} finally {
			// The listener is removed in finally so that a failed wait leaves no listener counting
			// later changes.
			card.getDevice().removeDeviceListener(listener);
		}
		// F5 must also be bound to the same Refresh command. getPerfectMatch returns the binding
		// for exactly that key sequence.
		assertEquals(IWorkbenchCommandConstants.FILE_REFRESH, ui(() -> PlatformUI.getWorkbench().getService(IBindingService.class)
				.getPerfectMatch(KeySequence.getInstance("F5")).getParameterizedCommand().getId()));
	}

	@Test
	void saveWritesAChangedFileCard() throws Exception {
		// The temporary file holds OGD and is deleted in finally.
		File file = File.createTempFile("editorstest", ".ogd");
		Files.writeString(file.toPath(), OGD);
		// addFile puts a placeholder in the tree, and connect() replaces it with a
		// FileDeviceWrapper that is then looked up by its device name.
		FilePlaceholder placeholder = (FilePlaceholder) ui(() -> Activator.getDefault().getProductTreeManager().addFile(file));
		ui(() -> {
			placeholder.connect();
			return null;
		});
		// This one-element array lets the lambda inside waitFor store the wrapper it found, and
		// the finally block uses the same wrapper to close the card.
		FileDeviceWrapper[] card = new FileDeviceWrapper[1];
		try {
			// Scans the root's children until a FileDeviceWrapper whose device name matches the
			// name attribute of OGD appears.
			assertTrue(waitFor(() -> (card[0] = ui(() -> (FileDeviceWrapper) Arrays.stream(Activator.getDefault().getProductTreeManager().getProductTreeRoot().getChildren())
					.filter(o -> o instanceof FileDeviceWrapper w && w.getDevice().getDeviceName().equals("Editors File Card")).findFirst().orElse(null))) != null, 10000));
			IEditorPart editor = open(card[0]);
			JTable table = table(shown(editor, StructuredDevicePage.class));
			swing(() -> {
				// Changing Gain from the file's 0 to 5 should make the editor dirty.
				table.setValueAt("5", row(table, "Gain"), 1);
				return null;
			});
			assertTrue(waitFor(() -> ui(editor::isDirty), 10000), "dirty");
			ui(() -> {
				page().activate(editor);
				// FILE_SAVE is run the same way as Refresh: the target editor is activated first.
				return PlatformUI.getWorkbench().getService(IHandlerService.class).executeCommand(IWorkbenchCommandConstants.FILE_SAVE, null);
			});
			assertFalse(ui(editor::isDirty));
			// The file on disk must now carry the new value inside the param element. The file's
			// text is the failure message.
			assertTrue(Files.readString(file.toPath()).contains(">5</param>"), Files.readString(file.toPath()));
		} finally {
			ui(() -> page().closeAllEditors(false));
			FramesTest.close(card[0], placeholder);
			file.delete();
		}
	}

	@Test
	void theSelectionComesBackWhenTheCardIsOpenedAgain() {
		DeviceWrapper card = card(1);
		IEditorPart editor = open(card);
		JTable table = table(shown(editor, StructuredDevicePage.class));
		// The row index is read on the Swing thread, as are the other table calls.
		int gain = swing(() -> row(table, "Gain"));
		swing(() -> {
			table.setRowSelectionInterval(gain, gain);
			return null;
		});
		// The editor is closed without saving. The reopened editor must still select the Gain row.
		ui(() -> page().closeEditor(editor, false));
		// Reopening the same wrapper gives a new editor and a new table, so the selection is read
		// from the new table.
		JTable again = table(shown(open(card), StructuredDevicePage.class));
		assertEquals(gain, swing(again::getSelectedRow));
	}

	@Test
	void theSelectionElementFactoryRestoresEverySavedValueType() throws Exception {
		// info holds one value of each type the factory must restore, plus a child info under
		// "table".
		SimpleSelectionInfo info = new SimpleSelectionInfo(), child = new SimpleSelectionInfo();
		info.putValue("string", "text");
		info.putValue("double", 2.5d);
		info.putValue("float", 1.5f);
		info.putValue("int", 7);
		info.putValue("short", (short) 3);
		info.putValue("byte", (byte) 4);
		info.putValue("boolean", true);
		child.putValue("param", "301");
		info.put("table", child);
		XMLMemento memento = XMLMemento.createWriteRoot("selection");
		// The selection is written into a memento and saved as XML text. It is then read back from
		// that text, so restoring goes through the same form a workbench memento takes.
		SelectionElementFactory.dumpToMemento(info, memento);
		StringWriter saved = new StringWriter();
		memento.save(saved);
		// The factory is looked up by its ID from the workbench.
		IElementFactory factory = ui(() -> PlatformUI.getWorkbench().getElementFactory(SelectionElementFactory.ID));
		SimpleSelectionInfo restored = (SimpleSelectionInfo) factory.createElement(XMLMemento.createReadRoot(new StringReader(saved.toString())))
				.getAdapter(ISelectionInfo.class);
		// The maps compare with equals, so each value must come back with its type. For example,
		// (short) 3 restored as an Integer 3 would not be equal.
		assertEquals(info.getAllValues(), restored.getAllValues());
		assertEquals(child.getAllValues(), ((SimpleSelectionInfo) restored.getAllChildInfos().get("table")).getAllValues());
	}

	@Test
	void openingMoreCardsThanTheLimitClosesTheLeastRecentlyUsedEditor() {
		// The limit on open card editors comes from this system property. It is cleared in finally
		// so that no other test sees a limit of 2.
		System.setProperty(DeviceEditor.MAX_DEVICE_EDITORS_PROP, "2");
		try {
			IEditorPart first = open(card(0)), second = open(card(1));
			ui(() -> {
				// Activating first after second was opened makes second the least recently used
				// editor, so opening a third card should close second and leave first and third.
				page().activate(first);
				return null;
			});
			IEditorPart third = open(card(2));
			// The wait allows the close to happen after open() has returned. The message lists
			// what is still open and which editor should have closed.
			assertTrue(waitFor(() -> Set.of(first, third).equals(editors()), 10000), "open: " + editors() + ", closed: " + second);
		} finally {
			System.clearProperty(DeviceEditor.MAX_DEVICE_EDITORS_PROP);
		}
	}

	@Test
	void theFramesWebPageShowsTheFrameAndItsRefreshButtonReloadsIt() {
		IEditorPart editor = open(frame);
		assertInstanceOf(FrameEditor.class, editor);
		String url = frame.getFrame().getConfigURL();
		assertEquals(frame.getDisplayName() + " (" + url.substring(7) + ")", ui(editor::getTitle));
		// Picks the Browser in the workbench window whose URL starts with the frame's config URL.
		Browser browser = ui(() -> FramesTest.find(page().getWorkbenchWindow().getShell(), Browser.class).stream()
				.filter(b -> b.getUrl().startsWith(url)).findFirst().orElseThrow());
		assertTrue(waitFor(() -> ui(browser::getText).contains(FRAME), 20000), "the frame's page");
		// Gain changes on the simulator, and the page is expected to show it only after the
		// Refresh button is pressed.
		control("slot=1&oid=301&value=11");
		ui(() -> {
			// The Refresh button is looked up among the widgets under the browser's parent.
			FramesTest.click(FramesTest.button(browser.getParent(), "Refresh"));
			return null;
		});
		assertTrue(waitFor(() -> ui(browser::getText).contains("Gain = 11"), 20000), ui(browser::getText));
	}

	@Test
	void theFramesWebPageUnloadedAndReloadedFromAnotherThreadShowsTheFrameAgain() throws Exception {
		FrameEditor editor = (FrameEditor) open(frame);
		String url = frame.getFrame().getConfigURL();
		// the host may call these from any thread: here from the test's own
		editor.unload();
		// isUnloaded is read on the UI thread and waited on, since the calls made from this thread
		// may take effect later.
		assertTrue(waitFor(() -> ui(editor::isUnloaded), 10000), "unloaded");
		editor.reload();
		assertTrue(waitFor(() -> !ui(editor::isUnloaded), 10000), "reloaded");
		// After reload, a Browser must again be loading the frame's config URL.
		assertTrue(waitFor(() -> ui(() -> FramesTest.find(page().getWorkbenchWindow().getShell(), Browser.class).stream()
				.anyMatch(b -> b.getUrl().startsWith(url))), 20000), "the frame's page again");
	}

	@Test
	void aFrameThatComesBackWhileItsWebPageIsUnloadedIsShownOnReload() {
		FrameWrapper gone = FramesTest.connected(UNLOAD_FRAME);
		FrameEditor editor = (FrameEditor) open(gone);
		// The identifier is kept so that the returning frame can be given the same one.
		String id = gone.getPrimaryIdentifier();
		// The frame is closed while its editor stays open, and the editor is unloaded afterwards.
		FramesTest.close(gone);
		ui(() -> {
			editor.unload();
			return null;
		});
		// the frame comes back as a remembered frame is restored, under the id it had
		ConnectionSettings cs = FramesTest.settings(UNLOAD_FRAME, true);
		// Giving the new connection the old node-id is what lets the editor find it on reload.
		cs.setPersistentSetting("node-id", id);
		FrameWrapper back = (FrameWrapper) ui(() -> Activator.getDefault().getProductTreeManager().addProduct(cs, false));
		try {
			ui(() -> {
				editor.reload();
				return null;
			});
			// After reload, the editor's input is the returned wrapper rather than the closed one.
			assertSame(back, ((IdentifiableObjectEditorInput) editor.getEditorInput()).getIdentifiableObject());
			back.connect();
			// Once connected, the title takes the frame's name and its address, as in the title
			// format checked for the shared frame.
			assertTrue(waitFor(() -> ui(editor::getTitle).startsWith(UNLOAD_FRAME + " (127.0.0.1:"), 20000), ui(editor::getTitle));
		} finally {
			// The editor is closed before the frame so that it does not outlive the wrapper it
			// shows.
			ui(() -> page().closeEditor(editor, false));
			FramesTest.close(back);
		}
	}

	@Test
	void aCardIconAskedForOnTheImageLoaderThreadIsLoaded() throws Exception {
		// A blank 16×16 RGB PNG, held in memory, serves as the icon's bytes.
		ByteArrayOutputStream png = new ByteArrayOutputStream();
		ImageIO.write(new BufferedImage(16, 16, BufferedImage.TYPE_INT_RGB), "png", png);
		// The missing-image descriptor is the image used while loading. Once the icon is ready it
		// must use something else.
		ImageDescriptor loading = ImageDescriptor.getMissingImageDescriptor();
		CompletableFuture<ExternalObjectImageDescriptor> made = new CompletableFuture<>();
		// The descriptor is built on the image loader's own thread, which is the case this test
		// covers. The future hands the descriptor back to the test thread.
		Activator.getDefault().getImageDescriptorLoader().invokeLater(() -> made.complete(
				new ExternalObjectImageDescriptor(loading, null, new ExternalObjectImageData(new ExternalObject(1, png.toByteArray())), null)));
		// If the loader never runs the task, get fails after 10 seconds.
		ExternalObjectImageDescriptor icon = made.get(10, TimeUnit.SECONDS);
		assertTrue(waitFor(icon::isReady, 10000), "the icon was fetched");
		assertNotSame(loading, icon.getDescriptorToUse());
	}

	static DeviceWrapper card(int slot) {
		return FramesTest.awaitCard(frame, slot);
	}

	// Opens the node as a double-click in the product tree does (its default action, given the selection); the editor that opens.
	static IEditorPart open(TreeObject node) {
		return ui(() -> {
			IAction action = ((IActionProvider) node).getDefaultAction();
			((ISelectionListener) action).selectionChanged(null, new StructuredSelection(node));
			action.run();
			// The editor that was opened or brought forward is taken to be the active one.
			return page().getActiveEditor();
		});
	}

	// What the card editor shows (its device page or the "Attempting to locate device" label), once it is of that type.
	static <T extends Component> T shown(IEditorPart editor, Class<T> type) {
		// This one-element array keeps the last component seen, both for the failure message and
		// for the result.
		Object[] shown = new Object[1];
		assertTrue(waitFor(() -> type.isInstance(shown[0] = swing(() -> {
			Container pane = ((DefaultDeviceEditor) editor).getFrame().getContentPane();
			// An empty pane gives null, which is not an instance of any type, so the wait keeps
			// polling.
			return pane.getComponentCount() > 0 ? pane.getComponent(0) : null;
		})), 20000), "the editor shows " + shown[0]);
		return type.cast(shown[0]);
	}

	static JTable table(StructuredDevicePage page) {
		// Returns the first JTable under the page, since the predicate accepts any.
		return swing(() -> find(page, JTable.class, t -> true));
	}

	static int row(JTable table, String param) {
		// The first row whose column 0 equals the name wins. If no row matches, an AssertionError
		// fails the test.
		for (int i = 0; i < table.getRowCount(); i++)
			if (param.equals(table.getValueAt(i, 0)))
				return i;
		throw new AssertionError("no param " + param);
	}

	static Set<IEditorPart> editors() {
		// getPart(false) does not restore an editor that has not been created yet, so such an
		// editor appears as null in the set.
		return ui(() -> Arrays.stream(page().getEditorReferences()).map(r -> (IEditorPart) r.getPart(false)).collect(Collectors.toSet()));
	}

	// The message in the window's status line.
	static String statusLine(IEditorPart editor) {
		return ui(() -> {
			IStatusLineManager manager = editor.getEditorSite().getActionBars().getStatusLineManager();
			// The editor site's manager is a SubStatusLineManager. Climbing its parents reaches
			// the window's StatusLineManager, whose control holds the labels.
			while (manager instanceof SubStatusLineManager sub)
				manager = (IStatusLineManager) sub.getParent();
			// Returns the text of the first CLabel with text, or "" when all are empty.
			return FramesTest.find((Composite) ((StatusLineManager) manager).getControl(), CLabel.class).stream().map(CLabel::getText)
					.filter(t -> t != null && !t.isEmpty()).findFirst().orElse("");
		});
	}

	// A change on the frame itself, through the simulator's control page.
	static void control(String query) {
		// The frame's number on the simulator is put first. For example, "slot=2&online=0" becomes
		// "/control?frame=N&slot=2&online=0".
		FramesTest.http("/control?frame=" + FramesTest.number(FRAME) + "&" + query);
	}
}
