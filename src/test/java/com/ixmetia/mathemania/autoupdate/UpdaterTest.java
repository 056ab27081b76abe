/*
 * Runs an update server program as a separate process on a free local port, points the application
 * at it through a system property, and then drives Autoupdater against it. Each test sets a build
 * number before creating an Autoupdater: with 100 a free release is offered and installed, with
 * 150 a paid upgrade is offered, and with 999 the latest-version message appears. Installers that
 * get started and links that get opened are read back through waitForStubLog. The last test also
 * points UPDATE_URL at a dead port to get the unreachable-server message.
 */
package com.ixmetia.mathemania.autoupdate;

import static com.ixmetia.mathemania.SwingTestSupport.*;
import static org.junit.Assert.*;

import com.ixmetia.mathemania.SwingTestSupport;
import com.ixmetia.mathemania.ui.Mathemania;

import java.io.File;
import java.io.IOException;
import java.net.ServerSocket;
import java.net.Socket;
import java.nio.file.Files;
import java.nio.file.Paths;

import javax.swing.JFrame;
import javax.swing.JLabel;
import javax.swing.JOptionPane;
import javax.swing.JTextPane;

import org.fest.reflect.core.Reflection;
import org.junit.AfterClass;
import org.junit.BeforeClass;
import org.junit.Test;

/** The updater against the update server stand-in, run by the test. */
public class UpdaterTest extends SwingTestSupport {
	/**
	 * Kept so the process can be destroyed after the class.
	 */
	private static Process server;

	@BeforeClass
	public static void startServer() throws Exception {
		// Port 0 lets the system pick a free port; the socket is closed at once so the server
		// process can bind that port itself.
		ServerSocket socket = new ServerSocket(0);
		int port = socket.getLocalPort();
		socket.close();
		// Launches the server's single source file with the same Java installation that runs the
		// tests; inheritIO puts its output in the test output.
		server = new ProcessBuilder(System.getProperty("java.home") + "/bin/java", "stubs/update-server/UpdateServer.java",
				Integer.toString(port)).inheritIO().start();
		// Polls up to 200 times, 100 ms apart (about 20 seconds), until a connection is accepted;
		// if none ever is, the loop just ends.
		for (int i = 0; i < 200; i++) {
			try {
				new Socket("127.0.0.1", port).close();
				break;
			} catch (IOException notYet) {
				Thread.sleep(100);
			}
		}
		// Set before application() and before any Autoupdater is made, so whatever reads it from
		// then on gets this server's address.
		System.setProperty("mathemania.update.url", "http://127.0.0.1:" + port + "/update/mathemania/");
		application();
	}

	@AfterClass
	public static void tearDownClass() {
		server.destroy();
	}

	@Test
	public void newestFreeReleaseIsShownDownloadedAndStarted() throws Exception {
		Mathemania.setBuild("100");
		new Autoupdater(0, true, true);
		JFrame update = waitForWindow(JFrame.class, "Software Update");
		assertNotNull(find(update, JLabel.class, "A new version of Mathemania is available!"));
		assertTrue(find(update, JTextPane.class, null).getText().contains("faster problem generation"));
		assertFalse(find(update, JTextPane.class, null).getText().contains("A paid upgrade"));

		// Drops exits recorded earlier, so that only this install's exit is counted.
		exits.clear();
		click(update, "Install Update");
		// The installer's path follows "start " in the log line; comparing its bytes with the file
		// the server offers shows it was downloaded whole.
		String started = waitForStubLog("start ");
		File installer = new File(started.substring("start ".length()));
		assertArrayEquals(Files.readAllBytes(Paths.get("stubs/update-server/files/mathemania-1.1-setup.exe")),
				Files.readAllBytes(installer.toPath()));
		// The exit comes after the installer starts, so it is awaited for up to 100 times 50 ms;
		// the security manager refuses it and records status 0.
		for (int i = 0; i < 100 && exits.isEmpty(); i++) {
			Thread.sleep(50);
		}
		assertEquals("[0]", exits.toString());
	}

	@Test
	public void paidUpgradeOffersLearnMore() throws Exception {
		Mathemania.setBuild("150");
		new Autoupdater(0, true, true);
		JFrame update = waitForWindow(JFrame.class, "Software Update");
		assertTrue(find(update, JTextPane.class, null).getText().contains("A paid upgrade"));
		click(update, "Learn More...");
		// Clicking Learn More... shows up only as a log line with MATHEMANIA_MORE_INFO_URL, which
		// must appear within about 10 seconds.
		waitForStubLog(Autoupdater.MATHEMANIA_MORE_INFO_URL);
	}

	@Test
	public void latestVersionAndUnreachableServerAreReported() throws Exception {
		Mathemania.setBuild("999");
		new Autoupdater(0, true, true);
		JOptionPane latest = waitForOptionPane();
		assertEquals("You have the latest version of Mathemania.", message(latest));
		answer(latest, JOptionPane.OK_OPTION);

		// UPDATE_URL is swapped by reflection for port 1, where the test expects the connection to
		// fail; finally puts it back so later tests reach the server again.
		String url = Reflection.staticField("UPDATE_URL").ofType(String.class).in(Autoupdater.class).get();
		Reflection.staticField("UPDATE_URL").ofType(String.class).in(Autoupdater.class).set("http://127.0.0.1:1/update/mathemania/");
		try {
			new Autoupdater(0, true, true);
			JOptionPane failed = waitForOptionPane();
			assertEquals("Could not contact the update server to check for updates.", message(failed));
			answer(failed, JOptionPane.OK_OPTION);
		} finally {
			Reflection.staticField("UPDATE_URL").ofType(String.class).in(Autoupdater.class).set(url);
		}
	}
}
