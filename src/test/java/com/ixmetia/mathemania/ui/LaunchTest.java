/*
 * Runs the program's main on a side thread with a debug log path, answers the licence agreement
 * and checks what follows: the stored "eula" preference, the start page's buttons, version label
 * and menu bar, and text in the log. It also checks that showEULA returns without waiting once
 * agreed, and that Disagree records exit status 0 and stores nothing. setUp resets preferences and
 * clears the exit record, so each test begins with no agreement on record.
 */
package com.ixmetia.mathemania.ui;

import static com.ixmetia.mathemania.SwingTestSupport.*;
import static org.junit.Assert.*;

import com.ixmetia.mathemania.SwingTestSupport;
import com.ixmetia.mathemania.ui.frames.AbstractFrame;
import com.ixmetia.mathemania.ui.frames.EULAFrame;

import java.awt.Toolkit;
import java.awt.Window;
import java.awt.event.KeyEvent;
import java.io.File;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.util.ArrayList;
import java.util.List;
import java.util.prefs.Preferences;

import javax.swing.JLabel;
import javax.swing.JMenuBar;
import javax.swing.JOptionPane;
import javax.swing.JTextPane;
import javax.swing.KeyStroke;

import org.junit.Before;
import org.junit.Test;

/** Licence agreement, start page, debug log: the program started through main. */
public class LaunchTest extends SwingTestSupport {
	@Before
	public void setUp() throws Exception {
		// With no stored "eula" value the agreement window appears; once agreed, showEULA returns
		// at once, as the end of the first test shows.
		resetPreferences();
		exits.clear();
	}

	@Test
	public void agreeingOpensTheStartPageAndTheDebugLogFills() throws Exception {
		// The path is glued straight onto "-debug" in one argument, with no space, so the debug
		// log goes to this temp file.
		final File log = File.createTempFile("mathemania-debug", ".txt");
		// main waits on the agreement, so it runs on its own thread, leaving the test thread free
		// to find the window and click Agree.
		Thread start = new Thread(new Runnable() {
			public void run() {
				Mathemania.main(new String[] { "-debug" + log.getPath() });
			}
		});
		start.start();

		EULAFrame eula = waitForWindow(EULAFrame.class, "License Agreement");
		String terms = find(eula, JTextPane.class, null).getText();
		assertTrue(terms, terms.contains("shareware"));
		assertTrue(terms, terms.contains("print"));
		click(eula, "Agree");
		// Waits up to 10 seconds for main to return; whether it finished is not asserted.
		start.join(10000);
		// Agreeing stores "yes" under "eula" in the preferences node of EULAFrame's package.
		assertEquals("yes", Preferences.userNodeForPackage(EULAFrame.class).get("eula", null));

		AbstractFrame startPage = waitForWindow(AbstractFrame.class, "Mathemania");
		// "-debug..." given first is not taken for a sheet to open, so no error is shown once the
		// start-up work on the event thread is through
		idle();
		for (Window window : Window.getWindows()) {
			assertFalse(window.isShowing() && find(window, JOptionPane.class, null) != null);
		}
		for (String button : new String[] { "New Sheet...", "Open Sheet...", "Purchase Mathemania...", "Quit" }) {
			assertNotNull(button, find(startPage, javax.swing.JButton.class, button));
		}
		assertNotNull(find(startPage, JLabel.class, "Version: " + Mathemania.getVersion() + " (" + Mathemania.getBuild() + ")"));
		JMenuBar menuBar = startPage.getJMenuBar();
		List<String> menus = new ArrayList<String>();
		for (int i = 0; i < menuBar.getMenuCount(); i++) {
			menus.add(menuBar.getMenu(i).getText());
		}
		assertEquals("[File, Edit, Sheet, Format, Window, Purchase, Help]", menus.toString());
		// The window shortcuts carry the menu modifier although the agreement came first
		assertEquals(KeyStroke.getKeyStroke(KeyEvent.VK_W, Toolkit.getDefaultToolkit().getMenuShortcutKeyMask()),
				menuItem(menuBar, "File", "Close").getAccelerator());

		String logText = new String(Files.readAllBytes(log.toPath()), StandardCharsets.UTF_8);
		assertTrue(logText, logText.contains("DEBUG"));

		// Once agreed, the agreement is not shown again
		Thread again = new Thread(new Runnable() {
			public void run() {
				// If the agreement were shown again, this thread would still be blocked after the
				// 5-second join and the isAlive check would fail.
				EULAFrame.showEULA();
			}
		});
		again.start();
		again.join(5000);
		assertFalse(again.isAlive());
	}

	@Test
	public void disagreeingExits() throws Exception {
		new Thread(new Runnable() {
			public void run() {
				EULAFrame.showEULA();
			}
		}).start();
		clickLater(waitForWindow(EULAFrame.class, "License Agreement"), "Disagree");
		// idle lets the queued Disagree click run before the exit record is read.
		idle();
		// Exactly one exit is recorded, with status 0.
		assertEquals("[0]", exits.toString());
		assertNull(Preferences.userNodeForPackage(EULAFrame.class).get("eula", null));
	}
}
