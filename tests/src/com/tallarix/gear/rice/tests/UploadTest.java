/* The software upload jobs: uploading a file to the checked cards and moving it to the background view, the destination rules and the checkbox presets. */
package com.tallarix.gear.rice.tests;

import static com.tallarix.gear.rice.tests.FilesTest.sample;
import static com.tallarix.gear.rice.tests.SubPagesTest.page;
import static com.tallarix.gear.rice.tests.TestApplication.ui;
import static com.tallarix.gear.rice.tests.TestApplication.waitFor;
import static com.tallarix.gear.rice.wizards.batchupload.AbstractUploadValidator.CODE_DOWNGRADE;
import static com.tallarix.gear.rice.wizards.batchupload.AbstractUploadValidator.CODE_INCORRECT_PRODUCT;
import static com.tallarix.gear.rice.wizards.batchupload.AbstractUploadValidator.CODE_NO_DEVICE;
import static com.tallarix.gear.rice.wizards.batchupload.AbstractUploadValidator.CODE_OFFLINE;
import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertNull;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.io.File;
import java.util.ArrayList;
import java.util.Collection;
import java.util.List;
import java.util.Map;
import java.util.TreeMap;

import org.eclipse.e4.ui.model.application.ui.basic.MPart;
import org.eclipse.swt.widgets.Shell;
import org.eclipse.ui.IWorkbenchWindow;
import org.eclipse.ui.PlatformUI;
import org.junit.jupiter.api.AfterAll;
import org.junit.jupiter.api.BeforeAll;
import org.junit.jupiter.api.Test;

import com.tallarix.gear.device.Device;
import com.tallarix.gear.ogp.FileUpload;
import com.tallarix.gear.rice.tree.DeviceWrapper;
import com.tallarix.gear.rice.tree.FrameWrapper;
import com.tallarix.gear.rice.wizards.batchupload.UploadDestOptions;
import com.tallarix.gear.rice.wizards.batchupload.UploadDestinationValidator;
import com.tallarix.gear.rice.wizards.batchupload.UploadFileOptions;
import com.tallarix.gear.rice.wizards.batchupload.UploadProgressView;
import com.tallarix.gear.rice.wizards.batchupload.progress.UpgradeProgressDialog;
import com.tallarix.gear.rice.wizards.batchupload.progress.UpgradeProgressRunner;
import com.tallarix.gear.rice.wizards.general.DestDevicePage;
import com.tallarix.gear.rice.wizards.general.IDeviceCheckboxPreset;
import com.tallarix.gear.rice.wizards.paramrestore.tree.DeviceNode;
import com.tallarix.gear.rice.wizards.paramrestore.tree.DeviceSelectionTreeController;
import com.tallarix.rice.dashboardsuite.tree.TreeObject;
import com.tallarix.rice.dashboardsuite.tree.TreeParent;
import com.tallarix.rice.dashboardsuite.util.validator.ValidationStatus;

class UploadTest {
	// Upload Frame and Upload Rules Frame of tests/data/frames.txt: ABC in slots 1-3 (slot 2 offline on the rules frame, slot 3 on the upload frame), VDA in slot 4.
	static FrameWrapper uploadFrame, rulesFrame;
	static Map<Integer, Device> upload, rules;

	@BeforeAll
	static void connect() throws Exception {
		FilesTest.makeDir();
		uploadFrame = FramesTest.add("Upload Frame", true);
		rulesFrame = FramesTest.add("Upload Rules Frame", true);
		upload = cards(uploadFrame);
		rules = cards(rulesFrame);
	}

	@AfterAll
	static void disconnect() {
		FramesTest.close(uploadFrame, rulesFrame);
		FilesTest.removeDir();
	}

	@Test
	void uploadReachesTheCheckedCardsAndItsRebootsWaitInTheBackgroundView() throws Exception {
		Device a = upload.get(1), b = upload.get(2);
		File file = sample("abc-2_0.upl");
		UploadFileOptions source = new UploadFileOptions(a);
		source.setSelectedFile(file);
		assertEquals(file, source.getSelectedFile());
		UploadDestOptions dest = new UploadDestOptions(new Object[0]);
		dest.initializeData(a, file, uploadFrame, new Object[0]);
		UpgradeProgressRunner runner = new UpgradeProgressRunner();
		Shell shell = ui(() -> new Shell(window().getShell()));
		UploadProgressView view = ui(() -> {
			// the destination page with its preselected preset (Select All) applied, then Finish's progress dialog and Run in Background
			DestDevicePage page = new DestDevicePage("dest", "dest", "dest", null);
			page.createControl(shell);
			page.initializeData(dest);
			FramesTest.click(FramesTest.button(shell, "Select"));
			runner.setCheckedDevices(file, page.getCheckedNodes());
			UpgradeProgressDialog progress = new UpgradeProgressDialog(window(), null, runner);
			progress.setBlockOnOpen(false);
			progress.open();
			progress.runInBackground();
			return (UploadProgressView) page().findView(UploadProgressView.ID);
		});
		try {
			assertTrue(ui(() -> ((Collection<?>) view.getStateData()).contains(runner)), "the runner is in the view");
			assertTrue(waitFor(runner::isDone, 20000), "uploads done");
			assertTrue(waitFor(() -> "2.0".equals(a.getCurrentVersion()) && "2.0".equals(b.getCurrentVersion()), 5000),
					a.getCurrentVersion() + " " + b.getCurrentVersion());
			assertEquals("1.0", upload.get(3).getCurrentVersion());
			assertEquals("2.0", upload.get(4).getCurrentVersion());
			assertTrue(waitFor(() -> runner.getNumUnresolvedReboots() == 2, 5000), "reboots to prompt: " + runner.getNumUnresolvedReboots());
			assertTrue(runner.isErrorFree());
			// the workbench's own dirty flag (asked on close and exit) follows the reboots
			MPart part = ui(() -> view.getSite().getService(MPart.class));
			assertTrue(waitFor(() -> ui(part::isDirty), 2000), "closing the view must ask about the reboots");
			assertTrue(ui(() -> runner.resolveReboots(true)));
			assertTrue(waitFor(() -> !a.isOnline(), 900) && waitFor(() -> !b.isOnline(), 900), "the cards reboot");
			assertTrue(waitFor(() -> !ui(part::isDirty), 2000), "nothing left to ask on close");
			assertTrue(waitFor(() -> a.isOnline() && b.isOnline(), 5000));
		} finally {
			ui(() -> {
				runner.resolveReboots(false);
				view.getSite().getService(MPart.class).setDirty(false);
				page().hideView(view);
				shell.dispose();
				return null;
			});
		}
	}

	@Test
	void destinationsOfAnotherTypeOrOfflineAreRefusedAndSameOrOlderVersionsWarned() throws Exception {
		Device abc = rules.get(1), offline = rules.get(2), abc2 = rules.get(3), vda = rules.get(4);
		UploadDestinationValidator newer = new UploadDestinationValidator(abc, new FileUpload(sample("abc-2_0.upl")));
		assertStatus(0, 0, "Ok", newer.isValid(abc));
		assertStatus(1024, CODE_INCORRECT_PRODUCT, "VDA not found in upload product list.", newer.isValid(vda));
		assertStatus(1024, CODE_OFFLINE, "Device is offline", newer.isValid(offline));
		assertStatus(512, CODE_DOWNGRADE, "Current software is the same as the upload", newer.isValid(abc2));
		UploadDestinationValidator older = new UploadDestinationValidator(abc, new FileUpload(sample("abc-0_9.upl")));
		assertStatus(512, CODE_DOWNGRADE, "Current software appears to be newer than upload.", older.isValid(abc));
		// a card of the type the wizard was opened on, missing from the file's products, is only a warning
		UploadDestinationValidator otherType = new UploadDestinationValidator(abc, new FileUpload(sample("vda-3_0.upl")));
		assertStatus(512, CODE_INCORRECT_PRODUCT, "ABC not found in upload product list.", otherType.isValid(abc2));
		assertStatus(0, 0, "Ok", otherType.isValid(vda));
		// a file that is not an upload file is refused on the first page, and by every destination
		File notes = sample("notes.upl");
		UploadFileOptions source = new UploadFileOptions(abc);
		source.setSelectedFile(notes);
		assertNull(source.getSelectedFile());
		assertStatus(1024, 0, "notes.upl is not an upload file", source.getValidationStatus());
		UploadDestOptions dest = new UploadDestOptions(new Object[0]);
		dest.initializeData(abc, notes, rulesFrame, new Object[0]);
		assertStatus(1024, CODE_NO_DEVICE, "Unable to read file.", dest.getDeviceValidator().isValid(abc));
		// opened on a card taking uploads over HTTP, such a file may go to HTTP cards; an offline card is refused as offline
		dest.initializeData(upload.get(2), notes, uploadFrame, new Object[0]);
		assertStatus(1024, CODE_OFFLINE, "Device is offline", dest.getDeviceValidator().isValid(upload.get(3)));
	}

	@Test
	void theProgressDialogOpenedOnAFinishedUploadWithAutoCloseClosesItself() {
		UpgradeProgressRunner runner = new UpgradeProgressRunner();
		runner.setAutoClosePreference(true);
		runner.send();
		assertTrue(waitFor(runner::isDone, 5000));
		// "Restore Dialog" of the background view, for an upload that has just finished
		UpgradeProgressDialog progress = ui(() -> new UpgradeProgressDialog(window(), null, runner));
		progress.setBlockOnOpen(false);
		ui(progress::openInProgress);
		assertTrue(waitFor(() -> ui(() -> progress.getShell() == null), 5000), "the dialog closes");
	}

	@Test
	void presetsCheckTheValidCardsWithoutWarningsOrWithDowngradesOnly() throws Exception {
		// abc-2_0 from slot 1: slot 3 already has 2.0 (a downgrade warning); slots 2 (offline) and 4 (VDA) are invalid
		assertEquals(List.of(List.of(1, 3), List.of(1), List.of(1, 3), List.of()), checkedByPresets("abc-2_0.upl"));
		// vda-3_0 from slot 1: the ABC cards are warned as not listed, which only Select All checks
		assertEquals(List.of(List.of(1, 3, 4), List.of(4), List.of(4), List.of()), checkedByPresets("vda-3_0.upl"));
	}

	// The slots each of the upload wizard's presets (in combo order) checks on the rules frame for the file, the wizard opened on slot 1.
	static List<List<Integer>> checkedByPresets(String name) throws Exception {
		UploadDestOptions dest = new UploadDestOptions(new Object[0]);
		dest.initializeData(rules.get(1), sample(name), rulesFrame, new Object[0]);
		List<List<Integer>> result = new ArrayList<>();
		for (IDeviceCheckboxPreset preset : dest.getCheckboxPresets())
			result.add(ui(() -> {
				DeviceSelectionTreeController tree = new DeviceSelectionTreeController(dest.getDisplayRoot(), dest.getExpandedElements(),
						dest.getDeviceValidator(), true, true);
				preset.establishInitialCheck(tree.getRoot());
				List<Integer> slots = new ArrayList<>();
				for (DeviceNode node : tree.getCheckedDeviceNodes())
					slots.add(node.getDestDevice().getSlot());
				slots.sort(null);
				return slots;
			}));
		return result;
	}

	static void assertStatus(int severity, int code, String message, ValidationStatus status) {
		assertEquals(severity + " " + code + " " + message, status.getSeverity() + " " + status.getCode() + " " + status.getMessage());
	}

	// The frame's cards by slot, once all five (controller and slots 1-4) are in the tree.
	static Map<Integer, Device> cards(TreeParent frame) {
		Map<Integer, Device> cards = new TreeMap<>();
		assertTrue(waitFor(() -> ui(() -> {
			for (TreeObject o : frame.getChildren())
				if (o instanceof DeviceWrapper d)
					cards.put(d.getDevice().getSlot(), d.getDevice());
			return cards.size() == 5;
		}), 20000), "cards of " + frame);
		return cards;
	}

	static IWorkbenchWindow window() {
		return PlatformUI.getWorkbench().getActiveWorkbenchWindow();
	}
}
