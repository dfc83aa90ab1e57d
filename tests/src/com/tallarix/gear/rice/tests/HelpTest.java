/* The help jobs: importing manuals as the wizard does, the manuals book in the help contents, help on a card (F1), and the manual matching and link files they rest on. */
package com.tallarix.gear.rice.tests;

import static com.tallarix.gear.rice.tests.FramesTest.button;
import static com.tallarix.gear.rice.tests.FramesTest.click;
import static com.tallarix.gear.rice.tests.FramesTest.dialog;
import static com.tallarix.gear.rice.tests.FramesTest.find;
import static com.tallarix.gear.rice.tests.FramesTest.later;
import static com.tallarix.gear.rice.tests.FramesTest.window;
import static com.tallarix.gear.rice.tests.TestApplication.ui;
import static com.tallarix.gear.rice.tests.TestApplication.waitFor;
import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertNull;
import static org.junit.jupiter.api.Assertions.assertThrows;
import static org.junit.jupiter.api.Assertions.assertTrue;
import static org.junit.jupiter.api.Assertions.fail;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.util.Arrays;
import java.util.Comparator;
import java.util.List;
import java.util.zip.ZipEntry;
import java.util.zip.ZipOutputStream;

import org.eclipse.help.HelpSystem;
import org.eclipse.help.IContext;
import org.eclipse.help.IContext2;
import org.eclipse.help.IContextProvider;
import org.eclipse.help.IHelpResource;
import org.eclipse.help.IToc;
import org.eclipse.help.ITopic;
import org.eclipse.jface.viewers.StructuredSelection;
import org.eclipse.jface.wizard.WizardDialog;
import org.eclipse.swt.widgets.Button;
import org.eclipse.swt.widgets.Shell;
import org.eclipse.swt.widgets.Text;
import org.eclipse.ui.IEditorPart;
import org.eclipse.ui.IWorkbenchWizard;
import org.eclipse.ui.PlatformUI;
import org.junit.jupiter.api.AfterEach;
import org.junit.jupiter.api.BeforeEach;
import org.junit.jupiter.api.Test;

import com.tallarix.gear.rice.GearRicePlugin;
import com.tallarix.gear.rice.help.ContextToc;
import com.tallarix.gear.rice.help.DynamicDeviceHelp;
import com.tallarix.gear.rice.help.IFileReplaceConfirm;
import com.tallarix.gear.rice.help.IOpenGearHelpManager;
import com.tallarix.gear.rice.tree.DeviceWrapper;
import com.tallarix.gear.rice.tree.FrameWrapper;

/**
 * Tests work on the help manager's real help directory: before and after each test it is emptied
 * down to its .openGearHelp marker, and each test writes manuals, marked folders and zips into a
 * fresh temp folder, installs them with installHelpFile and then reads the installed files, the
 * help system's contexts or the "openGear Manuals" table of contents. Confirm answers replace
 * prompts with a fixed reply and records what it was asked about. The card help test reuses
 * FramesTest's simulator frames and helpers and EditorsTest's way of opening a card's editor.
 */
class HelpTest {
	/**
	 * Put in front of context ids passed to HelpSystem.getContext.
	 */
	static final String PREFIX = "com.tallarix.gear.rice.";
	/**
	 * root is the installed help directory; src is the temp folder a test writes its sources into,
	 * null until setUp makes it.
	 */
	File root, src;

	// Answers the replace question with the given answer and remembers which file it was asked about.
	static class Confirm implements IFileReplaceConfirm {
		/**
		 * answer is returned for every prompt; replaceAll is what isReplaceAll reports.
		 */
		final boolean answer, replaceAll;
		/**
		 * Stays null when no prompt came.
		 */
		File asked;

		Confirm(boolean answer, boolean replaceAll) {
			this.answer = answer;
			this.replaceAll = replaceAll;
		}

		public boolean confirmReplace(File oldFile) {
			// Only the last file asked about is kept.
			asked = oldFile;
			return answer;
		}

		public boolean isReplaceAll() {
			return replaceAll;
		}

		public boolean isCanceled() {
			return false;
		}
	}

	static IOpenGearHelpManager manager() {
		return GearRicePlugin.getDefault().getOpenGearHelpManager();
	}

	@BeforeEach
	void setUp() throws IOException {
		// JUnit makes a new instance for each test by default, so src is still null during this
		// clean and only the help root is emptied.
		root = manager().getHelpDirectory();
		clean();
		src = Files.createTempDirectory("helptest").toFile();
	}

	// Leaves the help root with its marker only.
	@AfterEach
	void clean() throws IOException {
		// Everything but the marker is deleted, folders with their contents.
		for (File f : root.listFiles())
			if (!f.getName().equals(".openGearHelp"))
				delete(f);
		if (src != null)
			delete(src);
	}

	@Test
	void importsAFileAFolderAndAZipWithASubFolder() throws Exception {
		install(write("abc-1_0-en.htm", "ABC"));
		// The marker makes DEF a help folder; an unmarked folder is refused, as
		// refusesWhatIsNotAHelpFile shows.
		write("DEF/.openGearHelp", "");
		install(write("DEF/DEF.htm", "DEF").getParentFile());
		// Pairs of name and text, null texts making folder entries: a marker at the zip's root,
		// folder ghi with its own marker, and a nested img folder; the installed files keep the
		// zip's paths under root.
		install(zip("ghi.zip", ".openGearHelp", "", "ghi/", null, "ghi/.openGearHelp", "", "ghi/ghi.htm", "GHI", "ghi/img/", null,
				"ghi/img/a.txt", "A"));
		assertEquals("ABC", read(new File(root, "abc-1_0-en.htm")));
		assertEquals("DEF", read(new File(root, "DEF/DEF.htm")));
		assertEquals("GHI", read(new File(root, "ghi/ghi.htm")));
		assertEquals("A", read(new File(root, "ghi/img/a.txt")));
	}

	@Test
	void aZipImportedForACardTypeIsExtracted() throws Exception {
		// This overload also takes card type, version and language; the zip is extracted like any
		// other.
		manager().installHelpFile(zip("manual.zip", ".openGearHelp", "", "abc-1_0-en.htm", "ABC"), "ABC", "1.0", "en", new Confirm(false, false));
		assertEquals("ABC", read(new File(root, "abc-1_0-en.htm")));
	}

	@Test
	void refusesWhatIsNotAHelpFile() throws Exception {
		IOException e = assertThrows(IOException.class, () -> install(write("setup.exe", "MZ")));
		// The message names the file in quotes.
		assertEquals("\"setup.exe\" is not a valid help file.", e.getMessage());
		assertThrows(IOException.class, () -> install(write("unmarked/unmarked.htm", "x").getParentFile()));
		assertThrows(IOException.class, () -> install(zip("nomarker.zip", "abc.htm", "x")));
		// After the refusals root holds nothing but its marker.
		assertEquals(List.of(".openGearHelp"), List.of(root.list()));
	}

	@Test
	void importingAgainAsksBeforeReplacing() throws Exception {
		File file = write("abc-1_0-en.htm", "old");
		install(file);
		write("abc-1_0-en.htm", "new");
		Confirm no = new Confirm(false, false);
		// With "no" the installed copy is asked about and keeps the old text.
		manager().installHelpFile(file, no);
		assertEquals(new File(root, "abc-1_0-en.htm"), no.asked);
		assertEquals("old", read(no.asked));
		manager().installHelpFile(file, new Confirm(true, false));
		// no.asked still names the installed file, which now holds the new text.
		assertEquals("new", read(no.asked));
		write("abc-1_0-en.htm", "newer");
		Confirm all = new Confirm(false, true);
		// With replaceAll on there is no prompt at all, asked stays null, and the file is
		// replaced.
		manager().installHelpFile(file, all);
		assertNull(all.asked);
		assertEquals("newer", read(no.asked));
	}

	// The import wizard as File > New... opens it: a download address typed and then cleared leaves nothing to import.
	@Test
	void clearingTheDownloadAddressLeavesNothingToFinish() throws Exception {
		// Looked up by id in the new-wizard registry and initialised with an empty selection, as
		// File > New does.
		IWorkbenchWizard wizard = PlatformUI.getWorkbench().getNewWizardRegistry().findWizard("com.tallarix.gear.rice.wizards.NewHelpWizard").createWizard();
		wizard.init(PlatformUI.getWorkbench(), StructuredSelection.EMPTY);
		// Posted with later() because open() blocks until the dialog closes.
		later(() -> new WizardDialog(window().getShell(), wizard).open());
		Shell shell = dialog("Import openGear Help File(s)");
		try {
			ui(() -> {
				Button download = button(shell, "Download"), finish = button(shell, "Finish");
				// The radios are switched by hand; click then only runs the Download button's
				// listeners, since it toggles check boxes alone.
				button(shell, "File (*.zip, *.pdf, etc.)").setSelection(false);
				download.setSelection(true);
				click(download);
				Text address = find(shell, Text.class).get(0);
				// The file URI of a manual written to the temp folder.
				address.setText(write("abc-1_0-en.htm", "ABC").toURI().toString());
				assertTrue(finish.isEnabled());
				address.setText("");
				assertFalse(finish.isEnabled(), "Finish with an empty address");
				return null;
			});
		} finally {
			// Closed in finally so the dialog does not outlast the test.
			ui(() -> {
				shell.close();
				return null;
			});
		}
	}

	@Test
	void manualsBookSortsPastAMissingContext() throws Exception {
		IContext2 abc = new DynamicDeviceHelp(write("abc-1_0-en.htm", "ABC"));
		// The null entry sits after the real context; the book still lists the one topic, labelled
		// "abc" from the file name.
		ITopic[] topics = new ContextToc("openGear Manuals", new IContext2[] { abc, null }, "en", true).getTopics();
		assertEquals(List.of("abc"), Arrays.stream(topics).map(ITopic::getLabel).toList());
	}

	@Test
	void manualsBookListsOneTopicPerCardTypeAndFollowsImports() throws Exception {
		install(write("abc-1_0-en.htm", "ABC 1"));
		install(write("abc-2_0-en.htm", "ABC 2"));
		// Read once before the next import, so the second read shows the book follows later
		// imports.
		book();
		write("MULTI/.openGearHelp", "");
		write("MULTI/a.htm", "a");
		install(write("MULTI/b.pdf", "b").getParentFile());
		ITopic[] topics = book().getTopics();
		// The expected order puts "MULTI" before "abc", as a case-sensitive text order does; the
		// folder's topic has one subtopic per file.
		assertEquals(List.of("MULTI", "abc"), Arrays.stream(topics).map(ITopic::getLabel).toList());
		assertEquals(List.of("a", "b"), Arrays.stream(topics[0].getSubtopics()).map(ITopic::getLabel).toList());
		// Two versions of abc give one topic, linking the 2_0 file.
		assertTrue(topics[1].getHref().endsWith("/abc-2_0-en.htm"), topics[1].getHref());
	}

	@Test
	void helpOnACardsEditorShowsItsManualElseTheFailOverText() throws Exception {
		install(write("abc-1_0-en.htm", "ABC 1"));
		install(write("abc-2_0-en.htm", "ABC 2"));
		// Added and connecting in the background; awaitCard waits for each card.
		FrameWrapper frame = FramesTest.add("Help Frame", true);
		try {
			// Although 2_0 is installed too, the editor's help links the 1_0 manual only.
			IHelpResource[] abc = editorHelp(FramesTest.awaitCard(frame, 1)).getRelatedTopics();
			assertEquals(1, abc.length);
			assertTrue(abc[0].getHref().endsWith("/abc-1_0-en.htm"), abc[0].getHref());
			// The card in slot 2 has no manual installed, so its help has no links and the
			// fail-over text.
			IContext xyz = editorHelp(FramesTest.awaitCard(frame, 2));
			assertEquals(0, xyz.getRelatedTopics().length);
			assertTrue(xyz.getText().startsWith("No manual is installed for this card."), xyz.getText());
		} finally {
			// Closes the editors the help checks opened, without saving.
			ui(() -> SubPagesTest.page().closeAllEditors(false));
			FramesTest.close(frame);
		}
	}

	@Test
	void manualsAreMatchedByDeviceThenLanguageThenVersion() throws Exception {
		for (String name : new String[] { "ABC_X-1_0-en.htm", "ABC-en.htm", "ABC-1_0-fr.htm", "ABC-1_0-en.htm", "ABC-2_3-en.htm", "ABC-2_10-en.htm" })
			install(write(name, name));
		// With a null version and language "en_US": English before French, versions compared as
		// numbers so 2_10 comes before 2_3 since 10 > 3, then 1_0, the file without version after
		// the versioned ones, and the other type ABC_X last.
		assertEquals(List.of("ABC-2_10-en.htm", "ABC-2_3-en.htm", "ABC-1_0-en.htm", "ABC-1_0-fr.htm", "ABC-en.htm", "ABC_X-1_0-en.htm"),
				Arrays.stream(manager().getOpenGearHelpFiles("ABC", null, "en_US")).map(File::getName).toList());
		assertEquals("ABC-2_3-en.htm", manager().getOpenGearHelpFile("ABC", "2_3", "en").getName());
		// French has only 1_0, yet it wins over English 2_3: language counts for more than
		// version.
		assertEquals("ABC-1_0-fr.htm", manager().getOpenGearHelpFile("ABC", "2_3", "fr").getName());
		// "abc x" finds ABC_X, matching regardless of case and of space against underscore.
		assertEquals("ABC_X-1_0-en.htm", manager().getOpenGearHelpFile("abc x", "1_0", "en").getName());
	}

	@Test
	void linkFilesAndFolderManualsResolveToTheirManual() throws Exception {
		install(write("abc-1_0-en.htm", "ABC"));
		// A link file lists candidate manuals one per line; NOSUCH-1_0 is missing, so the next
		// line, ABC-1_0, is used.
		install(write("DEF-en.helplink", "NOSUCH-1_0\nABC-1_0\n"));
		// None of its candidates is installed, so its context has no topics.
		install(write("JKL-en.helplink", "NOSUCH-1_0\n"));
		write("GHI/.openGearHelp", "");
		// The description file's text becomes the context's text, line break kept.
		write("GHI/.description.txt", "GHI cards\nline two");
		write("GHI/index.htm", "index");
		write("GHI/other.pdf", "other");
		// The folder manual resolves to GHI.htm, named after the folder, even with index.htm and
		// other.pdf beside it.
		install(write("GHI/GHI.htm", "GHI").getParentFile());
		assertTrue(onlyTopic(context("DEF")).endsWith("/abc-1_0-en.htm"));
		assertEquals(0, context("JKL").getRelatedTopics().length);
		IContext ghi = context("GHI");
		assertEquals("GHI cards\nline two", ghi.getText());
		assertTrue(onlyTopic(ghi).endsWith("/GHI/GHI.htm"));
	}

	// Opens the card's editor as a double-click in the product tree does, then asks it for help as F1 and the Help view do.
	static IContext editorHelp(DeviceWrapper card) {
		IEditorPart editor = EditorsTest.open(card);
		IContextProvider[] help = new IContextProvider[1];
		// Polls for up to 10 seconds until the editor offers an IContextProvider.
		assertTrue(waitFor(() -> (help[0] = ui(() -> editor.getAdapter(IContextProvider.class))) != null, 10000), "help context on " + editor);
		// The context is asked for with a null target.
		return help[0].getContext(null);
	}

	static IContext context(String cardType) {
		// Builds the id from PREFIX, a fixed address and slot part, then the card type twice and
		// version 1_0 joined by "<br>", for "DEF" giving PREFIX +
		// "127_0_0_1:1/1/DEF<br>DEF<br>1_0".
		return HelpSystem.getContext(PREFIX + "127_0_0_1:1/1/" + cardType + "<br>" + cardType + "<br>1_0");
	}

	static String onlyTopic(IContext context) {
		IHelpResource[] topics = context.getRelatedTopics();
		// Fails unless there is exactly one topic.
		assertEquals(1, topics.length);
		return topics[0].getHref();
	}

	static IToc book() {
		// The first book with that label; fail throws, so nothing after it runs.
		for (IToc toc : HelpSystem.getTocs())
			if ("openGear Manuals".equals(toc.getLabel()))
				return toc;
		return fail("no openGear Manuals book in the help contents");
	}

	static void install(File file) throws IOException {
		// Confirm(false, false) answers any replace prompt with no, so an installed file is kept.
		manager().installHelpFile(file, new Confirm(false, false));
	}

	File write(String name, String text) throws IOException {
		File file = new File(src, name);
		// Missing folders are made, so "DEF/.openGearHelp" creates src/DEF first.
		file.getParentFile().mkdirs();
		Files.writeString(file.toPath(), text);
		return file;
	}

	// Entries as name/text pairs; a null text makes a folder entry.
	File zip(String name, String... entries) throws IOException {
		File file = new File(src, name);
		try (ZipOutputStream out = new ZipOutputStream(new FileOutputStream(file))) {
			// Reads pairs, so zip("a.zip", "x/", null, "x/y.htm", "Y") makes a folder entry and a
			// file entry.
			for (int i = 0; i < entries.length; i += 2) {
				out.putNextEntry(new ZipEntry(entries[i]));
				if (entries[i + 1] != null)
					out.write(entries[i + 1].getBytes(StandardCharsets.UTF_8));
				out.closeEntry();
			}
		}
		return file;
	}

	static String read(File file) throws IOException {
		return Files.readString(file.toPath());
	}

	static void delete(File file) throws IOException {
		try (var paths = Files.walk(file.toPath())) {
			// Reverse path order deletes each folder's contents before the folder; delete results
			// are not checked.
			paths.sorted(Comparator.reverseOrder()).map(java.nio.file.Path::toFile).forEach(File::delete);
		}
	}
}
