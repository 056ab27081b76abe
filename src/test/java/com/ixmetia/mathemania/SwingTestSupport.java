package com.ixmetia.mathemania;

import com.ixmetia.mathemania.model.MathSheet;
import com.ixmetia.mathemania.ui.Mathemania;
import com.ixmetia.mathemania.ui.WindowManager;
import com.ixmetia.mathemania.ui.frames.SheetFrame;

import java.awt.Component;
import java.awt.Container;
import java.awt.Window;
import java.awt.event.ActionEvent;
import java.awt.event.InputEvent;
import java.io.File;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.security.Permission;
import java.util.ArrayList;
import java.util.List;
import java.util.concurrent.Callable;
import java.util.concurrent.atomic.AtomicReference;
import java.util.prefs.Preferences;

import javax.swing.AbstractButton;
import javax.swing.JLabel;
import javax.swing.JMenu;
import javax.swing.JMenuBar;
import javax.swing.JMenuItem;
import javax.swing.JOptionPane;
import javax.swing.SwingUtilities;

import org.fest.reflect.core.Reflection;
import org.junit.After;
import org.junit.BeforeClass;

import static org.junit.Assert.assertTrue;

/**
 * Base of the tests that open the program's windows: each test class starts from fresh preferences,
 * and each test's windows are disposed after it. It drives the windows from the test thread: everything that touches Swing runs on the event
 * thread, and actions that open a modal dialog are queued so the test can answer the dialog.
 * The program's System.exit is refused and recorded, so its exits can be checked.
 */
public class SwingTestSupport {
	public static final List<Integer> exits = new ArrayList<Integer>();

	static {
		System.setSecurityManager(new SecurityManager() {
			@Override
			public void checkPermission(Permission perm) {
			}

			@Override
			public void checkExit(int status) {
				// The test runner's own exit goes through
				for (StackTraceElement element : new Throwable().getStackTrace()) {
					if (element.getClassName().startsWith("com.ixmetia.mathemania.")
							&& !element.getClassName().startsWith(SwingTestSupport.class.getName())) {
						exits.add(status);
						throw new SecurityException("exit " + status);
					}
				}
			}
		});
	}

	@BeforeClass
	public static void resetBeforeTheTests() throws Exception {
		resetPreferences();
	}

	@After
	public void disposeWindows() throws Exception {
		disposeAll();
	}

	/** Where the stand-ins of stubs/bin log what they were asked. */
	public static final File STUB_LOG = new File(System.getenv().getOrDefault("TMPDIR", "/tmp"), "mathemania-stubs.log");

	/** Waits for a line of the stand-ins' log that contains the text, and returns it. */
	public static String waitForStubLog(String text) throws Exception {
		for (int i = 0; i < 200; i++) {
			if (STUB_LOG.exists()) {
				for (String line : Files.readAllLines(STUB_LOG.toPath(), StandardCharsets.UTF_8)) {
					if (line.contains(text)) {
						return line;
					}
				}
			}
			Thread.sleep(50);
		}
		throw new AssertionError("Nothing logged with " + text);
	}

	/** Removes the program's preferences and the stand-ins' log, and turns off the update check at start. */
	public static void resetPreferences() throws Exception {
		STUB_LOG.delete();
		Preferences.userRoot().node("com/ixmetia").removeNode();
		Preferences.userRoot().node("com/ixmetia/mathemania/autoupdate").putBoolean("autoupdate", false);
	}

	public static Mathemania application() throws Exception {
		if (Mathemania.getInstance() == null) {
			onEdt(new Runnable() {
				public void run() {
					new Mathemania();
				}
			});
		}
		return Mathemania.getInstance();
	}

	public static void onEdt(Runnable runnable) throws Exception {
		SwingUtilities.invokeAndWait(runnable);
	}

	public static <T> T onEdt(final Callable<T> callable) throws Exception {
		final AtomicReference<T> result = new AtomicReference<T>();
		onEdt(new Runnable() {
			public void run() {
				try {
					result.set(callable.call());
				} catch (Exception e) {
					throw new RuntimeException(e);
				}
			}
		});
		return result.get();
	}

	/** Queues the runnable, for actions that open a modal dialog. */
	public static void later(Runnable runnable) {
		SwingUtilities.invokeLater(runnable);
	}

	public static void idle() throws Exception {
		onEdt(new Runnable() {
			public void run() {
			}
		});
	}

	public static <T extends Window> T waitForWindow(final Class<T> type, final String title) throws Exception {
		for (int i = 0; i < 200; i++) {
			T window = onEdt(new Callable<T>() {
				public T call() {
					for (Window window : Window.getWindows()) {
						if (type.isInstance(window) && window.isShowing()
								&& (title == null || title.equals(Reflection.method("getTitle").withReturnType(String.class).in(window).invoke()))) {
							return type.cast(window);
						}
					}
					return null;
				}
			});
			if (window != null) {
				return window;
			}
			Thread.sleep(50);
		}
		throw new AssertionError("No window " + type.getSimpleName() + " " + title);
	}

	/**
	 * Waits until the window has the keyboard focus, as it has when a user chooses from its menus. Without a
	 * window manager, which window gets the focus is a race, and a focus can be lost when a dialog closes: the
	 * window is then asked for it again every two seconds, as a user's click would.
	 */
	public static void waitForFocus(final Window window) throws Exception {
		for (int i = 1; i <= 400 && !window.isFocused(); i++) {
			if (i % 40 == 0) {
				onEdt(new Runnable() {
					public void run() {
						window.toFront();
						window.requestFocus();
					}
				});
			}
			Thread.sleep(50);
		}
		assertTrue(window.isFocused());
	}

	/** Waits for a showing option pane and returns it; answer it with {@link #answer}. */
	public static JOptionPane waitForOptionPane() throws Exception {
		for (int i = 0; i < 200; i++) {
			for (Window window : onEdt(new Callable<Window[]>() {
				public Window[] call() {
					return Window.getWindows();
				}
			})) {
				JOptionPane pane = window.isShowing() ? find(window, JOptionPane.class, null) : null;
				if (pane != null) {
					return pane;
				}
			}
			Thread.sleep(50);
		}
		throw new AssertionError("No option pane");
	}

	public static String message(JOptionPane pane) {
		return String.valueOf(pane.getMessage());
	}

	public static void answer(final JOptionPane pane, final Object value) throws Exception {
		onEdt(new Runnable() {
			public void run() {
				pane.setValue(value);
			}
		});
		idle();
	}

	/** Finds a component of the type whose text (button or label) is the given one, or any when null. */
	public static <T extends Component> T find(Container root, Class<T> type, String text) {
		for (Component child : root.getComponents()) {
			if (type.isInstance(child) && (text == null || text.equals(textOf(child)))) {
				return type.cast(child);
			}
			if (child instanceof Container) {
				T found = find((Container) child, type, text);
				if (found != null) {
					return found;
				}
			}
		}
		return null;
	}

	/** All showing components of the type below the root, in layout order. */
	public static <T extends Component> List<T> findAll(Container root, Class<T> type) {
		List<T> found = new ArrayList<T>();
		for (Component child : root.getComponents()) {
			if (type.isInstance(child) && child.isShowing()) {
				found.add(type.cast(child));
			}
			if (child instanceof Container) {
				found.addAll(findAll((Container) child, type));
			}
		}
		return found;
	}

	private static String textOf(Component component) {
		if (component instanceof AbstractButton) {
			return ((AbstractButton) component).getText();
		}
		if (component instanceof JLabel) {
			return ((JLabel) component).getText();
		}
		return null;
	}

	public static void click(final Container root, final String text) throws Exception {
		onEdt(new Runnable() {
			public void run() {
				find(root, AbstractButton.class, text).doClick();
			}
		});
		idle();
	}

	/** Clicks later, for buttons that open a modal dialog. */
	public static void clickLater(final Container root, final String text) {
		later(new Runnable() {
			public void run() {
				find(root, AbstractButton.class, text).doClick();
			}
		});
	}

	public static JMenuItem menuItem(JMenuBar menuBar, String menuName, String itemName) {
		for (int i = 0; i < menuBar.getMenuCount(); i++) {
			JMenu menu = menuBar.getMenu(i);
			if (menu.getText().equals(menuName)) {
				JMenuItem item = findItem(menu, itemName);
				if (item != null) {
					return item;
				}
			}
		}
		throw new AssertionError("No menu item " + menuName + " > " + itemName);
	}

	private static JMenuItem findItem(JMenu menu, String itemName) {
		for (Component component : menu.getMenuComponents()) {
			if (component instanceof JMenu) {
				JMenuItem item = findItem((JMenu) component, itemName);
				if (item != null) {
					return item;
				}
			}
			if (component instanceof JMenuItem && itemName.equals(((JMenuItem) component).getText())) {
				return (JMenuItem) component;
			}
		}
		return null;
	}

	/** Chooses a menu item as a user does. */
	public static void choose(final JMenuBar menuBar, final String menuName, final String itemName) throws Exception {
		onEdt(new Runnable() {
			public void run() {
				menuItem(menuBar, menuName, itemName).doClick();
			}
		});
		idle();
	}

	/** Chooses a menu item later, for items that open a modal dialog. */
	public static void chooseLater(final JMenuBar menuBar, final String menuName, final String itemName) {
		later(new Runnable() {
			public void run() {
				menuItem(menuBar, menuName, itemName).doClick();
			}
		});
	}

	/**
	 * Makes an addition and subtraction sheet through File > New Sheet... with Alt and Control held,
	 * which skips the wizard.
	 */
	public static SheetFrame newQuickSheet() throws Exception {
		final Mathemania app = application();
		return onEdt(new Callable<SheetFrame>() {
			public SheetFrame call() {
				List<SheetFrame> before = WindowManager.getSheetFrameList();
				JMenuItem item = menuItem(app.createMenuBar(null), "File", "New Sheet...");
				item.getAction().actionPerformed(new ActionEvent(item, ActionEvent.ACTION_PERFORMED, "New Sheet...",
						InputEvent.ALT_MASK | InputEvent.CTRL_MASK));
				for (SheetFrame frame : WindowManager.getSheetFrameList()) {
					if (!before.contains(frame)) {
						return frame;
					}
				}
				throw new AssertionError("No new sheet window");
			}
		});
	}

	public static MathSheet sheetOf(SheetFrame frame) {
		return Reflection.field("sheet").ofType(MathSheet.class).in(frame).get();
	}

	public static void disposeAll() throws Exception {
		onEdt(new Runnable() {
			public void run() {
				for (Window window : Window.getWindows()) {
					window.dispose();
				}
			}
		});
		// Window-closed listeners run, then what they queue
		idle();
		idle();
	}
}
