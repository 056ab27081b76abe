/*
 * Tests that Print and Print Batch open the purchase window, that the printed page carries a
 * tagline strip which a preference removes, that page setup with no printer still records an undo
 * step, that the serial dialog reads a licence e-mail from the clipboard, and that the default
 * font preference reaches new sheets. taglineInk renders the viewer's page into an image on the
 * event thread and counts non-white pixels in the tagline strip.
 */
package com.ixmetia.mathemania.ui;

import static com.ixmetia.mathemania.SwingTestSupport.*;
import static org.junit.Assert.*;

import com.ixmetia.mathemania.SwingTestSupport;
import com.ixmetia.mathemania.autoupdate.LicenseManager;
import com.ixmetia.mathemania.model.MathSheet;
import com.ixmetia.mathemania.ui.frames.FontDialog;
import com.ixmetia.mathemania.ui.frames.SheetFrame;
import com.ixmetia.mathemania.ui.panels.MathSheetViewer;

import java.awt.Color;
import java.awt.Graphics2D;
import java.awt.Toolkit;
import java.awt.datatransfer.StringSelection;
import java.awt.image.BufferedImage;
import java.awt.print.PageFormat;
import java.awt.print.Printable;
import java.util.concurrent.Callable;
import java.util.prefs.Preferences;

import javax.swing.JCheckBox;
import javax.swing.JFrame;
import javax.swing.JOptionPane;
import javax.swing.JTextArea;
import javax.swing.JTextField;

import org.junit.Test;

/** Page setup, printing behind the licence check, purchase, preferences. */
public class PrintPurchaseTest extends SwingTestSupport {
	/** Ink in the strip where the tagline goes, when the viewer prints its page into an image. */
	private static int taglineInk(SheetFrame frame) throws Exception {
		final MathSheetViewer viewer = find(frame, MathSheetViewer.class, null);
		final PageFormat format = sheetOf(frame).getSettings().getPageFormat();
		return onEdt(new Callable<Integer>() {
			public Integer call() throws Exception {
				// The image is the page's size in points, truncated to whole pixels, and is filled
				// white so any printed pixel stands out.
				BufferedImage page = new BufferedImage((int) format.getWidth(), (int) format.getHeight(), BufferedImage.TYPE_INT_RGB);
				Graphics2D g = page.createGraphics();
				g.setColor(Color.WHITE);
				g.fillRect(0, 0, page.getWidth(), page.getHeight());
				// The viewer prints a single page: index 0 exists and index 1 does not.
				assertEquals(Printable.PAGE_EXISTS, viewer.print(g, format, 0));
				assertEquals(Printable.NO_SUCH_PAGE, viewer.print(g, format, 1));
				g.dispose();
				int ink = 0;
				// For example, imageable Y 36 and height 720 give a bottom of 756, so rows 742 to
				// 755 are scanned, 200 points wide from the imageable left edge.
				int bottom = (int) (format.getImageableY() + format.getImageableHeight());
				for (int y = bottom - 14; y < bottom; y++) {
					for (int x = (int) format.getImageableX(); x < format.getImageableX() + 200; x++) {
						// Any pixel not pure white counts, so antialiased grey edges add to the
						// ink too.
						if (page.getRGB(x, y) != Color.WHITE.getRGB()) {
							ink++;
						}
					}
				}
				return ink;
			}
		});
	}

	@Test
	public void printingIsGatedAndThePrintedPageCarriesTheTaglineUnlessTurnedOff() throws Exception {
		SheetFrame frame = newQuickSheet();
		// Without a licence Print opens the purchase window; hiding it means the next
		// waitForWindow must find it brought back by Print Batch.
		choose(frame.getJMenuBar(), "File", "Print...");
		final JFrame purchase = waitForWindow(JFrame.class, "Purchase Mathemania");
		onEdt(new Runnable() {
			public void run() {
				purchase.setVisible(false);
			}
		});
		choose(frame.getJMenuBar(), "File", "Print Batch...");
		assertTrue(waitForWindow(JFrame.class, "Purchase Mathemania").isShowing());

		// More than 20 inked pixels shows the tagline was drawn, with room for font differences.
		assertTrue(taglineInk(frame) > 20);

		choose(frame.getJMenuBar(), "Help", "Preferences...");
		JFrame preferences = waitForWindow(JFrame.class, "Preferences");
		// The preference is read with a default of true, so this click must store false, and the
		// next print leaves the strip blank.
		click(preferences, "Print Mathemania version at bottom of sheet");
		assertFalse(Preferences.userNodeForPackage(Mathemania.class).getBoolean("print_tagline", true));
		assertEquals(0, taglineInk(frame));
	}

	@Test
	public void pageSetupIsUndoable() throws Exception {
		SheetFrame frame = newQuickSheet();
		MathSheet sheet = sheetOf(frame);
		PageFormat before = sheet.getSettings().getPageFormat();
		chooseLater(frame.getJMenuBar(), "File", "Page Setup...");
		// There is no printer here: the system's page dialog says so and keeps the page
		JOptionPane noPrinter = waitForOptionPane();
		// Acknowledging the message keeps the page, yet an undo step named Undo Page Setup is
		// still recorded.
		answer(noPrinter, JOptionPane.OK_OPTION);
		idle();
		assertEquals("Undo Page Setup", frame.getActionForCommand("UndoCommand").getValue(javax.swing.Action.NAME));
		choose(frame.getJMenuBar(), "Edit", "Undo Page Setup");
		// Undo puts back the very PageFormat object held before.
		assertSame(before, sheet.getSettings().getPageFormat());
	}

	@Test
	public void serialDialogRefusesAnInvalidSerialAndReadsTheLicenceEmail() throws Exception {
		// A menu bar built with no sheet window still offers the Purchase menu.
		choose(application().createMenuBar(null), "Purchase", "Enter Serial Number...");
		final JFrame purchase = waitForWindow(JFrame.class, "Purchase Mathemania");
		final JTextField name = find(purchase, JTextField.class, null);
		final JTextArea serial = find(purchase, JTextArea.class, null);
		onEdt(new Runnable() {
			public void run() {
				name.setText("Ada Lovelace");
				// This serial is expected to be refused, so OK stays disabled.
				serial.setText("MFRGGZDFMZTWQ2LKNNWG23TPOBYXE43UOV3HO6DZPI");
			}
		});
		assertFalse(find(purchase, javax.swing.JButton.class, "OK").isEnabled());

		// The e-mail uses CRLF line ends and splits the serial over two lines; the dialog takes
		// the name after "License Name: " and joins the serial lines up to the blank line, giving
		// "ABCD-EFGHIJKL".
		Toolkit.getDefaultToolkit().getSystemClipboard().setContents(new StringSelection(
				"Thank you for purchasing Mathemania!\r\n\r\nLicense Name: Grace Hopper\r\nLicense Serial: ABCD-EFGH\r\nIJKL\r\n\r\nKeep this e-mail."), null);
		click(purchase, "Paste from Clipboard");
		assertEquals("Grace Hopper", name.getText());
		assertEquals("ABCD-EFGHIJKL", serial.getText());
		// The pasted serial is refused as well, so OK is still disabled.
		assertFalse(find(purchase, javax.swing.JButton.class, "OK").isEnabled());

		click(purchase, "Go to Web Store");
		// Passes only once the web store address shows up in the log that waitForStubLog reads.
		waitForStubLog(LicenseManager.WEB_STORE_URL);
	}

	@Test
	public void defaultFontPreferenceIsUsedByNewSheets() throws Exception {
		choose(application().createMenuBar(null), "Help", "Preferences...");
		JFrame preferences = waitForWindow(JFrame.class, "Preferences");
		click(preferences, "Automatically check for updates");
		// The update setting lives in the autoupdate package's node and is read with a default of
		// false, so the click stored true.
		assertTrue(Preferences.userRoot().node("com/ixmetia/mathemania/autoupdate").getBoolean("autoupdate", false));

		click(preferences, "Change...");
		FontDialog fonts = waitForWindow(FontDialog.class, "Fonts");
		click(fonts, "Automatically choose size");
		final JTextField size = find(fonts, JTextField.class, null);
		onEdt(new Runnable() {
			public void run() {
				size.setText("14");
			}
		});
		// The size check box must be clear after the click and the typed size, so the typed 14 is
		// the one used.
		assertFalse(find(fonts, JCheckBox.class, "Automatically choose size").isSelected());
		click(fonts, "Choose");
		// Choose stores 14 under "font_size", and a quick sheet made afterwards takes its problem
		// font size from it.
		assertEquals(14, Preferences.userNodeForPackage(Mathemania.class).getInt("font_size", 0));
		assertEquals(14, sheetOf(newQuickSheet()).getProblemFont().getSize());
	}
}
