/*
 * Tests the About window, the help page handed to the browser, the Window menu's list of windows
 * with the active one checked, the Edit menu's Select All, Copy, Cut and Paste on the sheet
 * header, and the layout assistant panel that Ignore hides. findMenu looks up a menu in a menu bar
 * by its text.
 */
package com.ixmetia.mathemania.ui;

import static com.ixmetia.mathemania.SwingTestSupport.*;
import static org.junit.Assert.*;

import com.ixmetia.mathemania.SwingTestSupport;
import com.ixmetia.mathemania.ui.actions.ActionDelegate;
import com.ixmetia.mathemania.ui.frames.AboutFrame;
import com.ixmetia.mathemania.ui.frames.SheetFrame;
import com.ixmetia.mathemania.ui.panels.MathSheetViewer;
import com.ixmetia.mathemania.ui.panels.UglinessAssistantPanel;

import java.awt.Component;
import java.awt.Toolkit;
import java.awt.datatransfer.DataFlavor;
import java.io.File;
import java.net.URI;

import javax.swing.JCheckBoxMenuItem;
import javax.swing.JLabel;
import javax.swing.JMenu;
import javax.swing.JMenuBar;
import javax.swing.JMenuItem;
import javax.swing.JTextPane;

import org.jdesktop.swingx.JXLabel;
import org.junit.Test;

/** About, Help, Window menu, Edit menu text actions, sheet-layout assistant. */
public class WindowsTest extends SwingTestSupport {
	@Test
	public void aboutShowsNameVersionAndText() throws Exception {
		choose(application().createMenuBar(null), "Help", "About Mathemania...");
		AboutFrame about = waitForWindow(AboutFrame.class, "About Mathemania");
		assertNotNull(find(about, JLabel.class, "Mathemania"));
		// The About label reads "Version X (build)", without the colon the start page uses.
		assertNotNull(find(about, JLabel.class, "Version " + Mathemania.getVersion() + " (" + Mathemania.getBuild() + ")"));
		assertTrue(find(about, JTextPane.class, null).getText().contains("arithmetic worksheets"));
	}

	@Test
	public void helpPageGoesToTheBrowser() throws Exception {
		choose(application().createMenuBar(null), "Help", "Mathemania Help");
		String url = waitForStubLog("MathemaniaHelp/MathemaniaHelp.html");
		// The help address must be a file URI pointing at an existing file.
		assertTrue(new File(new URI(url)).isFile());
	}

	@Test
	public void windowMenuListsTheWindowsAndChecksTheActiveOne() throws Exception {
		SheetFrame first = newQuickSheet();
		SheetFrame second = newQuickSheet();
		// Waiting for the second window's focus makes it the active one the menu should check.
		waitForFocus(second);
		final JMenu windowMenu = findMenu(second.getJMenuBar(), "Window");
		onEdt(new Runnable() {
			public void run() {
				// The menu's items are read only after it has been selected.
				windowMenu.setSelected(true);
			}
		});
		StringBuilder items = new StringBuilder();
		for (Component item : windowMenu.getMenuComponents()) {
			items.append(item instanceof JMenuItem ? ((JMenuItem) item).getText() : "-").append('|');
		}
		// Separators are written as "-", which puts the two sheets at indexes 6 and 7.
		assertEquals("Minimize|Zoom|Cycle Through Windows|-|Bring All to Front|-|Untitled Sheet 1|Untitled Sheet 2|", items.toString());
		assertTrue(((JCheckBoxMenuItem) windowMenu.getMenuComponent(7)).isSelected());
		assertFalse(((JCheckBoxMenuItem) windowMenu.getMenuComponent(6)).isSelected());
		assertEquals(first.getTitle(), ((JMenuItem) windowMenu.getMenuComponent(6)).getText());
	}

	/**
	 * Returns the first menu whose text matches exactly, or null if none does.
	 */
	private static JMenu findMenu(JMenuBar bar, String name) {
		for (int i = 0; i < bar.getMenuCount(); i++) {
			if (bar.getMenu(i).getText().equals(name)) {
				return bar.getMenu(i);
			}
		}
		return null;
	}

	@Test
	public void editMenuActsOnTheHeaderText() throws Exception {
		SheetFrame frame = newQuickSheet();
		waitForFocus(frame);
		final JTextPane header = find(find(frame, MathSheetViewer.class, null), JTextPane.class, null);
		onEdt(new Runnable() {
			public void run() {
				header.requestFocusInWindow();
			}
		});
		// Polls for focus for at most 5 seconds, since the Edit items act on the focused text.
		for (int i = 0; i < 100 && !header.hasFocus(); i++) {
			Thread.sleep(50);
		}
		String text = header.getText();
		JMenuBar bar = frame.getJMenuBar();
		choose(bar, "Edit", "Select All");
		assertEquals(text, header.getSelectedText());
		choose(bar, "Edit", "Copy");
		// Copy puts the header's whole text on the system clipboard as a plain string.
		assertEquals(text, Toolkit.getDefaultToolkit().getSystemClipboard().getData(DataFlavor.stringFlavor));
		choose(bar, "Edit", "Cut");
		// Cut empties the header and Paste puts the same text back.
		assertEquals("", header.getText());
		choose(bar, "Edit", "Paste");
		assertEquals(text, header.getText());
	}

	@Test
	public void layoutAssistantShowsItsAdviceUntilIgnored() throws Exception {
		final SheetFrame frame = newQuickSheet();
		Runnable assist = new Runnable() {
			public void run() {
				// Runs the assistant's command directly, with a null event, on the event thread.
				frame.getActionForCommand(ActionDelegate.UGLY_COMMAND).actionPerformed(null);
			}
		};
		onEdt(assist);
		// The assistant panel sits in the frame's layered pane, not in its content.
		UglinessAssistantPanel panel = find(frame.getLayeredPane(), UglinessAssistantPanel.class, null);
		assertTrue(panel.isShowing());
		assertTrue(find(panel, JXLabel.class, null).getText().startsWith("This sheet doesn't seem to have any automatically fixable"));
		click(panel, "Ignore");
		assertFalse(panel.isShowing());
		onEdt(assist);
		// Ignore only hides the panel; running the command again shows it once more.
		assertTrue(panel.isShowing());
	}
}
