/* Card sub-pages: a card's index XML puts sub-page nodes under it that open their own page (the wizard page on a card's first start), cards and sub-pages embed their page or summary in other pages, and the sub-tree follows the index as it changes. */
package com.tallarix.gear.rice.tests;

import static com.tallarix.gear.rice.tests.TestApplication.ui;
import static com.tallarix.gear.rice.tests.TestApplication.waitFor;
import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertInstanceOf;
import static org.junit.jupiter.api.Assertions.assertNotNull;
import static org.junit.jupiter.api.Assertions.assertSame;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.awt.Component;
import java.awt.Container;
import java.awt.Window;
import java.io.ByteArrayInputStream;
import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.List;
import java.util.Map;
import java.util.TreeMap;
import java.util.concurrent.Callable;
import java.util.function.Predicate;

import javax.swing.AbstractButton;
import javax.swing.SwingUtilities;
import javax.xml.parsers.DocumentBuilderFactory;

import org.eclipse.jface.viewers.StructuredSelection;
import org.eclipse.ui.IWorkbenchPage;
import org.eclipse.ui.PlatformUI;
import org.junit.jupiter.api.AfterAll;
import org.junit.jupiter.api.AfterEach;
import org.junit.jupiter.api.BeforeAll;
import org.junit.jupiter.api.Test;
import org.w3c.dom.Element;

import com.tallarix.gear.dashlight.DevicePage;
import com.tallarix.gear.dashlight.StructuredDevicePage;
import com.tallarix.gear.rice.tree.DefaultDeviceWrapper;
import com.tallarix.gear.rice.tree.FrameWrapper;
import com.tallarix.gear.rice.tree.OGLMLSubTreeObject;
import com.tallarix.gear.style.OGLMLDevicePage;
import com.tallarix.rice.dashboardsuite.actions.OpenEditableObjectAction;
import com.tallarix.rice.dashboardsuite.editor.IdentifiableObjectEditorInput;
import com.tallarix.rice.dashboardsuite.tree.TreeObject;
import com.tallarix.rice.dashboardsuite.tree.TreeParent;

/**
 * One frame is connected for the whole class. Every test reads its cards and sub-pages through
 * FramesTest.awaitCard and the polling helpers below, which wait until the tree catches up.
 */
class SubPagesTest {
	// The Sub-pages Frame of tests/data/frames.txt, connected as the Add TCP/IP Frame wizard leaves it: slot 1 with a
	// layout and the sub-pages Inputs and Outputs, slot 2 plain (the frame's own index gives it the sub-page Overview),
	// slot 3 on its first start with the sub-page Setup (its wizard page says "wizard page").
	static FrameWrapper frame;

	@BeforeAll
	static void connect() {
		// Connected once, before any test, and closed after the last one, so all tests share the
		// same frame and cards.
		frame = FramesTest.add("Sub-pages Frame", true);
	}

	@AfterAll
	static void disconnect() {
		FramesTest.close(frame);
	}

	@AfterEach
	void closeEditors() {
		// Closes every editor without saving after each test, so a page left open by one test
		// cannot satisfy another test's button lookup.
		ui(() -> page().closeAllEditors(false));
	}

	@Test
	void theIndexPutsTheSubPagesUnderTheCardAndEachOpensItsOwnPage() {
		// Waits until exactly two sub-pages are present; the names are then sorted because the
		// children's order is not checked.
		List<OGLMLSubTreeObject> pages = subPages(card(1), 2);
		assertEquals(List.of("Inputs", "Outputs"), pages.stream().map(OGLMLSubTreeObject::getDisplayName).sorted().toList());
		for (OGLMLSubTreeObject sub : pages) {
			open(sub);
			// Each sub-page's page is expected to show a button whose text is the sub-page's name
			// in lower case plus " page", for example "inputs page".
			assertNotNull(button(sub.getDisplayName().toLowerCase() + " page"), sub.getDisplayName());
		}
	}

	@Test
	void aSubPageInTheFramesIndexIsMadeByTheFactoryAndEditsTheCardInItsParentSlot() {
		OGLMLSubTreeObject overview = subPages(frame, 1).get(0);
		assertEquals("Overview", overview.getDisplayName());
		// Compares by identity: the sub-page edits the same device object as the card in slot 2.
		assertSame(card(2).getDevice(), overview.getDevice());
	}

	@Test
	void aSubPageOfACardOnItsFirstStartOpensItsWizardPage() {
		OGLMLSubTreeObject setup = subPages(card(3), 1).get(0);
		// getEditorInput is read on the UI thread; the "wizard" hint is what sends the open to the
		// wizard page.
		assertEquals("wizard", ui(() -> ((IdentifiableObjectEditorInput) setup.getEditorInput()).getEditorHint()));
		open(setup);
		assertNotNull(button("wizard page"));
	}

	@Test
	void cardsAndSubPagesEmbedTheirPageOrTheCardsSummary() throws Exception {
		DefaultDeviceWrapper second = card(2);
		OGLMLSubTreeObject inputs = subPages(card(1), 2).stream().filter(s -> s.getDisplayName().equals("Inputs")).findFirst().get();
		Element summary = xml("<editor template=\"summary\"/>"), plain = xml("<editor/>");
		// All three pages are built on the Swing thread; createContents returns an array, and only
		// its first component is checked.
		List<Component> pages = swing(() -> List.of(second.createContents(plain)[0], second.createContents(summary)[0], inputs.createContents(plain)[0]));
		try {
			assertInstanceOf(DevicePage.class, pages.get(0), "a card without a layout embeds its plain page");
			assertInstanceOf(OGLMLDevicePage.class, pages.get(1), "the summary is laid out by templates/summary.grid");
			assertNotNull(swing(() -> find((Container) pages.get(2), AbstractButton.class, b -> b.getText().equals("inputs page"))));
		} finally {
			// The pages are closed in finally, on the Swing thread, even when an assertion fails.
			swing(() -> {
				pages.forEach(p -> ((StructuredDevicePage) p).close());
				return null;
			});
		}
	}

	@Test
	void theSubTreeAddsKeepsAndRemovesChildrenAsTheIndexChanges() throws Exception {
		DefaultDeviceWrapper card = card(2); // no index of its own, so only these documents change its children
		card.initFromXML(xml("<index>" + node("a", "A") + node("b", "B") + "</index>"));
		Map<String, TreeObject> before = children(card);
		assertEquals(List.of("A", "B"), List.copyOf(before.keySet()));
		assertInstanceOf(OGLMLSubTreeObject.class, before.get("B"));
		card.initFromXML(xml("<index>" + node("b", "B renamed") + node("c", "C") + "</index>"));
		Map<String, TreeObject> after = children(card);
		assertEquals(List.of("B renamed", "C"), List.copyOf(after.keySet()));
		// Identity shows that node b was updated in place and not replaced by a new object.
		assertSame(before.get("B"), after.get("B renamed"), "a node still listed is kept and updated");
		assertEquals(null, before.get("A").getParent(), "a node no longer listed is removed");
		card.initFromXML(xml("<index/>"));
		assertEquals(Map.of(), children(card));
	}

	static String node(String id, String name) {
		// Builds an index node; every ID carries the "subpagestest." prefix, and the equipment
		// type is the one the index test expects to turn into an OGLMLSubTreeObject.
		return "<node node-id=\"subpagestest." + id + "\" node-name=\"" + name + "\" equipmentType=\"opengear-oglml\"/>";
	}

	static Map<String, TreeObject> children(TreeParent parent) {
		return ui(() -> {
			// A TreeMap orders the children by display name, so the key lists compare in
			// alphabetical order; two children with the same name would leave only one entry.
			Map<String, TreeObject> map = new TreeMap<>();
			for (TreeObject o : parent.getChildren())
				map.put(o.getDisplayName(), o);
			return map;
		});
	}

	static DefaultDeviceWrapper card(int slot) {
		return (DefaultDeviceWrapper) FramesTest.awaitCard(frame, slot);
	}

	static List<OGLMLSubTreeObject> subPages(TreeParent card, int count) {
		List<OGLMLSubTreeObject> pages = new ArrayList<>();
		// The list is cleared and refilled on each poll, so the result is the last poll's
		// sub-pages; a count other than the expected one after 20 seconds fails the test.
		assertTrue(waitFor(() -> ui(() -> {
			pages.clear();
			for (TreeObject o : card.getChildren())
				if (o instanceof OGLMLSubTreeObject sub)
					pages.add(sub);
			return pages.size() == count;
		}), 20000), count + " sub-pages under " + card);
		return pages;
	}

	// Opens the node's editor as a double-click in the product tree does.
	static void open(Object node) {
		ui(() -> {
			OpenEditableObjectAction open = new OpenEditableObjectAction();
			// A null action is passed, so only the selection is set before run opens the editor.
			open.selectionChanged(null, new StructuredSelection(node));
			open.run();
			return null;
		});
	}

	// The showing button with this text in any open page, once it appears.
	static AbstractButton button(String text) {
		return showing(AbstractButton.class, b -> text.equals(b.getText()));
	}

	static <T extends Component> T showing(Class<T> type, Predicate<T> test) {
		Object[] found = new Object[1];
		// Searches every window until a match appears or 20 seconds pass; on a timeout it returns
		// null, which the callers' assertNotNull then reports.
		waitFor(() -> (found[0] = swing(() -> {
			for (Window w : Window.getWindows()) {
				T t = find(w, type, c -> c.isShowing() && test.test(c));
				if (t != null)
					return t;
			}
			return null;
		})) != null, 20000);
		return type.cast(found[0]);
	}

	/**
	 * Depth-first search that tests a component before its children and returns the first match,
	 * or null.
	 */
	static <T extends Component> T find(Container parent, Class<T> type, Predicate<T> test) {
		for (Component c : parent.getComponents()) {
			if (type.isInstance(c) && test.test(type.cast(c)))
				return type.cast(c);
			T inner = c instanceof Container ? find((Container) c, type, test) : null;
			if (inner != null)
				return inner;
		}
		return null;
	}

	// Runs the code on the Swing thread and returns its result.
	static <T> T swing(Callable<T> code) {
		// result[0] holds the value and result[1] any exception the code threw. The exception is
		// rethrown on the calling thread, so a failure inside the Swing call fails the test.
		Object[] result = new Object[2];
		try {
			SwingUtilities.invokeAndWait(() -> {
				try {
					result[0] = code.call();
				} catch (Exception e) {
					result[1] = e;
				}
			});
		} catch (Exception e) {
			throw new RuntimeException(e);
		}
		if (result[1] != null)
			throw new RuntimeException((Exception) result[1]);
		@SuppressWarnings("unchecked")
		T t = (T) result[0];
		return t;
	}

	static Element xml(String text) throws Exception {
		// Parses the text as UTF-8 and returns only its root element.
		return DocumentBuilderFactory.newInstance().newDocumentBuilder().parse(new ByteArrayInputStream(text.getBytes(StandardCharsets.UTF_8)))
				.getDocumentElement();
	}

	static IWorkbenchPage page() {
		return PlatformUI.getWorkbench().getActiveWorkbenchWindow().getActivePage();
	}
}
