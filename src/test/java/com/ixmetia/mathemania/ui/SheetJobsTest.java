/*
 * Drives a sheet window through its menus: the new sheet wizard with its back and cancel paths,
 * drawing of problems and the red answer key, randomizing and reshuffling, changing settings,
 * editing one problem, the range summary and header formatting. Each change that records an edit
 * is checked through the name of the undo action and by undoing or redoing it. The helpers run
 * Swing work on the event thread through onEdt and wait with idle, so the sheet is read only after
 * the queued events have run.
 */
package com.ixmetia.mathemania.ui;

import static com.ixmetia.mathemania.SwingTestSupport.*;
import static org.junit.Assert.*;

import com.ixmetia.mathemania.SwingTestSupport;
import com.ixmetia.mathemania.model.MathProblem;
import com.ixmetia.mathemania.model.MathSheet;
import com.ixmetia.mathemania.model.SheetSettings.Operation;
import com.ixmetia.mathemania.ui.frames.FontDialog;
import com.ixmetia.mathemania.ui.frames.ProblemEditor;
import com.ixmetia.mathemania.ui.frames.SheetFrame;
import com.ixmetia.mathemania.ui.frames.SheetSetupWizard;
import com.ixmetia.mathemania.ui.panels.MathSheetViewer;

import java.awt.Color;
import java.awt.image.BufferedImage;
import java.awt.print.PageFormat;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;
import java.util.concurrent.Callable;

import javax.swing.JCheckBox;
import javax.swing.JCheckBoxMenuItem;
import javax.swing.JComboBox;
import javax.swing.JLabel;
import javax.swing.JMenuBar;
import javax.swing.JTextField;
import javax.swing.JTextPane;
import javax.swing.text.BadLocationException;
import javax.swing.text.StyleConstants;
import javax.swing.text.StyledDocument;

import org.jdesktop.swingx.JXTable;
import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;

/** The jobs of a sheet window, from the new sheet wizard to undo and redo, each through the window's menus. */
public class SheetJobsTest extends SwingTestSupport {
	@Rule
	public TemporaryFolder folder = new TemporaryFolder();

	/**
	 * idle after setting the text lets the field's listeners, such as validation and enabling
	 * buttons, run before the caller asserts.
	 */
	private static void setText(final JTextField field, final String text) throws Exception {
		onEdt(new Runnable() {
			public void run() {
				field.setText(text);
			}
		});
		idle();
	}

	/**
	 * Walks the component tree on the event thread; the fields come back in tree order, which the
	 * tests index by position.
	 */
	private static List<JTextField> fields(final SheetSetupWizard wizard) throws Exception {
		return onEdt(new Callable<List<JTextField>>() {
			public List<JTextField> call() {
				return findAll(wizard, JTextField.class);
			}
		});
	}

	/**
	 * The wizard's page title is the first JLabel found in it, such as "Problem Types" or the name
	 * of an operation.
	 */
	private static String title(SheetSetupWizard wizard) {
		return find(wizard, JLabel.class, null).getText();
	}

	/**
	 * Flattens the grid row by row into one list, so a 5 by 6 sheet gives 30 problems.
	 */
	private static List<MathProblem> problems(MathSheet sheet) {
		List<MathProblem> problems = new ArrayList<MathProblem>();
		for (MathProblem[] row : sheet.getProblems()) {
			problems.addAll(Arrays.asList(row));
		}
		return problems;
	}

	/**
	 * The undo action's name follows the latest undoable edit, e.g. "Undo Edit Problem".
	 */
	private static String undoName(SheetFrame frame) {
		return frame.getActionForCommand("UndoCommand").getValue(javax.swing.Action.NAME).toString();
	}

	private static void act(final SheetFrame frame, final String command) throws Exception {
		onEdt(new Runnable() {
			public void run() {
				frame.getActionForCommand(command).actionPerformed(null);
			}
		});
		idle();
	}

	@Test
	public void newSheetWizardMakesTheChosenSheetAndGoBackKeepsEntries() throws Exception {
		choose(application().createMenuBar(null), "File", "New Sheet...");
		SheetSetupWizard wizard = waitForWindow(SheetSetupWizard.class, "Sheet Settings");
		List<JTextField> dimensions = fields(wizard);
		// The first field sets columns and the second rows: 4 and 3 give a sheet of 3 rows and 4
		// columns.
		setText(dimensions.get(0), "4");
		setText(dimensions.get(1), "3");
		click(wizard, "Portrait");
		click(wizard, "Continue");
		assertEquals("Problem Types", title(wizard));
		click(wizard, "Addition");
		click(wizard, "Subtraction");
		click(wizard, "Division");
		// Addition is clicked twice and so ends cleared, leaving Subtraction and Division, each of
		// which gets its own page after Problem Types.
		click(wizard, "Addition");
		click(wizard, "Continue");
		assertEquals("Subtraction", title(wizard));
		// Going back from the Subtraction page returns to Problem Types with the earlier choices
		// kept.
		click(wizard, "Go Back");
		assertTrue(find(wizard, JCheckBox.class, "Subtraction").isSelected());
		assertFalse(find(wizard, JCheckBox.class, "Addition").isSelected());
		click(wizard, "Continue");
		// Two Continues step through Subtraction's page to Division's, the last before Finish.
		click(wizard, "Continue");
		assertEquals("Division", title(wizard));
		click(wizard, "Finish");
		assertFalse(wizard.isShowing());

		MathSheet sheet = sheetOf(WindowManager.getSheetFrameList().get(0));
		assertEquals(3, sheet.getRows());
		assertEquals(4, sheet.getColumns());
		assertEquals(PageFormat.PORTRAIT, sheet.getSettings().getPageFormat().getOrientation());
		for (MathProblem problem : problems(sheet)) {
			assertNotEquals(Operation.ADDITION, problem.getOperation());
			// Multiplication was never chosen, and Addition was cleared again, so neither may
			// appear.
			assertNotEquals(Operation.MULTIPLICATION, problem.getOperation());
		}
	}

	@Test
	public void cancellingTheWizardClosesTheNewWindow() throws Exception {
		choose(application().createMenuBar(null), "File", "New Sheet...");
		// The new window already counts while the wizard is open, and Cancel removes it again.
		assertEquals(1, WindowManager.getSheetFrameList().size());
		click(waitForWindow(SheetSetupWizard.class, "Sheet Settings"), "Cancel");
		assertEquals(0, WindowManager.getSheetFrameList().size());
	}

	@Test
	public void sheetDrawsProblemsAndTheAnswerKeyInRed() throws Exception {
		SheetFrame frame = newQuickSheet();
		final MathSheetViewer viewer = find(frame, MathSheetViewer.class, null);
		assertTrue(find(viewer, JTextPane.class, null).isEditable());
		// The quick sheet has 30 problems, 6 columns by 5 rows as the settings wizard later shows.
		assertEquals(30, problems(sheetOf(frame)).size());
		Callable<int[]> ink = new Callable<int[]>() {
			public int[] call() {
				BufferedImage image = new BufferedImage(viewer.getWidth(), viewer.getHeight(), BufferedImage.TYPE_INT_RGB);
				viewer.paint(image.getGraphics());
				int[] counts = new int[2];
				for (int x = 0; x < image.getWidth(); x++) {
					for (int y = 0; y < image.getHeight(); y++) {
						Color color = new Color(image.getRGB(x, y));
						// Strong red (red over 200, green and blue under 60) counts toward the
						// answer key in counts[1]; near-black (all three under 60) counts toward
						// problem text in counts[0].
						if (color.getRed() > 200 && color.getGreen() < 60 && color.getBlue() < 60) {
							counts[1]++;
						} else if (color.getRed() < 60 && color.getGreen() < 60 && color.getBlue() < 60) {
							counts[0]++;
						}
					}
				}
				return counts;
			}
		};
		int[] before = onEdt(ink);
		assertTrue(before[0] > 1000);
		// Before the key is shown the viewer draws no red at all.
		assertEquals(0, before[1]);

		choose(frame.getJMenuBar(), "Sheet", "Show Answer Key");
		assertTrue(onEdt(ink)[1] > 200);
		choose(frame.getJMenuBar(), "Sheet", "Hide Answer Key");
		assertEquals(0, onEdt(ink)[1]);
		// The item's text is back to Show
		assertNotNull(menuItem(frame.getJMenuBar(), "Sheet", "Show Answer Key"));

		// Long division and horizontal problems are drawn too, and a lone problem gets a larger font
		final MathSheet sheet = sheetOf(frame);
		onEdt(new Runnable() {
			public void run() {
				sheet.getSettings().getOperations().add(Operation.DIVISION);
				sheet.getSettings().getOperationSettings().get(Operation.ADDITION).setHorizontalProblems(true);
				sheet.getSettings().getOperationSettings().get(Operation.ADDITION).setVerticalProblems(false);
				// Adds division and makes addition horizontal only, then regenerates so these
				// layouts are drawn too.
				sheet.regenerateProblems();
			}
		});
		assertTrue(onEdt(ink)[0] > 1000);
		onEdt(new Runnable() {
			public void run() {
				sheet.setProblems(new MathProblem[][] { { new MathProblem(Operation.DIVISION, 8, 2) } });
			}
		});
		// The lone problem must outdraw four problems' share of the first count: 6000 dark pixels
		// give 6000 / 30 * 4 = 800.
		assertTrue(onEdt(ink)[0] > before[0] / 30 * 4);
	}

	@Test
	public void randomizeAndReshuffleAreUndoable() throws Exception {
		SheetFrame frame = newQuickSheet();
		MathSheet sheet = sheetOf(frame);
		MathProblem[][] original = sheet.getProblems();

		choose(frame.getJMenuBar(), "Sheet", "Randomize New Problems");
		MathProblem[][] randomized = sheet.getProblems();
		assertNotSame(original, randomized);
		// Randomizing keeps the sheet's 5 rows.
		assertEquals(5, randomized.length);
		assertEquals("Undo Randomize Problems", undoName(frame));
		Thread.sleep(1500);

		choose(frame.getJMenuBar(), "Sheet", "Reshuffle Existing Problems");
		Thread.sleep(1500);
		idle();
		MathProblem[][] reshuffled = sheet.getProblems();
		assertNotSame(randomized, reshuffled);
		// The reshuffled problems are compared with the randomized ones as collections, by size
		// and containment both ways, before the reshuffled array is set back for the undo steps.
		List<MathProblem> same = problems(sheet);
		sheet.setProblems(randomized);
		List<MathProblem> before = problems(sheet);
		sheet.setProblems(reshuffled);
		assertEquals(before.size(), same.size());
		assertTrue(same.containsAll(before) && before.containsAll(same));

		choose(frame.getJMenuBar(), "Edit", "Undo Reshuffle Problems");
		// Undo and redo restore the very arrays, not copies.
		assertSame(randomized, sheet.getProblems());
		choose(frame.getJMenuBar(), "Edit", "Redo Reshuffle Problems");
		assertSame(reshuffled, sheet.getProblems());
		choose(frame.getJMenuBar(), "Edit", "Undo Reshuffle Problems");
		choose(frame.getJMenuBar(), "Edit", "Undo Randomize Problems");
		assertSame(original, sheet.getProblems());
		// Undoing back to the opened state clears the window's modified mark.
		assertEquals(Boolean.FALSE, frame.getRootPane().getClientProperty("windowModified"));
	}

	@Test
	public void changingProblemTypesOpensOnTheSheetsSettingsAndIsUndoable() throws Exception {
		SheetFrame frame = newQuickSheet();
		MathSheet sheet = sheetOf(frame);
		// A cancelled change leaves the page's orientation alone
		chooseLater(frame.getJMenuBar(), "Sheet", "Change Problem Types & Ranges...");
		SheetSetupWizard wizard = waitForWindow(SheetSetupWizard.class, "Sheet Settings");
		click(wizard, "Portrait");
		click(wizard, "Continue");
		click(wizard, "Go Back");
		click(wizard, "Cancel");
		// A cancelled wizard leaves the quick sheet's landscape page as it was.
		assertEquals(PageFormat.LANDSCAPE, sheet.getSettings().getPageFormat().getOrientation());

		chooseLater(frame.getJMenuBar(), "Sheet", "Change Problem Types & Ranges...");
		wizard = waitForWindow(SheetSetupWizard.class, "Sheet Settings");
		List<JTextField> dimensions = fields(wizard);
		// The wizard opens on this sheet's settings: 6 columns and 5 rows.
		assertEquals("6", dimensions.get(0).getText());
		assertEquals("5", dimensions.get(1).getText());
		setText(dimensions.get(0), "3");
		click(wizard, "Portrait");
		click(wizard, "Continue");
		// The quick sheet's problem types, Addition and Subtraction, come up selected.
		assertTrue(find(wizard, JCheckBox.class, "Addition").isSelected());
		assertTrue(find(wizard, JCheckBox.class, "Subtraction").isSelected());
		click(wizard, "Continue");
		assertEquals("9", fields(wizard).get(1).getText());
		click(wizard, "Continue");
		click(wizard, "Finish");
		assertEquals(3, sheet.getColumns());
		assertEquals(PageFormat.PORTRAIT, sheet.getSettings().getPageFormat().getOrientation());
		assertEquals("Undo Change Sheet Settings", undoName(frame));
		choose(frame.getJMenuBar(), "Edit", "Undo Change Sheet Settings");
		// One undo brings back both the 6 columns and the landscape page.
		assertEquals(6, sheet.getColumns());
		assertEquals(PageFormat.LANDSCAPE, sheet.getSettings().getPageFormat().getOrientation());
	}

	@Test
	public void editingAProblemRefusesInvalidOnesAndIsUndoable() throws Exception {
		SheetFrame frame = newQuickSheet();
		final MathSheet sheet = sheetOf(frame);
		final JXTable table = find(frame, JXTable.class, null);
		onEdt(new Runnable() {
			public void run() {
				// Selecting row 1, column 2 makes Edit Problem act on the problem at that cell.
				table.changeSelection(1, 2, false, false);
			}
		});
		MathProblem original = sheet.getProblemAt(1, 2);
		choose(frame.getJMenuBar(), "Edit", "Edit Problem...");
		final ProblemEditor editor = waitForWindow(ProblemEditor.class, "Edit Problem");
		List<JTextField> fields = onEdt(new Callable<List<JTextField>>() {
			public List<JTextField> call() {
				return findAll(editor, JTextField.class);
			}
		});
		assertEquals(Integer.toString(original.getTop()), fields.get(0).getText());
		onEdt(new Runnable() {
			public void run() {
				JComboBox combo = find(editor, JComboBox.class, null);
				// The combo box is indexed by the Operation ordinal, so its item order must match
				// the enum's.
				combo.setSelectedIndex(Operation.DIVISION.ordinal());
			}
		});
		setText(fields.get(0), "7");
		// 7 and 2 make a division the editor rejects: the warning shows and Done is disabled.
		setText(fields.get(1), "2");
		assertTrue(find(editor, JLabel.class, "Not a valid problem").isVisible());
		assertFalse(find(editor, javax.swing.JButton.class, "Done").isEnabled());
		// A non-number also keeps Done disabled; 7 and 7 is accepted and hides the warning.
		setText(fields.get(1), "x");
		assertFalse(find(editor, javax.swing.JButton.class, "Done").isEnabled());
		setText(fields.get(1), "7");
		assertFalse(find(editor, JLabel.class, "Not a valid problem").isVisible());
		click(editor, "Done");
		// MathProblem compares by value here, while the undo below is checked by identity.
		assertEquals(new MathProblem(Operation.DIVISION, 7, 7), sheet.getProblemAt(1, 2));
		choose(frame.getJMenuBar(), "Edit", "Undo Edit Problem");
		assertSame(original, sheet.getProblemAt(1, 2));
	}

	@Test
	public void rangeSummaryGoesIntoTheHeader() throws Exception {
		SheetFrame frame = newQuickSheet();
		choose(frame.getJMenuBar(), "Sheet", "Insert Problem Range Summary into Header");
		StyledDocument header = sheetOf(frame).getHeaderDocument();
		// The summary is appended after two line breaks, listing each operation's range.
		assertTrue(header.getText(0, header.getLength()).endsWith("\n\nAddition: 2 to 18, Subtraction: 0 to 10"));
	}

	@Test
	public void headerFormattingFollowsTheMenusAndDefaultsRestoreIt() throws Exception {
		SheetFrame frame = newQuickSheet();
		MathSheet sheet = sheetOf(frame);
		JMenuBar bar = frame.getJMenuBar();
		choose(bar, "Format", "Bold");
		StyledDocument header = sheet.getHeaderDocument();
		// The character at offset 3 stands for the header text the formatting acts on.
		assertTrue(StyleConstants.isBold(header.getCharacterElement(3).getAttributes()));
		// The Format menu's check items follow the attributes of the header text.
		assertTrue(((JCheckBoxMenuItem) menuItem(bar, "Format", "Bold")).isSelected());
		assertFalse(((JCheckBoxMenuItem) menuItem(bar, "Format", "Italic")).isSelected());
		// The alignments act on the header once it has the focus that Bold asked for
		JTextPane headerPane = find(frame, JTextPane.class, null);
		// Polls for focus for at most 100 times 50 ms, 5 seconds in all.
		for (int i = 0; i < 100 && !headerPane.hasFocus(); i++) {
			Thread.sleep(50);
		}
		choose(bar, "Format", "Center");
		assertEquals(StyleConstants.ALIGN_CENTER, StyleConstants.getAlignment(header.getParagraphElement(0).getAttributes()));
		chooseLater(bar, "Format", "Change Font & Size...");
		FontDialog headerFont = waitForWindow(FontDialog.class, "Fonts");
		setText(find(headerFont, JTextField.class, null), "30");
		click(headerFont, "Choose");
		assertEquals(30, StyleConstants.getFontSize(header.getCharacterElement(3).getAttributes()));

		chooseLater(bar, "Format", "Change Sheet Font & Size...");
		FontDialog fonts = waitForWindow(FontDialog.class, "Fonts");
		// The sheet font dialog opens with automatic size selected; it must be cleared for the
		// typed 20 to be used.
		assertTrue(find(fonts, JCheckBox.class, "Automatically choose size").isSelected());
		click(fonts, "Automatically choose size");
		setText(find(fonts, JTextField.class, null), "20");
		click(fonts, "Choose");
		assertEquals(20, sheet.getProblemFont().getSize());
		assertEquals("Undo Set Sheet Font", undoName(frame));

		choose(bar, "Format", "Restore Default Formatting");
		// Restoring the defaults sets the problem font size to 0 and drops the bold.
		assertEquals(0, sheet.getProblemFont().getSize());
		// The header document is fetched again after the restore instead of reusing the earlier
		// reference.
		header = sheet.getHeaderDocument();
		assertFalse(StyleConstants.isBold(header.getCharacterElement(3).getAttributes()));
		// An edit made after it is undone on its own
		choose(bar, "Sheet", "Insert Problem Range Summary into Header");
		// Undoes the range summary, whatever the undo action is named, leaving the restore in
		// place.
		choose(bar, "Edit", undoName(frame));
		assertEquals(0, sheet.getProblemFont().getSize());
		assertEquals("Undo Default Header Formatting", undoName(frame));
		choose(bar, "Edit", "Undo Default Header Formatting");
		assertEquals(20, sheet.getProblemFont().getSize());
		assertTrue(StyleConstants.isBold(sheet.getHeaderDocument().getCharacterElement(3).getAttributes()));
		// After undoing the restore the sheet counts as modified.
		assertEquals(Boolean.TRUE, frame.getRootPane().getClientProperty("windowModified"));

		// Typing in the restored header after a save is undoable and marks the sheet modified
		choose(bar, "Edit", "Redo Default Header Formatting");
		// Giving the window a file lets Save write into the temporary folder.
		frame.setDocumentFile(folder.newFile("header.mathsheet"));
		choose(bar, "File", "Save");
		assertEquals(Boolean.FALSE, frame.getRootPane().getClientProperty("windowModified"));
		final StyledDocument restored = sheet.getHeaderDocument();
		onEdt(new Runnable() {
			public void run() {
				try {
					// Inserted on the event thread into the header document the restore put in
					// place.
					restored.insertString(restored.getLength(), " hello", null);
				} catch (BadLocationException e) {
					throw new RuntimeException(e);
				}
			}
		});
		// "Undo addition" comes from the presentation name that Swing's text document gives an
		// insert edit.
		assertEquals("Undo addition", undoName(frame));
		assertEquals(Boolean.TRUE, frame.getRootPane().getClientProperty("windowModified"));
	}
}
