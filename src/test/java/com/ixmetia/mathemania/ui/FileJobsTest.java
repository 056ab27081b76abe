/*
 * Drives sheet windows through the program's own menus to check saving, opening, the Open Recent
 * menu, refusal of files that are not sheets, and confirmation before closing or quitting with
 * unsaved changes. Each test starts with fresh preferences, a running application and an empty
 * exit record. saveNewSheet builds a known two-problem sheet with a bold, italic header and saves
 * it, and openFile passes a path to handleOpenFile. Modal dialogs are handled by queuing the
 * action with later or chooseLater, then waiting for the pane or chooser and answering it.
 */
package com.ixmetia.mathemania.ui;

import static com.ixmetia.mathemania.SwingTestSupport.*;
import static org.junit.Assert.*;

import com.ixmetia.mathemania.SwingTestSupport;
import com.ixmetia.mathemania.model.MathProblem;
import com.ixmetia.mathemania.model.MathSheet;
import com.ixmetia.mathemania.model.SheetSettings;
import com.ixmetia.mathemania.ui.frames.AbstractFrame;
import com.ixmetia.mathemania.ui.frames.SheetFrame;

import java.awt.Window;
import java.io.File;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.util.Arrays;
import java.util.List;

import javax.swing.JFileChooser;
import javax.swing.JMenu;
import javax.swing.JMenuBar;
import javax.swing.JOptionPane;
import javax.swing.JTextPane;
import javax.swing.text.StyleConstants;
import javax.swing.text.StyledDocument;

import org.junit.Before;
import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;
import org.simplericity.macify.eawt.ApplicationEvent;

/** Save, open, close with confirmation, quit. */
public class FileJobsTest extends SwingTestSupport {
	/**
	 * Each test gets its own temporary folder for the sheets it writes, removed afterwards.
	 */
	@Rule
	public TemporaryFolder folder = new TemporaryFolder();

	@Before
	public void setUp() throws Exception {
		// Reset before every test rather than once per class, so the recent-files list and other
		// preferences don't carry over between tests.
		resetPreferences();
		application();
		// Clears exits recorded earlier, so that the quit test sees only its own.
		exits.clear();
	}

	private static void openFile(final File file) throws Exception {
		// The event carries only the file's path; its other methods return fixed values.
		application().handleOpenFile(new ApplicationEvent() {
			public String getFilename() {
				return file.getPath();
			}

			public boolean isHandled() {
				return true;
			}

			public void setHandled(boolean handled) {
			}

			public Object getSource() {
				return null;
			}
		});
		// Waits until the event-thread tasks queued so far have run, so the opened window or the
		// error pane is there when the caller looks.
		idle();
	}

	private static File saveNewSheet(File file) throws Exception {
		final SheetFrame frame = newQuickSheet();
		// Horizontal subtraction before vertical addition
		onEdt(new Runnable() {
			public void run() {
				MathSheet sheet = sheetOf(frame);
				// Subtraction is switched to horizontal only, to match the horizontal subtraction
				// problem set below.
				sheet.getSettings().getOperationSettings().get(SheetSettings.Operation.SUBTRACTION).setHorizontalProblems(true);
				sheet.getSettings().getOperationSettings().get(SheetSettings.Operation.SUBTRACTION).setVerticalProblems(false);
				sheet.setProblems(new MathProblem[][] { { new MathProblem(SheetSettings.Operation.SUBTRACTION, 9, 4, true),
						new MathProblem(SheetSettings.Operation.ADDITION, 3, 5) } });
				// The whole header is selected, as with a click into it and Select All
				JTextPane header = find(frame, JTextPane.class, null);
				// Focus and a full selection put the header where Format > Bold and Italic act as
				// for a user; the reopened copy is checked for both at offset 2.
				header.requestFocusInWindow();
				header.selectAll();
			}
		});
		choose(frame.getJMenuBar(), "Format", "Bold");
		choose(frame.getJMenuBar(), "Format", "Italic");
		// Inserting the summary marks the window as modified, which the windowModified client
		// property shows until Save clears it.
		choose(frame.getJMenuBar(), "Sheet", "Insert Problem Range Summary into Header");
		assertEquals(Boolean.TRUE, frame.getRootPane().getClientProperty("windowModified"));
		// With the file already set, Save writes there without asking, so choose can wait for it,
		// and the title becomes the file's name.
		frame.setDocumentFile(file);
		choose(frame.getJMenuBar(), "File", "Save");
		assertEquals(file.getName(), frame.getTitle());
		assertEquals(Boolean.FALSE, frame.getRootPane().getClientProperty("windowModified"));
		return file;
	}

	/**
	 * The sheet window showing this file, or null when none is open.
	 */
	private static SheetFrame frameFor(File file) {
		for (SheetFrame frame : WindowManager.getSheetFrameList()) {
			if (file.equals(frame.getDocumentFile())) {
				return frame;
			}
		}
		return null;
	}

	@Test
	public void savedSheetOpensWithItsProblemsSettingsFontAndHeader() throws Exception {
		File file = saveNewSheet(folder.newFile("quiz.mathsheet"));
		final SheetFrame saved = frameFor(file);
		MathSheet original = sheetOf(saved);
		String xml = new String(Files.readAllBytes(file.toPath()), StandardCharsets.UTF_8);
		// The saved file starts with an XML declaration.
		assertTrue(xml.startsWith("<?xml"));
		onEdt(new Runnable() {
			public void run() {
				// Closing the saved window makes the open below create a new window instead of
				// bringing this one forward.
				saved.dispose();
			}
		});

		openFile(file);
		SheetFrame opened = frameFor(file);
		assertNotSame(saved, opened);
		MathSheet sheet = sheetOf(opened);
		assertEquals("quiz.mathsheet", opened.getTitle());
		// deepEquals compares the two-dimensional problem arrays element by element.
		assertTrue(Arrays.deepEquals(original.getProblems(), sheet.getProblems()));
		// The operations come back as ADDITION, then SUBTRACTION.
		assertEquals(Arrays.asList(SheetSettings.Operation.ADDITION, SheetSettings.Operation.SUBTRACTION),
				sheet.getSettings().getOperations());
		assertEquals(original.getSettings().getOperationSettings().get(SheetSettings.Operation.ADDITION).getMaxAnswer(),
				sheet.getSettings().getOperationSettings().get(SheetSettings.Operation.ADDITION).getMaxAnswer());
		assertEquals(original.getProblemFont(), sheet.getProblemFont());
		StyledDocument header = sheet.getHeaderDocument();
		assertEquals(original.getHeaderDocument().getText(0, original.getHeaderDocument().getLength()),
				header.getText(0, header.getLength()));
		assertTrue(StyleConstants.isBold(header.getCharacterElement(2).getAttributes()));
		assertTrue(StyleConstants.isItalic(header.getCharacterElement(2).getAttributes()));

		// An open file is brought to the front, not opened twice
		openFile(file);
		assertEquals(1, WindowManager.getSheetFrameList().size());
	}

	@Test
	public void aSaveThatCannotBeWrittenIsReportedAndTheSheetStaysModified() throws Exception {
		SheetFrame frame = newQuickSheet();
		choose(frame.getJMenuBar(), "Sheet", "Insert Problem Range Summary into Header");
		// Every write to it fails, as on a full disk
		frame.setDocumentFile(new File("/dev/full"));
		// Queued, because a failed save opens a modal error pane that would block onEdt.
		chooseLater(frame.getJMenuBar(), "File", "Save");
		JOptionPane error = waitForOptionPane();
		assertEquals("Could not save the document because an error occurred", message(error));
		answer(error, JOptionPane.OK_OPTION);
		// The failed save leaves the window marked as modified.
		assertEquals(Boolean.TRUE, frame.getRootPane().getClientProperty("windowModified"));
	}

	@Test
	public void openSheetAndOpenRecentOpenTheChosenFile() throws Exception {
		final File file = saveNewSheet(folder.newFile("recent.mathsheet"));
		// With every window closed, the opens below must create a new sheet window.
		disposeAll();

		// A menu bar made by the application itself rather than by a sheet window; it holds Open
		// Sheet... and Open Recent.
		final JMenuBar bar = application().createMenuBar(null);
		chooseLater(bar, "File", "Open Sheet...");
		// The Open dialog is found by its title, and its file chooser is driven directly:
		// selecting the file and approving does what an Open click would.
		final JFileChooser chooser = find(waitForWindow(Window.class, "Open"), JFileChooser.class, null);
		onEdt(new Runnable() {
			public void run() {
				chooser.setSelectedFile(file);
				chooser.approveSelection();
			}
		});
		idle();
		assertNotNull(frameFor(file));
		disposeAll();

		final JMenu recent = (JMenu) menuItem(bar, "File", "Open Recent");
		onEdt(new Runnable() {
			public void run() {
				// The menu is selected, as opening it would do, so that its items are in place
				// before the saved file's entry is chosen by its name.
				recent.setSelected(true);
			}
		});
		choose(bar, "File", "recent.mathsheet");
		assertNotNull(frameFor(file));

		choose(bar, "File", "Clear Menu");
		onEdt(new Runnable() {
			public void run() {
				// Deselecting and selecting again refreshes the menu after Clear Menu; all that is
				// left is one disabled item.
				recent.setSelected(false);
				recent.setSelected(true);
			}
		});
		assertEquals(1, recent.getMenuComponentCount());
		assertFalse(recent.getMenuComponent(0).isEnabled());
	}

	@Test
	public void openingAFileThatIsNoSheetReportsIt() throws Exception {
		// Plain text, a class that no sheet names, and a method that no sheet calls on a model object
		for (String content : new String[] { "not a sheet",
				"<java class=\"java.beans.XMLDecoder\"><object class=\"com.ixmetia.mathemania.model.MathSheet\"/>"
						+ "<object class=\"java.lang.ProcessBuilder\"/></java>",
				"<java class=\"java.beans.XMLDecoder\"><object class=\"com.ixmetia.mathemania.model.MathSheet\">"
						+ "<void method=\"start\"/></object></java>" }) {
			final File file = folder.newFile();
			// Each content goes into a fresh file with a generated name.
			Files.write(file.toPath(), content.getBytes(StandardCharsets.UTF_8));
			openFile(file);
			JOptionPane error = waitForOptionPane();
			// All three contents are refused with the same message, and no sheet window is left
			// open.
			assertEquals("Could not load the math sheet because the file is not a math sheet file or is unreadable.", message(error));
			answer(error, JOptionPane.OK_OPTION);
			assertEquals(0, WindowManager.getSheetFrameList().size());
		}
	}

	@Test
	public void closingAModifiedSheetAsksAndTheStartPageReturns() throws Exception {
		SheetFrame frame = newQuickSheet();
		choose(frame.getJMenuBar(), "Sheet", "Insert Problem Range Summary into Header");
		waitForFocus(frame);

		// File > Close acts on the active window; a disabled item would do nothing
		chooseLater(frame.getJMenuBar(), "File", "Close");
		JOptionPane confirm = waitForOptionPane();
		assertTrue(message(confirm).contains("Do you want to save the changes you made"));
		// Option 1 cancels the close: the window stays showing.
		answer(confirm, confirm.getOptions()[1]);
		assertTrue(frame.isShowing());

		// A closed dialog can take the focus away, so it is awaited again before the second Close.
		waitForFocus(frame);
		chooseLater(frame.getJMenuBar(), "File", "Close");
		confirm = waitForOptionPane();
		answer(confirm, confirm.getOptions()[2]);
		// Option 2 closes without saving: the window is disposed, and with no sheet left the start
		// window titled Mathemania appears.
		assertFalse(frame.isDisplayable());
		assertNotNull(waitForWindow(AbstractFrame.class, "Mathemania"));
	}

	@Test
	public void quitAsksForEachModifiedSheetAndExitsWhenNoneIsLeft() throws Exception {
		SheetFrame modified = newQuickSheet();
		// Two sheets, of which only the first gets modified.
		SheetFrame untouched = newQuickSheet();
		choose(modified.getJMenuBar(), "Sheet", "Insert Problem Range Summary into Header");
		final Mathemania app = application();
		Runnable quit = new Runnable() {
			public void run() {
				app.handleQuit(null);
			}
		};

		// Queued, because handleQuit asks about the modified sheet in a modal pane.
		later(quit);
		JOptionPane confirm = waitForOptionPane();
		// Option 1 stops the quit: the untouched sheet has been closed without a question, the
		// modified one stays open, and nothing has exited.
		answer(confirm, confirm.getOptions()[1]);
		List<SheetFrame> left = WindowManager.getSheetFrameList();
		assertEquals(Arrays.asList(modified), left);
		assertFalse(untouched.isDisplayable());
		assertTrue(exits.isEmpty());

		later(quit);
		confirm = waitForOptionPane();
		// Option 2 closes the last sheet without saving; with no sheet left the quit ends in exit
		// status 0, which the security manager refuses and records.
		answer(confirm, confirm.getOptions()[2]);
		// One more idle, so that the event-thread work following the answer has run before the
		// exits are checked.
		idle();
		assertEquals("[0]", exits.toString());
	}
}
