/* Frame access: force connect with the master password and "Try for All", changing the password and lock, permission objects, user changes; the dialog's and the handlers' rules. */
package com.tallarix.gear.rice.tests;

import static com.tallarix.gear.rice.tests.FramesTest.add;
import static com.tallarix.gear.rice.tests.FramesTest.button;
import static com.tallarix.gear.rice.tests.FramesTest.card;
import static com.tallarix.gear.rice.tests.FramesTest.click;
import static com.tallarix.gear.rice.tests.FramesTest.close;
import static com.tallarix.gear.rice.tests.FramesTest.connected;
import static com.tallarix.gear.rice.tests.FramesTest.dialog;
import static com.tallarix.gear.rice.tests.FramesTest.find;
import static com.tallarix.gear.rice.tests.FramesTest.inputs;
import static com.tallarix.gear.rice.tests.FramesTest.later;
import static com.tallarix.gear.rice.tests.FramesTest.port;
import static com.tallarix.gear.rice.tests.FramesTest.slots;
import static com.tallarix.gear.rice.tests.FramesTest.state;
import static com.tallarix.gear.rice.tests.FramesTest.window;
import static com.tallarix.gear.rice.tests.TestApplication.ui;
import static com.tallarix.gear.rice.tests.TestApplication.waitFor;
import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertNull;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.io.BufferedReader;
import java.io.IOException;
import java.io.InputStreamReader;
import java.net.Socket;
import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.LinkedList;
import java.util.List;

import org.eclipse.jface.action.IAction;
import org.eclipse.jface.viewers.StructuredSelection;
import org.eclipse.swt.widgets.Button;
import org.eclipse.swt.widgets.Combo;
import org.eclipse.swt.widgets.Shell;
import org.eclipse.swt.widgets.Table;
import org.eclipse.swt.widgets.TableItem;
import org.eclipse.swt.widgets.Text;
import org.junit.jupiter.api.AfterEach;
import org.junit.jupiter.api.BeforeEach;
import org.junit.jupiter.api.Test;

import com.tallarix.gear.device.IConnectableGearFrame.ConnectionResponse;
import com.tallarix.gear.rice.GearRicePlugin;
import com.tallarix.gear.rice.actions.ForceConnectAction;
import com.tallarix.gear.rice.handlers.ChangeMFCPasswordHandler;
import com.tallarix.gear.rice.handlers.ForceConnectionHandler;
import com.tallarix.gear.rice.tree.FrameWrapper;
import com.tallarix.gear.rice.urm.ui.MFCPasswordChangeDialog;
import com.tallarix.rice.dashboardsuite.urm.UserRightsService;
import com.tallarix.urm.core.permission.CompletePermissionProperty;
import com.tallarix.urm.core.permission.IPermissionObject;

/**
 * JUnit tests that drive the real handlers, actions and dialogs against simulated frames, using
 * the FramesTest helpers to add, connect and close frames. Widget work runs through ui, and
 * commands that open modal prompts start through later, so this thread can answer the prompts.
 * Shared settings are reset around every test: the default password to try before each one, and
 * the current user and open dialogs after each one. Each test closes its frames in finally so the
 * next test starts without them.
 */
public class AccessTest {
	/**
	 * The password to try is plugin-wide, so it is cleared here and no test inherits one set by
	 * another.
	 */
	@BeforeEach
	void noPasswordToTry() {
		GearRicePlugin.getDefault().getFrameConnections().setDefaultPasswordToTry(null);
	}

	/**
	 * Several tests switch to Guest or Operator, so the user is set back here. Dialogs a failed
	 * assertion left open are closed as well.
	 */
	@AfterEach
	void administrator() {
		UserRightsService.getDefault().setCurrentUser("Administrator");
		new FramesTest().closeDialogs();
	}

	@Test
	void forceConnectionAsksForThePasswordAndTryForAllReconnectsTheOtherRefusedFrames() {
		FrameWrapper locked = refused("Locked Frame"), other = refused("Locked Frame B");
		try {
			assertTrue(locked.isPasswordRequired() && other.isPasswordRequired());
			ForceConnectionHandler handler = new ForceConnectionHandler();
			StructuredSelection selection = new StructuredSelection(locked);
			assertTrue(ui(() -> handler.canExecute(selection)));
			// execute starts through later rather than ui because it opens the modal prompts that
			// answer fills in from this thread.
			later(() -> handler.execute(selection));
			// A wrong password first brings up the "Incorrect Password" prompt. "Try for All" with
			// the right one must then connect the other refused frame as well, which the second
			// wait checks. Slots [0, 1] mean the frame and its card were both read.
			answer("Password Required", "wrong", "Try Password");
			answer("Incorrect Password", "secret", "Try for All");
			assertTrue(waitFor(() -> locked.isOnline() && slots(locked).equals(List.of(0, 1)), 15000), "cards " + slots(locked));
			assertTrue(waitFor(() -> other.isOnline() && slots(other).equals(List.of(0, 1)), 15000), "the other refused frame");
		} finally {
			close(locked, other);
		}
	}

	@Test
	void forceConnectionEndsOnCancelAndAfterAForcedConnection() throws Exception {
		FrameWrapper cancel = refused("Cancel Frame"), busy = null;
		// The socket holds another client on Busy Frame for the whole test, so Busy Frame refuses
		// without asking for a password.
		try (Socket client = login("Busy Frame")) {
			// b is an effectively final copy of busy for the lambdas. busy stays assignable so
			// that finally closes it, or gets null if refused threw first.
			FrameWrapper b = busy = refused("Busy Frame");
			assertEquals(ConnectionResponse.Refused, ((com.tallarix.gear.device.IConnectableGearFrame) busy.getFrame()).getForceType(), "the frame takes one client");
			assertFalse(busy.isPasswordRequired());
			// Cancel ends the whole command: the busy frame after it is not tried
			later(() -> new ForceConnectionHandler().execute(new StructuredSelection(List.of(cancel, b))));
			Shell prompt = dialog("Password Required");
			ui(() -> {
				click(button(prompt, "Cancel"));
				return null;
			});
			assertTrue(waitFor(() -> ui(prompt::isDisposed), 5000));
			// The pause gives the command time to reach the busy frame if Cancel failed to end it.
			// Without it, isOnline could be checked too early to notice.
			Thread.sleep(500);
			assertFalse(busy.isOnline());
			assertTrue(cancel.isConnectionRefused());
			// without a password to ask, the frame node's default action forces the connection and stops
			IAction action = ui(busy::getDefaultAction);
			assertTrue(action instanceof ForceConnectAction);
			ui(() -> {
				((ForceConnectAction) action).selectionChanged(action, new StructuredSelection(b));
				action.run();
				return null;
			});
			assertTrue(busy.isOnline());
		} finally {
			close(cancel, busy);
		}
	}

	@Test
	void changeMasterPasswordChangesThePasswordAndLocksTheFrame() {
		FrameWrapper fw = connected("Password Frame");
		try {
			ChangeMFCPasswordHandler handler = new ChangeMFCPasswordHandler();
			assertTrue(ui(() -> handler.canExecute(new StructuredSelection(fw))));
			later(handler::execute);
			Shell dialog = dialog("Change Master Password");
			ui(() -> {
				// The fields are in the order old, new, confirm. The new ones are filled after
				// "Change master password" is ticked.
				List<Text> fields = inputs(dialog);
				fields.get(0).setText("old1");
				click(button(dialog, "Change master password"));
				fields.get(1).setText("new1");
				fields.get(2).setText("new1");
				click(button(dialog, "Prevent unauthorized access to this frame"));
				click(button(dialog, "OK"));
				return null;
			});
			// Both the simulator's stored state and the client's master-password param must reach
			// the new value.
			assertTrue(waitFor(() -> state("Password Frame").contains("password=\"new1\" locked=1"), 5000), state("Password Frame"));
			assertTrue(waitFor(() -> "new1".equals(fw.getFrame().getMasterPasswordParam().getValueAsString(0)) && fw.getFrame().getURMState() == 2, 5000));
		} finally {
			close(fw);
		}
	}

	@Test
	void thePasswordDialogListsTheFramesSharingThePasswordAndWantsTheOldOneAndAMatchingConfirmation() throws Exception {
		FrameWrapper same = connected("Same Password Frame"), locked = refused("Same Password Frame B"), other = connected("Other Password Frame");
		try {
			// Connecting B with "same1" makes both Same Password frames share that password, so
			// the dialog lists both, but only the frame it was given starts checked.
			locked.tryPassword("same1", true, true, 10000);
			assertTrue(waitFor(locked::isOnline, 5000));
			ui(() -> {
				MFCPasswordChangeDialog dialog = passwordDialog(new LinkedList<>(List.of(same)));
				try {
					Shell shell = dialog.getShell();
					Table table = find(shell, Table.class).get(0);
					assertEquals(List.of("Same Password Frame", "Same Password Frame B"), names(table.getItems(), false));
					assertEquals(List.of("Same Password Frame"), names(table.getItems(), true));
					Button ok = button(shell, "OK");
					List<Text> fields = inputs(shell);
					// OK stays disabled until the old password matches, and again while the
					// confirmation differs from the new one.
					assertFalse(ok.isEnabled(), "no old password");
					fields.get(0).setText("other1");
					assertFalse(ok.isEnabled(), "wrong old password");
					fields.get(0).setText("same1");
					assertTrue(ok.isEnabled());
					click(button(shell, "Change master password"));
					fields.get(1).setText("abc");
					fields.get(2).setText("abd");
					assertFalse(ok.isEnabled(), "the confirmation differs");
					fields.get(2).setText("abc");
					assertTrue(ok.isEnabled());
					// In the Combo, index 1 picks "Select Currently Locked". Only B was connected
					// with a password, so only B ends up checked.
					find(shell, Combo.class).get(0).select(1);
					click(button(shell, "Select"));
					assertEquals(List.of("Same Password Frame B"), names(table.getItems(), true), "Select Currently Locked");
				} finally {
					dialog.close();
				}
				return null;
			});
		} finally {
			close(same, locked, other);
		}
	}

	@Test
	void forceAndPasswordCommandsFollowTheFrameStateAndTheUsersRights() {
		FrameWrapper open = connected("Rights Frame"), locked = refused("Cancel Frame");
		try {
			ForceConnectionHandler force = new ForceConnectionHandler();
			ChangeMFCPasswordHandler password = new ChangeMFCPasswordHandler();
			ui(() -> {
				assertTrue(force.canExecute(new StructuredSelection(locked)));
				assertFalse(force.canExecute(new StructuredSelection(open)));
				assertTrue(password.canExecute(new StructuredSelection(open)));
				// The user switches inside this ui block, and the AfterEach method restores
				// Administrator.
				assertFalse(password.canExecute(new StructuredSelection(locked)), "a refused frame is offline");
				UserRightsService.getDefault().setCurrentUser("Operator");
				assertFalse(password.canExecute(new StructuredSelection(open)), "Operator may not change master passwords");
				return null;
			});
		} finally {
			close(open, locked);
		}
	}

	@Test
	void framesAndCardsBecomeAPermissionTree() {
		FrameWrapper fw = connected("Rights Frame");
		// This matches the id the simulator gives a frame that has no id of its own.
		String id = "FRAME-" + port("Rights Frame");
		try {
			assertTrue(waitFor(() -> slots(fw).equals(List.of(0, 1)), 15000));
			IPermissionObject frame = ui(() -> fw.getAdapter(IPermissionObject.class));
			assertEquals(List.of(id, "openGear.frame", "Rights Frame"), List.of(frame.getObjectIdentifier(), frame.getObjectType(), frame.getDisplayName()));
			assertNull(frame.getParentID());
			assertTrue(properties(frame).containsAll(List.of("read", "write", "upgrade", "datasafe", "reboot", "change master password")));
			// A card's id is the frame id followed by ",slot" and the slot number.
			IPermissionObject card = Arrays.stream(frame.getChildObjects()).filter(o -> o.getObjectIdentifier().equals(id + ",slot1")).findFirst().orElseThrow();
			assertEquals(id, card.getParentID());
			assertEquals("openGear.device.ABC", card.getObjectType());
			assertFalse(properties(card).contains("change master password"));
			assertEquals(card, ui(() -> card(fw, 1).getAdapter(IPermissionObject.class)), "the card node adapts to the same object");
			// Params sit below menu objects, not directly under the card, so all walks the whole
			// subtree.
			IPermissionObject param = all(card).stream().filter(o -> o.getObjectIdentifier().endsWith(",param300")).findFirst().orElseThrow();
			assertTrue(param.getParentID().startsWith(id + ",slot1,menu"), param.getParentID());
			assertTrue(param.getObjectType().startsWith("openGear.device.ABC.menu.") && param.getObjectType().endsWith(".param.300"), param.getObjectType());
			ui(() -> {
				// After a disconnect the adapter still gives the frame's id, but no children,
				// because no cards are read.
				fw.disconnect();
				return null;
			});
			IPermissionObject cached = ui(() -> fw.getAdapter(IPermissionObject.class));
			assertEquals(id, cached.getObjectIdentifier(), "a disconnected frame keeps its id");
			assertFalse(cached.hasChildObjects());
		} finally {
			close(fw);
		}
	}

	@Test
	void aUserChangeReconnectsTheFramesRefusedToTheFormerUser() {
		UserRightsService rights = UserRightsService.getDefault();
		rights.setCurrentUser("Guest");
		FrameWrapper fw = add("Rights Frame", false);
		try {
			fw.connect();
			assertTrue(fw.isPermissionDenied() && !fw.isConnected(), "Guest may not read the frame");
			rights.setCurrentUser("Administrator");
			// connect is not called again: the user change alone must bring the denied frame back.
			assertTrue(waitFor(() -> fw.isOnline() && slots(fw).equals(List.of(0, 1)), 15000), "reconnected");
			assertFalse(fw.isPermissionDenied());
		} finally {
			close(fw);
		}
	}

	@Test
	void aPasswordIsNotSentToAFrameTheUserMayNotRead() throws Exception {
		UserRightsService.getDefault().setCurrentUser("Guest");
		FrameWrapper fw = add("Rights Frame", false);
		try {
			fw.connect();
			assertTrue(fw.isPermissionDenied() && fw.getFrame() == null);
			// When reading is denied there is no frame object, so tryPassword sends nothing and
			// answers None.
			assertEquals(ConnectionResponse.None, fw.tryPassword("secret", true, true, 10000));
		} finally {
			close(fw);
		}
	}

	@Test
	void thePasswordDialogOpensWithoutAFrame() {
		ui(() -> {
			MFCPasswordChangeDialog dialog = passwordDialog(new LinkedList<>());
			try {
				// With an empty list there is nothing to change, so OK stays off even before any
				// input.
				assertFalse(button(dialog.getShell(), "OK").isEnabled(), "no frame to change");
			} finally {
				dialog.close();
			}
			return null;
		});
	}

	@Test
	void thePasswordDialogsSelectButtonEnablesOKByTheFramesItChecks() {
		FrameWrapper fw = connected("Same Password Frame");
		try {
			ui(() -> {
				MFCPasswordChangeDialog dialog = passwordDialog(new LinkedList<>(List.of(fw)));
				try {
					Shell shell = dialog.getShell();
					Button ok = button(shell, "OK");
					inputs(shell).get(0).setText("same1");
					assertTrue(ok.isEnabled());
					Combo choice = find(shell, Combo.class).get(0);
					// Index 3 selects none and index 0 selects all. Either way, OK follows whether
					// any frame is checked.
					choice.select(3);
					click(button(shell, "Select"));
					assertFalse(ok.isEnabled(), "Select None");
					choice.select(0);
					click(button(shell, "Select"));
					assertTrue(ok.isEnabled(), "Select All");
				} finally {
					dialog.close();
				}
				return null;
			});
		} finally {
			close(fw);
		}
	}

	// The Change Master Password dialog on these frames, open without blocking.
	private static MFCPasswordChangeDialog passwordDialog(LinkedList<FrameWrapper> frames) {
		MFCPasswordChangeDialog dialog = new MFCPasswordChangeDialog(window().getShell(), frames);
		dialog.setBlockOnOpen(false);
		dialog.open();
		return dialog;
	}

	// Adds the frame and connects it; the frame refuses the connection.
	private static FrameWrapper refused(String name) {
		FrameWrapper fw = add(name, false);
		fw.connect();
		assertTrue(fw.isConnectionRefused() && !fw.isOnline(), name + " refuses");
		return fw;
	}

	// Types the password into the prompt with that title and presses the button.
	private static void answer(String title, String password, String buttonText) {
		Shell prompt = dialog(title);
		ui(() -> {
			inputs(prompt).get(0).setText(password);
			click(button(prompt, buttonText));
			return null;
		});
	}

	// Another client logged in to the frame.
	private static Socket login(String name) throws IOException {
		Socket socket = new Socket("127.0.0.1", port(name));
		BufferedReader in = new BufferedReader(new InputStreamReader(socket.getInputStream(), StandardCharsets.UTF_8));
		in.readLine();
		socket.getOutputStream().write("LOGIN \n".getBytes(StandardCharsets.UTF_8));
		while (!"READY".equals(in.readLine())) {
		}
		return socket;
	}

	/**
	 * The names are sorted so that comparisons do not depend on table order. When checkedOnly is
	 * false, every row is listed.
	 */
	private static List<String> names(TableItem[] items, boolean checkedOnly) {
		return Arrays.stream(items).filter(i -> !checkedOnly || i.getChecked()).map(i -> ((FrameWrapper) i.getData()).getDisplayName()).sorted().toList();
	}

	private static List<String> properties(IPermissionObject object) {
		return Arrays.stream(object.getProperties()).map(CompletePermissionProperty::getId).toList();
	}

	/**
	 * Collects the tree depth-first, each child followed by its own descendants. An object without
	 * children gives an empty list.
	 */
	private static List<IPermissionObject> all(IPermissionObject object) {
		List<IPermissionObject> result = new ArrayList<>();
		if (object.hasChildObjects())
			for (IPermissionObject child : object.getChildObjects()) {
				result.add(child);
				result.addAll(all(child));
			}
		return result;
	}
}
