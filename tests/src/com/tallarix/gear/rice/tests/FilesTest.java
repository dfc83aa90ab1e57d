/* Files: card, frame and tree-view files opened in the product tree, changed, saved and reopened; a card's or frame's configuration saved to a file; the dirty-state rules; a file that is not a card refused. */
package com.tallarix.gear.rice.tests;

import static com.tallarix.gear.rice.tests.FramesTest.card;
import static com.tallarix.gear.rice.tests.FramesTest.close;
import static com.tallarix.gear.rice.tests.FramesTest.connected;
import static com.tallarix.gear.rice.tests.FramesTest.slots;
import static com.tallarix.gear.rice.tests.TestApplication.ui;
import static com.tallarix.gear.rice.tests.TestApplication.waitFor;
import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertSame;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.io.File;
import java.io.IOException;
import java.io.InputStream;
import java.net.URL;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;
import java.util.Map;

import javax.xml.parsers.DocumentBuilderFactory;
import javax.xml.transform.TransformerFactory;
import javax.xml.transform.dom.DOMSource;
import javax.xml.transform.stream.StreamResult;

import org.eclipse.core.runtime.NullProgressMonitor;
import org.eclipse.ui.Saveable;
import org.junit.jupiter.api.AfterAll;
import org.junit.jupiter.api.BeforeAll;
import org.junit.jupiter.api.Test;
import org.w3c.dom.Document;

import com.tallarix.common.connection.util.IDirtyStateObject;
import com.tallarix.gear.device.Device;
import com.tallarix.gear.param.ObjectID;
import com.tallarix.gear.param.OIDUtils;
import com.tallarix.gear.rice.tree.DeviceWrapper;
import com.tallarix.gear.rice.tree.DisconnectableFileDeviceWrapper;
import com.tallarix.gear.rice.tree.DisconnectableHierarchyVirtualFrame;
import com.tallarix.gear.rice.tree.FileDeviceWrapper;
import com.tallarix.gear.rice.tree.FileFrameWrapper;
import com.tallarix.gear.rice.tree.FilePlaceholder;
import com.tallarix.gear.rice.tree.FrameWrapper;
import com.tallarix.gear.rice.tree.IDeviceWrapper;
import com.tallarix.rice.dashboardsuite.Activator;
import com.tallarix.rice.dashboardsuite.tree.TreeObject;
import com.tallarix.rice.dashboardsuite.tree.TreeParent;
import com.tallarix.rice.dashboardsuite.util.TreeObjectSaveable;

/**
 * Sample files are fetched from the simulator into a temporary directory made once for the class
 * and emptied after it. A file is added to the product tree with open(), which gives a placeholder
 * or a frame. connect() runs the placeholder's connect and returns whatever then stands at its
 * index. Params are changed with set() and checked with value(), nodes are saved through their
 * Saveable adapter, and nodes are closed with FramesTest.close. A changed node reports dirty state
 * 8 and a saved one reports 0.
 */
class FilesTest {
	/**
	 * Param ids: 300 and 301 are the cards' label and gain, and 401 is the output name of the
	 * spare card in the tree-view file.
	 */
	static final ObjectID LABEL = OIDUtils.getFrom(300), GAIN = OIDUtils.getFrom(301), OUTPUT_NAME = OIDUtils.getFrom(401);
	static File dir;

	@BeforeAll
	static void makeDir() throws IOException {
		dir = Files.createTempDirectory("filestest").toFile();
	}

	@AfterAll
	static void removeDir() {
		// The files are deleted first because File.delete removes only an empty directory.
		for (File f : dir.listFiles())
			f.delete();
		dir.delete();
	}

	@Test
	void aCardFileOpensChangesSavesAndReopens() throws Exception {
		// The same round trip is run for the .ogd and the .ogjson card formats.
		for (String name : List.of("saved-card-a.ogd", "saved-card-b.ogjson")) {
			File file = sample(name);
			// The label is built from the extension, giving "Changed ogd" or "Changed ogjson".
			String label = "Changed " + name.substring(name.lastIndexOf('.') + 1);
			DisconnectableFileDeviceWrapper card = (DisconnectableFileDeviceWrapper) connect(open(file));
			assertEquals(file.getName(), card.getDisplayName());
			set(card.getDevice(), LABEL, label);
			// A param change sets dirty state 8, and a save clears it to 0.
			assertEquals(8, card.getDirtyState(), name);
			save(card);
			assertEquals(0, card.getDirtyState(), name);
			// The index is taken before the disconnect because the placeholder is expected back in
			// the same place.
			int at = index(card);
			ui(() -> {
				card.disconnect();
				return null;
			});
			TreeObject placeholder = root().getChildList().get(at);
			assertTrue(placeholder instanceof FilePlaceholder, "disconnecting puts the placeholder back");
			DisconnectableFileDeviceWrapper again = (DisconnectableFileDeviceWrapper) connect(placeholder);
			// The card connected again must read the label that the save wrote.
			assertEquals(label, value(again.getDevice(), LABEL));
			close(again);
		}
	}

	@Test
	void aFrameFileOpensChangesSavesAndReopens() throws Exception {
		File file = sample("saved-j-frame.frame");
		FileFrameWrapper frame = openFrame(file);
		set(card(frame, 3).getDevice(), GAIN, "-12");
		save(frame);
		close(frame);
		FileFrameWrapper again = openFrame(file);
		try {
			// Every slot from 0 to 5 must come back from the saved frame file.
			assertEquals(List.of(0, 1, 2, 3, 4, 5), slots(again));
			assertEquals("-12", value(card(again, 3).getDevice(), GAIN));
		} finally {
			close(again);
		}
	}

	@Test
	void aTreeViewFileIsRenamedSavedAndReloaded() throws Exception {
		File file = sample("saved-studio.tvc");
		DisconnectableHierarchyVirtualFrame view = (DisconnectableHierarchyVirtualFrame) connect(open(file));
		try {
			// The view has three children: two folders holding frames and a spare card.
			assertEquals(List.of("Rack A", "Rack B", "Spare: Slot 4: Video DA"), names(view));
			assertEquals(List.of("J Frame"), names(view.getChildren()[0]));
			assertEquals(List.of("J Frame Two"), names(view.getChildren()[1]));
			ui(() -> {
				view.setRenamablePortion("Renamed View");
				return null;
			});
			assertEquals("Renamed View", view.getDisplayName());
			// The spare card's Device is reached through its IDeviceWrapper adapter.
			Device spare = ui(() -> ((IDeviceWrapper) view.getChildren()[2].getAdapter(IDeviceWrapper.class)).getDevice());
			set(spare, OUTPUT_NAME, "Studio Out");
			assertEquals(8, view.getDirtyState());
			// A folder inside the view reports the view's dirty state.
			assertEquals(8, ((IDirtyStateObject) view.getChildren()[0]).getDirtyState(), "a folder follows its view");
			save(view);
			assertEquals(0, view.getDirtyState());
			String saved = Files.readString(file.toPath(), StandardCharsets.UTF_8);
			// The saved file must begin with an XML 1.1 declaration.
			assertTrue(saved.startsWith("<?xml version=\"1.1\""), "written by the XML 1.1 serializer");
			assertTrue(saved.contains("name=\"Renamed View\""));
			ui(() -> {
				// Reload reads the file again, so the new name and the changed output name must
				// both survive it.
				view.reload();
				return null;
			});
			assertEquals("Renamed View", view.getDisplayName());
			assertEquals(List.of("Rack A", "Rack B", "Spare: Slot 4: Video DA"), names(view));
			Device reloaded = ui(() -> ((IDeviceWrapper) view.getChildren()[2].getAdapter(IDeviceWrapper.class)).getDevice());
			assertEquals("Studio Out", value(reloaded, OUTPUT_NAME));
		} finally {
			close(view);
		}
	}

	@Test
	void aCardsAndAFramesConfigurationIsSavedToFiles() throws Exception {
		FrameWrapper frame = connected("Files Frame");
		try {
			DeviceWrapper card = card(frame, 1);
			String label = value(card.getDevice(), LABEL);
			// The dump is made with datasafe.dumpcache off.
			Map<String, Object> options = Map.of("datasafe.dumpcache", Boolean.FALSE);
			for (String extension : List.of(".ogd", ".ogjson")) {
				File file = new File(dir, "saved" + extension);
				// The extension chooses the format, and true means the file was written.
				assertTrue(card.dumpConfig(file, extension, options));
				DisconnectableFileDeviceWrapper reopened = (DisconnectableFileDeviceWrapper) connect(open(file));
				assertEquals(label, value(reopened.getDevice(), LABEL), extension);
				close(reopened);
			}
			File xml = new File(dir, "saved.xml");
			assertTrue(card.dumpConfig(xml, ".xml", options));
			// An .xml dump is parsed back and must have card as its root element.
			assertEquals("card", parse(xml).getDocumentElement().getTagName());
			File other = new File(dir, "saved.txt");
			// An unknown extension is refused: the call returns false and writes no file.
			assertFalse(card.dumpConfig(other, ".txt", options));
			assertFalse(other.exists());
			// A frame's configuration is its element, written as the save action writes it.
			Document document = DocumentBuilderFactory.newInstance().newDocumentBuilder().newDocument();
			// The Transformer writes the frame's element as the frame file, which is then opened
			// like any saved frame.
			document.appendChild(ui(() -> frame.dumpToElement(document, new ArrayList<>())));
			File frameFile = new File(dir, "saved.frame");
			TransformerFactory.newInstance().newTransformer().transform(new DOMSource(document), new StreamResult(frameFile));
			FileFrameWrapper reopened = openFrame(frameFile);
			try {
				// The reopened frame must have the same slots and the same card label as the live
				// frame.
				assertEquals(slots(frame), slots(reopened));
				assertEquals(label, value(card(reopened, 1).getDevice(), LABEL));
			} finally {
				close(reopened);
			}
		} finally {
			close(frame);
		}
	}

	@Test
	void onlyWhatSavesItsOwnFileStaysDirtyDuringASaveAll() throws Exception {
		FileFrameWrapper frame = openFrame(sample("saved-j-frame-two.frame"));
		DisconnectableFileDeviceWrapper file = (DisconnectableFileDeviceWrapper) connect(open(sample("saved-card-e.ogd")));
		FileDeviceWrapper inFrame = (FileDeviceWrapper) card(frame, 1);
		List<String> events = new ArrayList<>();
		// Each event is recorded as "<who> <property> <new value>", for example "card dirty true".
		inFrame.addPropertyChangeListener(e -> events.add("card " + e.getProperty() + " " + e.getNewValue()));
		frame.addPropertyChangeListener(e -> events.add("frame " + e.getProperty() + " " + e.getNewValue()));
		try {
			set(inFrame.getDevice(), GAIN, "9");
			set(file.getDevice(), GAIN, "9");
			assertEquals(List.of(8, 8, 8), List.of(frame.getDirtyState(), inFrame.getDirtyState(), file.getDirtyState()));
			assertTrue(events.containsAll(List.of("card dirty true", "frame dirty true")), events.toString());
			// While the save-all flag is set, the card inside the frame reports 0, since the frame
			// saves it. The frame and the card with its own file stay at 8. The flag is static, so
			// it is reset in finally.
			TreeObjectSaveable.setSaveAllBeingCalled(true);
			try {
				assertEquals(List.of(8, 0, 8), List.of(frame.getDirtyState(), inFrame.getDirtyState(), file.getDirtyState()));
			} finally {
				TreeObjectSaveable.setSaveAllBeingCalled(false);
			}
			// Saving the frame also clears the card inside it, as the next check expects.
			save(frame);
			save(file);
			assertEquals(List.of(0, 0, 0), List.of(frame.getDirtyState(), inFrame.getDirtyState(), file.getDirtyState()));
			assertTrue(events.containsAll(List.of("card dirty false", "frame dirty false")), events.toString());
		} finally {
			close(frame, file);
		}
	}

	@Test
	void aFileThatIsNotACardIsRefused() throws Exception {
		File frameInside = new File(dir, "frame-inside.ogd");
		// A frame file is copied under a card extension.
		Files.copy(sample("saved-j-frame-two.frame").toPath(), frameInside.toPath());
		TreeObject placeholder = open(frameInside);
		try {
			// connect() returns whatever stands at the placeholder's index, so getting the same
			// object back means nothing replaced it.
			assertSame(placeholder, connect(placeholder), "the placeholder stays");
		} finally {
			close(placeholder);
		}
	}

	// ---- helpers shared with RestoreTest and UploadTest ----

	// A sample file of tests/data, fetched from the simulator into a fresh file.
	static File sample(String name) throws IOException {
		File file = new File(dir, name);
		// The old copy is deleted first, because Files.copy from a stream fails when the target
		// exists.
		file.delete();
		// The simulator serves the sample files on PORT + 100.
		try (InputStream in = new URL("http://127.0.0.1:" + (FramesTest.PORT + 100) + "/files/" + name).openStream()) {
			Files.copy(in, file.toPath());
		}
		return file;
	}

	static TreeParent root() {
		return Activator.getDefault().getProductTreeManager().getProductTreeRoot();
	}

	// The file as File > Open File puts it in the product tree.
	static TreeObject open(File file) {
		return ui(() -> Activator.getDefault().getProductTreeManager().addFile(file));
	}

	static FileFrameWrapper openFrame(File file) {
		FileFrameWrapper frame = (FileFrameWrapper) open(file);
		frame.connect();
		assertTrue(frame.isConnected(), file.getName());
		return frame;
	}

	// Runs the node's default action (connect) and returns what took its place in the tree.
	static TreeObject connect(TreeObject placeholder) {
		// The index is read before connecting, because the connected node takes the placeholder's
		// place in the list.
		int at = index(placeholder);
		ui(() -> {
			((FilePlaceholder) placeholder).connect();
			return null;
		});
		return root().getChildList().get(at);
	}

	static int index(TreeObject node) {
		return root().getChildList().indexOf(node);
	}

	static void set(Device device, ObjectID oid, String value) {
		ui(() -> {
			// The value is set on the UI thread, and the test then waits up to 5 seconds until the
			// param reads back the same string.
			device.getParams().get(oid).setValueFromString(value);
			return null;
		});
		assertTrue(waitFor(() -> value.equals(value(device, oid)), 5000), oid + " = " + value);
	}

	static String value(Device device, ObjectID oid) {
		return device.getParams().get(oid).getValueAsString();
	}

	// What the workbench's Save does with the node.
	static void save(TreeObject node) throws Exception {
		// The save runs with a NullProgressMonitor, so no progress is shown.
		node.getAdapter(Saveable.class).doSave(new NullProgressMonitor());
	}

	static List<String> names(TreeObject parent) {
		return ui(() -> Arrays.stream(((TreeParent) parent).getChildren()).map(TreeObject::getDisplayName).toList());
	}

	static Document parse(File file) throws Exception {
		return DocumentBuilderFactory.newInstance().newDocumentBuilder().parse(file);
	}
}
