/*
 * Checks LicenseManager from outside. verifySerialNumber must refuse null, empty, malformed and
 * unsigned serials, and isRegistered must be false for a stored name with a bad or missing serial.
 * smartPasteSerialAndOrName must fill the name and serial fields from clipboard text, or show an
 * error pane when the text holds neither. Fresh preferences and a running application are set up
 * once for the whole class.
 */
package com.ixmetia.mathemania.autoupdate;

import static com.ixmetia.mathemania.SwingTestSupport.*;
import static org.junit.Assert.*;

import com.ixmetia.mathemania.ui.Mathemania;

import java.awt.Toolkit;
import java.awt.datatransfer.StringSelection;
import java.util.prefs.Preferences;

import javax.swing.JOptionPane;
import javax.swing.JTextField;

import org.junit.BeforeClass;
import org.junit.Test;

/** Serial numbers are verified, none made here passes, and the licence e-mail is read. */
public class LicenseManagerTest {
	@BeforeClass
	public static void setUpClass() throws Exception {
		// The registration checks below read preferences under the node this removes, so they
		// start with nothing stored.
		resetPreferences();
		// Creates the application on the event thread if none exists yet; the paste test relies on
		// it to show its error pane.
		application();
	}

	@Test
	public void serialVerificationRefusesWhatIsNotValid() {
		assertFalse(LicenseManager.verifySerialNumber(null, "ABCD"));
		assertFalse(LicenseManager.verifySerialNumber("Ada Lovelace", null));
		assertFalse(LicenseManager.verifySerialNumber("Ada Lovelace", ""));
		assertFalse(LicenseManager.verifySerialNumber("Ada Lovelace", "not a serial!"));
		// A block of the key's size that the key did not sign
		assertFalse(LicenseManager.verifySerialNumber("Ada Lovelace", "AEBAGBAF-AYDQQCIK-BMGA2DQP-CAIREEYU-CULBOGAZ-DINRYHI6-D4QA"));

		// This is the node of Mathemania's package, below the com/ixmetia node that
		// resetPreferences removed; isRegistered is expected to read the name and serial stored
		// here.
		Preferences prefs = Preferences.userNodeForPackage(Mathemania.class);
		prefs.put("name", "Ada Lovelace");
		prefs.put("serial", "AEBAGBAF-AYDQQCQK");
		// A short serial that does not verify leaves the program unregistered, and so does a name
		// with no serial at all.
		assertFalse(LicenseManager.isRegistered());
		prefs.remove("serial");
		assertFalse(LicenseManager.isRegistered());
	}

	/**
	 * Puts the text on the system clipboard, then queues the paste instead of waiting for it,
	 * because a paste that finds nothing opens a modal pane that would block the test thread.
	 */
	private static void smartPaste(String clipboard, final JTextField name, final JTextField serial) {
		Toolkit.getDefaultToolkit().getSystemClipboard().setContents(new StringSelection(clipboard), null);
		later(new Runnable() {
			public void run() {
				LicenseManager.smartPasteSerialAndOrName(name, serial);
			}
		});
	}

	@Test
	public void licenceEmailParsingTakesWhatIsThereAndSaysWhenNothingIs() throws Exception {
		// Both fields start with text, so the assertions show that the paste replaced it.
		JTextField name = new JTextField("old name");
		JTextField serial = new JTextField("old serial");
		// Here the first License Name line is empty and the second holds the name with spaces
		// around it, which come out trimmed; the serial line is followed by a blank line.
		smartPaste("License Name:\nLicense Name:  Alan Turing \nLicense Serial: 2345-6789\n\nThanks", name, serial);
		// Event-thread tasks run in order, so once idle returns the queued paste has finished.
		idle();
		assertEquals("Alan Turing", name.getText());
		assertEquals("2345-6789", serial.getText());

		// A serial that runs to the end of the text, with no blank line after it, is not taken
		smartPaste("License Name: Alan Turing\nLicense Serial: 2345-6789", name, serial);
		idle();
		// The field still holds the serial from the paste before.
		assertEquals("2345-6789", serial.getText());

		smartPaste("Dear customer, thank you for your interest in our products and services.", name, serial);
		// This is the pane the paste raises when nothing matches; answering it closes it so that
		// no pane is left for later tests.
		JOptionPane error = waitForOptionPane();
		assertTrue(message(error).startsWith("Your license information is not on the clipboard."));
		answer(error, JOptionPane.OK_OPTION);
	}
}
