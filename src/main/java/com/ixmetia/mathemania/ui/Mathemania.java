/*
 * Starts the desktop application and owns the parts every window shares: logging, look and feel,
 * the start page, the menu bar, the recent-document list, the preferences window and loading of
 * sheet files. main configures logging and look and feel, then builds everything else on the event
 * thread. The constructor stores the single instance for getInstance, creates the two shared
 * actions and loads recent files, and createUI then builds the start page. Each menu item takes
 * its action from a per-window ActionDelegate by command name; when the delegate returns null,
 * this class's always-disabled action is used. A sheet file is decoded with XMLDecoder only after
 * a SAX pass has accepted every element, class and method it names. Persistent settings live in
 * the user Preferences node for this package.
 */
package com.ixmetia.mathemania.ui;

import apple.dts.samplecode.helphook.HelpHook;

import com.ixmetia.mathemania.autoupdate.Autoupdater;
import com.ixmetia.mathemania.autoupdate.LicenseManager;
import com.ixmetia.mathemania.dialogs.NativeDialogs;
import com.ixmetia.mathemania.model.MathSheet;
import com.ixmetia.mathemania.model.SheetSettings;
import com.ixmetia.mathemania.resources.Resources;
import com.ixmetia.mathemania.ui.actions.AbstractCheckedAction;
import com.ixmetia.mathemania.ui.actions.ActionDelegate;
import com.ixmetia.mathemania.ui.frames.AboutFrame;
import com.ixmetia.mathemania.ui.frames.AbstractFrame;
import com.ixmetia.mathemania.ui.frames.EULAFrame;
import com.ixmetia.mathemania.ui.frames.FontDialog;
import com.ixmetia.mathemania.ui.frames.SheetFrame;
import com.ixmetia.mathemania.ui.frames.SheetSetupWizard;
import com.ixmetia.mathemania.ui.panels.ImageBackgroundPanel;
import com.ixmetia.mathemania.ui.panels.MathSheetViewer;
import com.ixmetia.mathemania.util.DesktopUtils;
import com.exe4j.Controller;

import java.awt.FileDialog;
import java.awt.Font;
import java.awt.GridLayout;
import java.awt.Image;
import java.awt.Toolkit;
import java.awt.event.ActionEvent;
import java.awt.event.ActionListener;
import java.awt.event.InputEvent;
import java.awt.event.KeyEvent;
import java.awt.event.WindowAdapter;
import java.awt.event.WindowEvent;
import java.awt.event.WindowListener;
import java.awt.print.PageFormat;
import java.awt.print.Paper;
import java.awt.print.PrinterJob;
import java.beans.PropertyChangeEvent;
import java.beans.PropertyChangeListener;
import java.beans.XMLDecoder;
import java.io.File;
import java.io.FileInputStream;
import java.io.FilenameFilter;
import java.io.IOException;
import java.io.UnsupportedEncodingException;
import java.net.URL;
import java.net.URLDecoder;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;
import java.util.jar.Attributes;
import java.util.jar.JarFile;
import java.util.jar.Manifest;
import java.util.prefs.Preferences;

import javax.swing.AbstractAction;
import javax.swing.Action;
import javax.swing.ActionMap;
import javax.swing.ImageIcon;
import javax.swing.JButton;
import javax.swing.JCheckBox;
import javax.swing.JCheckBoxMenuItem;
import javax.swing.JFileChooser;
import javax.swing.JFrame;
import javax.swing.JLabel;
import javax.swing.JMenu;
import javax.swing.JMenuBar;
import javax.swing.JMenuItem;
import javax.swing.JOptionPane;
import javax.swing.JPanel;
import javax.swing.JTextArea;
import javax.swing.KeyStroke;
import javax.swing.SwingUtilities;
import javax.swing.UIDefaults;
import javax.swing.UIManager;
import javax.swing.WindowConstants;
import javax.swing.event.MenuEvent;
import javax.swing.event.MenuListener;
import javax.swing.filechooser.FileFilter;
import javax.xml.parsers.SAXParserFactory;

import net.miginfocom.swing.MigLayout;

import org.apache.log4j.BasicConfigurator;
import org.apache.log4j.FileAppender;
import org.apache.log4j.Level;
import org.apache.log4j.Logger;
import org.apache.log4j.TTCCLayout;
import org.simplericity.macify.eawt.ApplicationEvent;
import org.simplericity.macify.eawt.ApplicationListener;
import org.simplericity.macify.eawt.DefaultApplication;
import org.xml.sax.SAXException;
import org.xml.sax.helpers.DefaultHandler;

/**
 * Primary class for the Mathemania application. The <code>main()</code> method exists in this class, along with code
 * for initializing the Native Look and Feel of the operating system and setting up the basic classes to manage a sheet.
 * It contains methods for responding to application dialogs (such as the about box), creates the main window, and does
 * generic menu dispatches.
 * <p>This code attempts to use some Mac-specific GUI features, such as the "About" box and the "Preferences". Where
 * possible, it checks to see if these are supported before trying to use them, so similar functionality can be provided
 * in Windows and Linux under their respective menus.
 */
public class Mathemania implements ApplicationListener, ActionDelegate {
	public static final String COPYRIGHT_STRING1 = "Copyright \u00a9 2001-2008 Northwind Labs.";
	public static final String COPYRIGHT_STRING2 = "All rights reserved.";

	/**
	 * A reference to the menu shortcut modifier (whether Control, Command, etc)
	 */
	public static int SHORTCUT_MODIFIER;
	/**
	 * Cross-platform application hook. isMac prefers its answer, and it delivers About,
	 * Preferences, open-file and quit events to this listener.
	 */
	private DefaultApplication application;
	/**
	 * The start page window. It is also the parent of the AWT file dialog used when the native Mac
	 * open dialog fails.
	 */
	private AbstractFrame startPageFrame;
	/**
	 * In-memory copy of the recent files, in the order of the Preferences keys recentFile0,
	 * recentFile1 and so on. Files missing at startup are left out, and the Open Recent menu is
	 * rebuilt from this list each time it opens.
	 */
	private List<File> recentDocuments = new ArrayList<File>();
	private Logger logger = Logger.getLogger(getClass());
	private Action newSheetAction;
	private Action openSheetAction;
	private ImageIcon appIcon;
	private ImageIcon smallAppIcon;
	/**
	 * Created on the first About request and reused after that; closing it only hides it.
	 */
	private AboutFrame aboutFrame;
	/**
	 * Font for new sheets. The constructor reads it from Preferences, and it is replaced when the
	 * user picks a new font in the Preferences window.
	 */
	protected Font defaultFont;

	/**
	 * Size 0 is the value that defaultFontString shows as "Auto-sized".
	 */
	public static final Font DEFAULT_FONT = new Font("SansSerif", Font.PLAIN, 0);

	/**
	 * Set by the constructor and read by getInstance and isMac. It is null until the first
	 * Mathemania is built on the event thread.
	 */
	static Mathemania instance;

	/** Call for static initialization of Mac calls */
	static {
		// AWT and Swing read these properties when they start up, so they are set in the static
		// initializer, before any window or menu exists.
		System.setProperty("apple.laf.useScreenMenuBar", "true");
		System.setProperty("com.apple.mrj.application.apple.menu.about.name", "Mathemania");
		System.setProperty("apple.awt.showGrowBox", "true");
		System.setProperty("apple.awt.useSystemHelp", "false");
		// Copies the JVM's native library path into the property JNA consults for platform
		// libraries.
		System.setProperty("jna.platform.library.path", System.getProperty("java.library.path"));

		// Get the menu shortcut modifier (control or command, for example) before any menu is built
		SHORTCUT_MODIFIER = Toolkit.getDefaultToolkit().getMenuShortcutKeyMask();
	}

	/**
	 * Starts the application on the event thread.
	 * 
	 * @param args
	 *            Command line arguments passed.
	 */
	public static void main(final String args[]) {

		// Logging is set up first, so look-and-feel failures and all later messages are logged at
		// the chosen levels.
		configureLogging(args);
		configureLookAndFeel();

		// The licence agreement is shown on the main thread, before any UI work is queued to the
		// event thread.
		EULAFrame.showEULA();

		// Everything that builds Swing components runs on the event dispatch thread.
		SwingUtilities.invokeLater(new Runnable() {
			public void run() {
				Mathemania m = new Mathemania();
				// Registers a callback for startup notifications from the launcher library. The
				// callback opens the received path on the event thread.
				com.exe4j.Controller.registerStartupListener(new Controller.StartupListener() {
					public void startupPerformed(String args) {
						// Drops the first and last character of the received string. For example,
						// "\"/x/a.mathsheet\"" becomes /x/a.mathsheet, and a string shorter than
						// two characters makes substring throw.
						final String path = args.substring(1, args.length() - 1);
						SwingUtilities.invokeLater(new Runnable() {
							public void run() {
								Mathemania.getInstance().openSheetFile(new File(path));
							}
						});
					}
				});
				// Runs after the constructor because the start page's buttons and menu bar reuse
				// the actions the constructor created.
				m.createUI();
				// The first argument is opened as a sheet only when not on a Mac and only when it
				// is not a -debug switch. For example, args {"-debug"} opens nothing.
				if ((args.length > 0) && (!isMac()) && (!args[0].startsWith("-debug"))) {
					Mathemania.getInstance().openSheetFile(new File(args[0]));
				}

				// Go look for updates
				if (Preferences.userNodeForPackage(Autoupdater.class).getBoolean("autoupdate", true)) {
					// Getting the shared Autoupdater instance is the whole step; the returned
					// object is not kept.
					Autoupdater.getInstance();
				}
			}
		});
	}

	/**
	 * Must run before any component is created, because components take the look and feel and
	 * these input maps when they are built.
	 */
	private static void configureLookAndFeel() {
		try {
			// If this fails, Swing keeps its default cross-platform look and feel and the failure
			// is only logged.
			UIManager.setLookAndFeel(UIManager.getSystemLookAndFeelClassName());
		} catch (Exception e) {
			Logger.getLogger(Mathemania.class).error("Couldn't set look and feel", e);
		}

		// Let both Enter and Space activate buttons, radio buttons and check boxes
		UIManager.getDefaults().put(
				"Button.focusInputMap",
				new UIDefaults.LazyInputMap(new Object[] { "ENTER", "pressed", "released ENTER", "released", "SPACE",
						"pressed", "released SPACE", "released" }));
		// Applies the same Enter and Space bindings to radio buttons, replacing the look and
		// feel's own map.
		UIManager.getDefaults().put(
				"RadioButton.focusInputMap",
				new UIDefaults.LazyInputMap(new Object[] { "ENTER", "pressed", "released ENTER", "released", "SPACE",
						"pressed", "released SPACE", "released" }));
		// Does the same for check boxes. Each pair maps a key stroke string to the "pressed" or
		// "released" action name.
		UIManager.getDefaults().put(
				"CheckBox.focusInputMap",
				new UIDefaults.LazyInputMap(new Object[] { "ENTER", "pressed", "released ENTER", "released", "SPACE",
						"pressed", "released SPACE", "released" }));
	}

	/**
	 * Starts from log4j's console configuration, then adjusts levels. Outside dev builds
	 * everything is set to WARN, the sheet viewer's style-change action is fixed at INFO, and a
	 * -debug argument adds DEBUG output to a file.
	 */
	private static void configureLogging(String[] args) {
		// Default to normal behavior
		BasicConfigurator.configure();
		// This logger has its own INFO level, so it stays at INFO even under -debug, which raises
		// only the root level.
		Logger.getLogger(MathSheetViewer.StyleChangeAction.class).setLevel(Level.INFO);
		// In a dev build the root keeps BasicConfigurator's default of DEBUG. A build counts as
		// dev whenever no manifest Build attribute can be read.
		if (!isDevBuild()) {
			Logger.getRootLogger().setLevel(Level.WARN);
		}

		// If we're running in debug mode, print lots of debugging messages
		for (String arg : args) {
			// The log file path follows the switch directly. "-debug/tmp/log.txt" writes to
			// /tmp/log.txt, while plain "-debug", or only spaces after it, writes to a file on the
			// user's Desktop.
			if (arg.startsWith("-debug")) {
				String file = arg.substring(6);
				if ((file == null) || (file.trim().length() == 0)) {
					file = System.getProperty("user.home") + "/Desktop/Mathemania Debug Info.txt";
				}
				try {
					// The file appender is added next to the console appender, so messages go to
					// both.
					Logger.getRootLogger().addAppender(new FileAppender(new TTCCLayout(), file));
					Logger.getRootLogger().setLevel(Level.DEBUG);
				} catch (IOException e) {
					Logger.getLogger(Mathemania.class).error("Couldn't open debug log", e);
				}
				// Only the first -debug argument is used.
				break;
			}
		}
	}

	/**
	 * True when the manifest says "dev", and also when it has no Build attribute or cannot be
	 * read.
	 */
	private static boolean isDevBuild() {
		return getBuild().equals("dev");
	}

	/**
	 * Constructs a new instance of this class,
	 * and sets up listeners for this class.
	 */
	public Mathemania() {
		// Set first, so that isMac and getInstance work for code called from the rest of the
		// constructor.
		instance = this;

		// Asks the platform hook for About and Preferences menu items and sends its events to this
		// object's handle methods.
		this.application = new DefaultApplication();
		this.application.addAboutMenuItem();
		this.application.addPreferencesMenuItem();
		this.application.setEnabledAboutMenu(true);
		this.application.setEnabledPreferencesMenu(true);
		this.application.addApplicationListener(this);

		// Set up default icons for dialog boxes
		ImageIcon dialogIcon = getSmallerAppIcon();
		// Every JOptionPane message type uses the same 64×64 scaled app icon instead of the look
		// and feel's symbols.
		UIManager.put("OptionPane.errorIcon", dialogIcon);
		UIManager.put("OptionPane.informationIcon", dialogIcon);
		UIManager.put("OptionPane.questionIcon", dialogIcon);
		UIManager.put("OptionPane.warningIcon", dialogIcon);

		// The actions must exist before createUI builds a menu bar, because the File menu and the
		// start page buttons reuse these two instances.
		createActions();

		// Fills recentDocuments from Preferences before any Open Recent menu can be shown.
		loadRecentDocuments();

		// Set the default font
		Preferences p = Preferences.userNodeForPackage(Mathemania.class);
		// Each part falls back to DEFAULT_FONT on its own, so with nothing stored the result is
		// SansSerif, plain, size 0. The three keys are the ones the Preferences font chooser
		// writes.
		this.defaultFont = new Font(p.get("font_name", DEFAULT_FONT.getFamily()), p.getInt("font_style", DEFAULT_FONT
				.getStyle()), p.getInt("font_size", DEFAULT_FONT.getSize()));
	}

	/**
	 * Reads recentFile0, recentFile1 and so on, and stops at the first missing index, so a gap
	 * hides every later entry. Paths whose file no longer exists are skipped but stay in
	 * Preferences.
	 */
	private void loadRecentDocuments() {
		Preferences prefs = Preferences.userNodeForPackage(Mathemania.class);
		int i = 0;
		while (true) {
			String path = prefs.get("recentFile" + i, null);
			if (path == null) {
				break;
			} else {
				File file = new File(path);
				if (file.exists()) {
					recentDocuments.add(file);
				}
			}
			i++;
		}
	}

	/**
	 * Ignores a file already in the in-memory list (File.equals compares paths). Otherwise it
	 * appends the file and stores it under the first unused key; for example, with recentFile0 and
	 * recentFile1 set, the path goes to recentFile2.
	 */
	public void addRecentDocument(File file) {
		if (recentDocuments.contains(file)) {
			return;
		}
		recentDocuments.add(file);

		// Add to preferences
		Preferences prefs = Preferences.userNodeForPackage(Mathemania.class);
		int i = 0;
		while (true) {
			String path = prefs.get("recentFile" + i, null);
			if (path == null) {
				break;
			}
			i++;
		}
		// The absolute path is stored, so the entry does not depend on the working directory at a
		// later launch.
		prefs.put("recentFile" + i, file.getAbsolutePath());
	}

	/**
	 * Builds the two actions shared by the start page buttons and every File menu. Their names and
	 * shortcuts are set only here.
	 */
	private void createActions() {
		// New Sheet
		newSheetAction = new AbstractAction() {
			public void actionPerformed(ActionEvent e) {
				// The empty sheet window is created and shown first, then passed to the wizard.
				// Cancelling the wizard disposes the window; finishing applies the settings to it.
				final MathSheet sheet = new MathSheet();
				final SheetFrame window = new SheetFrame(sheet);
				window.setVisible(true);

				// Defaults are restored before either path, so the quick Alt+Ctrl sheet is the
				// defaults plus addition and subtraction.
				SheetSettings settings = new SheetSettings();
				settings.restoreDefaults();
				SheetSetupWizard.FinishListener finishListener = new SheetSetupWizard.FinishListener() {
					public void wizardCancelled() {
						window.dispose();
					}

					public void wizardFinished(SheetSettings settings) {
						sheet.setSettings(settings);
						sheet.regenerateProblems();
						// The page layout is recomputed from the new settings before the window is
						// sized to fit it.
						window.sizePage();
						window.sizeWindowToPage(true);
					}
				};

				// With both Alt and Control held, skip the wizard and create an addition & subtraction sheet
				if (((e.getModifiers() & InputEvent.ALT_MASK) != 0) && ((e.getModifiers() & InputEvent.CTRL_MASK) != 0)) {
					settings.getOperations().add(SheetSettings.Operation.ADDITION);
					settings.getOperations().add(SheetSettings.Operation.SUBTRACTION);
					finishListener.wizardFinished(settings);
				} else {
					try {
						SheetSetupWizard wizardFrame = new SheetSetupWizard(window, settings, finishListener);
						wizardFrame.pack();
						WindowManager.centerFrame(wizardFrame);
						wizardFrame.setVisible(true);
					} catch (IOException ex) {
						// If the wizard cannot be built, the empty sheet window stays open.
						reportError(ex, "Could not create the sheet setup wizard");
					}
				}
			}
		};
		newSheetAction.putValue(Action.NAME, "New Sheet...");
		newSheetAction.putValue(Action.ACCELERATOR_KEY, KeyStroke.getKeyStroke('N', SHORTCUT_MODIFIER));

		// Open Sheet
		openSheetAction = new AbstractAction() {
			public void actionPerformed(ActionEvent e) {
				// On a Mac the native open dialog is tried first. Any Throwable from it, not only
				// exceptions, falls back to an AWT FileDialog.
				if (isMac()) {
					String fileName = null;
					try {
						// Try using the native Mac OS X file dialog
						fileName = NativeDialogs.openDialog(SheetFrame.DOCUMENT_FILENAME_SUFFIX);
					} catch (Throwable ex) {
						logger.error("Error using native dialogs, falling back to AWT", ex);
						FileDialog fd = new FileDialog(startPageFrame);
						fd.setTitle("Open Math Sheet");
						fd.setFilenameFilter(new FilenameFilter() {
							public boolean accept(File dir, String name) {
								return name.toLowerCase().endsWith(".mathsheet");
							}
						});
						fd.setVisible(true);
						// getFile returns null when the dialog is cancelled. Otherwise the name is
						// joined to the chosen directory to form an absolute path.
						fileName = fd.getFile();
						if (fileName != null) {
							fileName = new File(fd.getDirectory(), fileName).getAbsolutePath();
						}
					}
					if (fileName != null) {
						openSheetFile(new File(fileName));
					}
				} else {
					JFileChooser fileChooser = new JFileChooser();
					fileChooser.setFileFilter(new FileFilter() {
						@Override
						public boolean accept(File f) {
							// The suffix match ignores case, so "Week1.MATHSHEET" is accepted.
							return f.getName().toLowerCase().endsWith(".mathsheet");
						}

						@Override
						public String getDescription() {
							return "Mathemania Sheet Files";
						}
					});
					// A null parent centres the chooser on the screen rather than over a window.
					final int userChoice = fileChooser.showOpenDialog(null);
					if (userChoice == JFileChooser.APPROVE_OPTION) {
						File file = fileChooser.getSelectedFile();
						openSheetFile(file);
					}
				}
			}
		};
		openSheetAction.putValue(Action.NAME, "Open Sheet...");
		openSheetAction.putValue(Action.ACCELERATOR_KEY, KeyStroke.getKeyStroke('O', SHORTCUT_MODIFIER));
	}

	/**
	 * Handles the reporting of problems to the user.
	 * 
	 * @param e
	 *            The exception to report
	 * @param friendlyMessage
	 *            Message to accompany the exception
	 */
	public static void reportError(Exception e, String friendlyMessage) {
		// The exception is always logged, but the dialog appears only when a message is given, so
		// reportError(e, null) reports only to the log.
		Logger.getLogger(Mathemania.class).error("Error reported: " + friendlyMessage, e);
		if (friendlyMessage != null) {
			JOptionPane.showMessageDialog(null, friendlyMessage, "Error", JOptionPane.ERROR_MESSAGE);
		}
	}

	/**
	 * Creates the Mathemania UI.
	 */
	protected void createUI() {
		// Create the first window that the user sees
		createStartPageFrame();
		// Brings the newly built start page above other windows.
		this.startPageFrame.toFront();
	}

	/**
	 * Creates the start page window for this application.
	 */
	public void createStartPageFrame() {
		this.startPageFrame = new AbstractFrame("Mathemania");
		this.startPageFrame.setJMenuBar(createMenuBar(this));
		this.startPageFrame.getContentPane().setLayout(new GridLayout(1, 1));

		ImageBackgroundPanel imageBackgroundPanel = new ImageBackgroundPanel();
		imageBackgroundPanel.setLayout(new GridLayout(1, 1));
		imageBackgroundPanel.setAlpha(1f);
		this.startPageFrame.getContentPane().add(imageBackgroundPanel);
		this.startPageFrame.addWindowListener(new WindowAdapter() {
			public void windowClosed(WindowEvent e) {
				// Quit if no other windows are open (checked later, in case this window
				// only closed because another is opening)
				SwingUtilities.invokeLater(new Runnable() {
					public void run() {
						WindowManager.quitApplicationIfAllWindowsClosed();
					}
				});
			}
		});

		JPanel contentPanel = new JPanel();
		contentPanel.setOpaque(false);
		contentPanel.setLayout(new MigLayout("filly, rtl", "[fill]"));
		JButton newSheetButton = new JButton();
		newSheetButton.setAction(newSheetAction);
		contentPanel.add(newSheetButton, "growx, wrap");
		JButton openSheetButton = new JButton();
		openSheetButton.setAction(openSheetAction);
		contentPanel.add(openSheetButton, "growx, wrap");
		final JButton purchaseButton = new JButton("Purchase Mathemania...");
		purchaseButton.addActionListener(new ActionListener() {
			public void actionPerformed(ActionEvent e) {
				LicenseManager.openSerialNumberDialog();
			}
		});
		// The purchase button is always created but added only for unregistered copies.
		// Registration is checked once, when the page is built.
		if (!LicenseManager.isRegistered()) {
			contentPanel.add(purchaseButton, "wrap");
		}
		JButton quitButton = new JButton("Quit");
		quitButton.addActionListener(new ActionListener() {
			public void actionPerformed(ActionEvent e) {
				handleQuit(null);
			}
		});
		// This empty label spans its row and takes all spare height, which pushes the Quit button
		// and the version label to the bottom.
		contentPanel.add(new JLabel(), "spanx, pushy, growy");
		contentPanel.add(quitButton, "growx, aligny baseline");
		// Shows, for example, "Version: Next (dev)" when no jar manifest can be read.
		contentPanel.add(new JLabel("Version: " + getVersion() + " (" + getBuild() + ")"), "pushx, growx, aligny baseline");
		if (LicenseManager.isRegistered()) {
			JLabel registeredLabel = new JLabel("Registered to: " + LicenseManager.getSerialName());
			// Placed at the absolute position 20,20 in the panel, outside the flow of the other
			// rows.
			contentPanel.add(registeredLabel, "pos 20 20");
		}
		imageBackgroundPanel.add(contentPanel);

		// The window has a fixed 600×500 size and is centred before it becomes visible.
		this.startPageFrame.setResizable(false);
		this.startPageFrame.setSize(600, 500);
		WindowManager.centerFrame(this.startPageFrame);
		this.startPageFrame.setVisible(true);
	}

	/**
	 * Creates the common menu bar for this application.
	 * 
	 * @param delegate
	 *            the object to route all action/UI requests through for this menu bar (usually the main frame)
	 */
	public JMenuBar createMenuBar(ActionDelegate delegate) {
		// A null delegate is replaced by a wrapper that forwards to this object's
		// getActionForCommand, so each menu below always has a delegate to ask.
		ActionDelegate chosenDelegate = null;
		if (delegate != null) {
			chosenDelegate = delegate;
		} else {
			chosenDelegate = new ActionDelegate() {
				public Action getActionForCommand(String actionCommand) {
					return Mathemania.this.getActionForCommand(actionCommand);
				}
			};
		}

		JMenuBar menuBar = new JMenuBar();
		menuBar.add(createFileMenu(chosenDelegate));
		menuBar.add(createEditMenu(chosenDelegate));
		menuBar.add(createSheetMenu(chosenDelegate));
		menuBar.add(createFormatMenu(chosenDelegate));
		// The Window menu comes from the WindowManager, not from the delegate.
		menuBar.add(WindowManager.getInstance().createWindowMenu());
		// The Purchase menu is added only while the copy is unregistered, checked each time a menu
		// bar is built.
		if (!LicenseManager.isRegistered()) {
			menuBar.add(createPurchaseMenu());
		}
		menuBar.add(createHelpMenu(chosenDelegate));
		return menuBar;
	}

	/**
	 * Both items call the licence manager directly and do not use any delegate.
	 */
	private JMenu createPurchaseMenu() {
		JMenu menu = new JMenu("Purchase");

		JMenuItem webStoreItem = new JMenuItem("Go to Web Store...");
		webStoreItem.addActionListener(new ActionListener() {
			public void actionPerformed(ActionEvent e) {
				LicenseManager.openWebStore();
			}
		});
		menu.add(webStoreItem);

		JMenuItem serialItem = new JMenuItem("Enter Serial Number...");
		serialItem.addActionListener(new ActionListener() {
			public void actionPerformed(ActionEvent e) {
				LicenseManager.openSerialNumberDialog();
			}
		});
		menu.add(serialItem);

		return menu;
	}

	private JMenu createHelpMenu(ActionDelegate delegate) {
		JMenu menu = new JMenu("Help");

		JMenuItem helpItem = new JMenuItem("Mathemania Help");
		// The shortcut is Shift plus the slash key plus the platform shortcut modifier.
		helpItem.setAccelerator(KeyStroke.getKeyStroke(KeyEvent.VK_SLASH, InputEvent.SHIFT_MASK | SHORTCUT_MODIFIER));
		if (isMac()) {
			helpItem.addActionListener(new ActionListener() {
				public void actionPerformed(ActionEvent e) {
					HelpHook.showHelp();
				}
			});
		} else {
			helpItem.addActionListener(new ActionListener() {
				public void actionPerformed(ActionEvent e) {
					try {
						// The help page is found relative to the working directory and opened in
						// the default browser. Any failure is only logged.
						URL helpURL = new URL(new File("MathemaniaHelp/MathemaniaHelp.html").toURI().toURL().toString()
								.replace(" ", "%20"));
						DesktopUtils.openURLInWebBrowser(helpURL);
					} catch (Exception ex) {
						logger.error("Couldn't open help", ex);
					}
				}
			});
		}
		menu.add(helpItem);

		// When not on a Mac, Preferences and About are added at the bottom of the Help menu.
		if (!isMac()) {
			menu.addSeparator();
			JMenuItem prefsItem = new JMenuItem("Preferences...");
			prefsItem.addActionListener(new ActionListener() {
				public void actionPerformed(ActionEvent e) {
					doPreferences();
				}
			});
			menu.add(prefsItem);
			JMenuItem aboutItem = new JMenuItem("About Mathemania...");
			aboutItem.addActionListener(new ActionListener() {
				public void actionPerformed(ActionEvent e) {
					// Passes an event with no file name, the active frame as its source and a
					// setHandled that does nothing, so the Mac About item and this one share
					// handleAbout.
					handleAbout(new ApplicationEvent() {
						public String getFilename() {
							return null;
						}

						public Object getSource() {
							return WindowManager.getActiveFrame();
						}

						public boolean isHandled() {
							return false;
						}

						public void setHandled(boolean handled) {
						}
					});
				}
			});
			menu.add(aboutItem);
		}

		return menu;
	}

	private JMenu createSheetMenu(ActionDelegate delegate) {
		final JMenu menu = new JMenu("Sheet");

		menu.add(createAction(delegate, CHANGE_PROBLEMS_COMMAND, "Change Problem Types & Ranges...", null));
		menu.addSeparator();
		final JMenuItem answerKeyItem = new JMenuItem(createAction(delegate, SHOW_ANSWERS_COMMAND, "Show Answer Key",
				KeyStroke.getKeyStroke('K', SHORTCUT_MODIFIER)));
		// Keeps the item's first label, used to tell which of the two labels is showing.
		final String originalText = answerKeyItem.getText();
		// Switches the label between the two texts each time this item fires. The delegate's
		// action is attached separately and does the actual showing or hiding.
		answerKeyItem.addActionListener(new ActionListener() {
			public void actionPerformed(ActionEvent e) {
				if (answerKeyItem.getText().equals(originalText)) {
					answerKeyItem.setText("Hide Answer Key");
				} else {
					answerKeyItem.setText(originalText);
				}
			}
		});
		menu.add(answerKeyItem);
		menu.add(createAction(delegate, RANDOMIZE_PROBLEMS_COMMAND, "Randomize New Problems", KeyStroke.getKeyStroke('R',
				SHORTCUT_MODIFIER)));
		menu.add(createAction(delegate, RESHUFFLE_PROBLEMS_COMMAND, "Reshuffle Existing Problems",
				KeyStroke.getKeyStroke('J', SHORTCUT_MODIFIER)));
		menu.addSeparator();
		menu.add(createAction(delegate, SHOW_RANGE_COMMAND, "Insert Problem Range Summary into Header", null));

		return menu;
	}

	private JMenu createFormatMenu(ActionDelegate delegate) {
		JMenu menu = new JMenu("Format");

		JMenu fontMenu = createHeaderFontMenu(delegate);
		menu.add(fontMenu);

		JMenu textMenu = new JMenu("Header Text");
		// Align Left and Align Right use the brace keys with the shortcut modifier, and Center
		// uses the '|' character key stroke.
		textMenu.add(createAction(delegate, ALIGN_LEFT_COMMAND, "Align Left", KeyStroke.getKeyStroke(KeyEvent.VK_BRACELEFT, SHORTCUT_MODIFIER)));
		textMenu.add(createAction(delegate, ALIGN_CENTER_COMMAND, "Center", KeyStroke.getKeyStroke(Character.valueOf('|'),
				SHORTCUT_MODIFIER)));
		textMenu.add(createAction(delegate, ALIGN_JUSTIFY_COMMAND, "Align Justify", null));
		textMenu.add(createAction(delegate, ALIGN_RIGHT_COMMAND, "Align Right", KeyStroke.getKeyStroke(KeyEvent.VK_BRACERIGHT, SHORTCUT_MODIFIER)));
		menu.add(textMenu);

		menu.addSeparator();
		menu.add(createAction(delegate, SHEET_FONT_COMMAND, "Change Sheet Font & Size...", KeyStroke.getKeyStroke('Y',
				SHORTCUT_MODIFIER)));
		menu.add(createAction(delegate, DEFAULT_FORMATTING_COMMAND, "Restore Default Formatting", KeyStroke.getKeyStroke('T',
				InputEvent.SHIFT_DOWN_MASK | SHORTCUT_MODIFIER)));

		return menu;
	}

	private JMenu createHeaderFontMenu(ActionDelegate delegate) {
		JMenu fontMenu = new JMenu("Header Font");

		fontMenu.add(createAction(delegate, HEADER_FONT_COMMAND, "Change Font & Size...", KeyStroke.getKeyStroke('T',
				SHORTCUT_MODIFIER)));
		// Bold, Italic and Underline become check-box items that follow their actions' checked
		// state.
		fontMenu.add(createCheckBoxActionItem(createAction(delegate, BOLD_COMMAND, "Bold", KeyStroke.getKeyStroke('B',
				SHORTCUT_MODIFIER))));
		fontMenu.add(createCheckBoxActionItem(createAction(delegate, ITALIC_COMMAND, "Italic", KeyStroke.getKeyStroke('I',
				SHORTCUT_MODIFIER))));
		fontMenu.add(createCheckBoxActionItem(createAction(delegate, UNDERLINE_COMMAND, "Underline", KeyStroke.getKeyStroke(
				'U', SHORTCUT_MODIFIER))));

		return fontMenu;
	}

	/**
	 * Wraps an action in a check-box item. For an AbstractCheckedAction, every property change
	 * re-reads isChecked and sets the item's selection, so the check mark follows the action even
	 * when the action is changed elsewhere.
	 */
	private JCheckBoxMenuItem createCheckBoxActionItem(final Action action) {
		final JCheckBoxMenuItem menuItem = new JCheckBoxMenuItem(action);
		if (action instanceof AbstractCheckedAction) {
			((AbstractCheckedAction) action).addPropertyChangeListener(new PropertyChangeListener() {
				public void propertyChange(PropertyChangeEvent evt) {
					Logger.getLogger("Updating menu check: " + getClass())
							.debug(Boolean.valueOf(((AbstractCheckedAction) action).isChecked()));
					menuItem.setSelected(((AbstractCheckedAction) action).isChecked());
				}
			});
		}
		return menuItem;
	}

	private JMenu createEditMenu(ActionDelegate delegate) {
		JMenu menu = new JMenu("Edit");

		menu.add(createAction(delegate, UNDO_COMMAND, "Undo", KeyStroke.getKeyStroke('Z', SHORTCUT_MODIFIER)));
		menu.add(createAction(delegate, REDO_COMMAND, "Redo", KeyStroke.getKeyStroke('Z', InputEvent.SHIFT_DOWN_MASK
				| SHORTCUT_MODIFIER)));
		menu.addSeparator();

		// Cut, Copy and Select All reuse a throwaway JTextArea's standard editing actions. In
		// Swing these act on whichever text component has focus, not on that text area.
		ActionMap tempMap = new JTextArea().getActionMap();
		// Create the cut action
		Action action = tempMap.get("cut-to-clipboard");
		// The name and shortcut are written onto the action object itself, so anything else
		// holding it sees the new values.
		action.putValue(Action.NAME, "Cut");
		action.putValue(Action.ACCELERATOR_KEY, KeyStroke.getKeyStroke('X', SHORTCUT_MODIFIER));
		menu.add(action);
		// Create the copy action
		action = tempMap.get("copy-to-clipboard");
		action.putValue(Action.NAME, "Copy");
		action.putValue(Action.ACCELERATOR_KEY, KeyStroke.getKeyStroke('C', SHORTCUT_MODIFIER));
		menu.add(action);
		// Create the paste action, preferring the delegate's own paste if it has one
		Action textPasteAction = tempMap.get("paste-from-clipboard");
		// The text paste action is used only when the delegate returns null. Neither this class
		// nor the null-delegate wrapper ever returns null, so on the start page Paste is the
		// disabled default.
		action = delegate.getActionForCommand(PASTE_COMMAND);
		if (action == null) {
			action = textPasteAction;
		}
		action.putValue(Action.NAME, "Paste");
		action.putValue(Action.ACCELERATOR_KEY, KeyStroke.getKeyStroke('V', SHORTCUT_MODIFIER));
		menu.add(action);
		// Create the select-all action
		action = tempMap.get("select-all");
		action.putValue(Action.NAME, "Select All");
		action.putValue(Action.ACCELERATOR_KEY, KeyStroke.getKeyStroke('A', SHORTCUT_MODIFIER));
		menu.add(action);

		menu.addSeparator();
		menu.add(createAction(delegate, EDIT_PROBLEM_COMMAND, "Edit Problem...", KeyStroke.getKeyStroke('E', SHORTCUT_MODIFIER)));

		return menu;
	}

	/**
	 * Asks the delegate for the command, falls back to this class's disabled default, then writes
	 * the menu name and any given accelerator onto the action it got. A null accelerator leaves
	 * the action's existing one in place.
	 */
	private Action createAction(ActionDelegate delegate, String lookUp, String name, KeyStroke accelerator) {
		Action action = delegate.getActionForCommand(lookUp);
		if (action == null) {
			action = getActionForCommand(lookUp);
		}
		action.putValue(Action.NAME, name);
		if (accelerator != null) {
			action.putValue(Action.ACCELERATOR_KEY, accelerator);
		}
		return action;
	}

	private JMenu createFileMenu(ActionDelegate delegate) {
		JMenu menu = new JMenu("File");

		// The same two action objects appear in every window's File menu and on the start page
		// buttons.
		menu.add(this.newSheetAction);
		menu.add(this.openSheetAction);
		final JMenu recentMenu = new JMenu("Open Recent");
		final JMenuItem clearRecentItem = new JMenuItem("Clear Menu");
		clearRecentItem.addActionListener(new ActionListener() {
			public void actionPerformed(ActionEvent e) {
				clearRecentDocuments();
			}
		});
		recentMenu.add(clearRecentItem);
		recentMenu.addMenuListener(new MenuListener() {
			public void menuCanceled(MenuEvent e) {
			}

			public void menuDeselected(MenuEvent e) {
			}

			// The menu is rebuilt each time it opens, so it shows recentDocuments as it is then,
			// including files added after the menu was created.
			public void menuSelected(MenuEvent e) {
				// Clear Menu stays disabled until at least one document item is added, and the
				// separator is added only in that case.
				clearRecentItem.setEnabled(false);
				recentMenu.removeAll();
				for (final File document : recentDocuments) {
					String name = document.getName();
					// Files that share a name get their parent folder's name in front. For
					// example, /a/x.mathsheet and /b/x.mathsheet show as a/x.mathsheet and
					// b/x.mathsheet, while a lone y.mathsheet shows unchanged.
					for (File other : recentDocuments) {
						// The identity test skips the entry itself. Any other entry with the same
						// name adds the prefix once and ends the search.
						if ((other == document) || (!other.getName().equals(name))) {
							continue;
						}
						name = document.getParentFile().getName() + "/" + name;
						break;
					}
					JMenuItem item = new JMenuItem(name);
					item.addActionListener(new ActionListener() {
						public void actionPerformed(ActionEvent e) {
							openSheetFile(document);
						}
					});
					recentMenu.add(item);
					clearRecentItem.setEnabled(true);
				}
				if (clearRecentItem.isEnabled()) {
					recentMenu.addSeparator();
				}
				recentMenu.add(clearRecentItem);
			}
		});
		menu.add(recentMenu);
		menu.addSeparator();
		// Close Window comes from the WindowManager, not from the delegate.
		menu.add(WindowManager.getInstance().getCloseWindowAction());
		menu.add(createAction(delegate, SAVE_COMMAND, "Save", KeyStroke.getKeyStroke('S', SHORTCUT_MODIFIER)));
		menu.add(createAction(delegate, SAVE_AS_COMMAND, "Save As...", KeyStroke
				.getKeyStroke('S', SHORTCUT_MODIFIER | InputEvent.SHIFT_MASK)));
		menu.addSeparator();
		menu.add(createAction(delegate, PAGE_SETUP_COMMAND, "Page Setup...", null));
		menu.add(createAction(delegate, PRINT_COMMAND, "Print...", KeyStroke.getKeyStroke('P', SHORTCUT_MODIFIER)));
		menu.add(createAction(delegate, PRINT_BATCH_COMMAND, "Print Batch...", KeyStroke.getKeyStroke('P', InputEvent.SHIFT_DOWN_MASK
				| SHORTCUT_MODIFIER)));
		// Add an actual quit menu item if the user isn't on a Mac
		if (!this.application.isMac()) {
			menu.addSeparator();
			final JMenuItem quit = new JMenuItem("Quit");
			// Quit goes through handleQuit, which exits only when no sheet windows remain.
			quit.setAccelerator(KeyStroke.getKeyStroke('Q', SHORTCUT_MODIFIER));
			quit.addActionListener(new ActionListener() {
				public void actionPerformed(ActionEvent e) {
					handleQuit(null);
				}
			});
			menu.add(quit);
		}

		return menu;
	}

	/**
	 * Removes recentFile0, recentFile1 and so on up to the first missing key, then empties the
	 * in-memory list. Entries after a gap stay in Preferences, and loadRecentDocuments cannot
	 * reach them either.
	 */
	protected void clearRecentDocuments() {
		Preferences prefs = Preferences.userNodeForPackage(Mathemania.class);
		int i = 0;
		while (true) {
			String path = prefs.get("recentFile" + i, null);
			if (path == null) {
				break;
			} else {
				prefs.remove("recentFile" + i);
			}
			i++;
		}
		recentDocuments.clear();
	}

	/**
	 * Marks the event handled, then shows the single About window, creating it on first use. It is
	 * centred again every time it is shown.
	 */
	public void handleAbout(ApplicationEvent evt) {
		evt.setHandled(true);
		if (this.aboutFrame == null) {
			this.aboutFrame = new AboutFrame();
			this.aboutFrame.setDefaultCloseOperation(WindowConstants.HIDE_ON_CLOSE);
		}
		WindowManager.centerFrame(this.aboutFrame);
		this.aboutFrame.toFront();
		this.aboutFrame.setVisible(true);
	}

	public void handleOpenApplication(ApplicationEvent evt) {
	}

	/**
	 * The path is captured now but opened later on the event thread. The event is marked handled
	 * before loading is tried, so a failed load ends in the error dialog.
	 */
	public void handleOpenFile(final ApplicationEvent evt) {
		// Attempt to load the file
		final File fileToOpen = new File(evt.getFilename());
		SwingUtilities.invokeLater(new Runnable() {
			public void run() {
				openSheetFile(fileToOpen);
			}
		});
		evt.setHandled(true);
	}

	/**
	 * Builds a new Preferences window on each call. Every control writes its key as soon as it
	 * changes, so there is no OK or Cancel. The settings live in two Preferences nodes, this
	 * package's and the Autoupdater's.
	 */
	public void handlePreferences(ApplicationEvent evt) {
		final Preferences mainPrefs = Preferences.userNodeForPackage(Mathemania.class);
		final Preferences autoupdatePrefs = Preferences.userNodeForPackage(Autoupdater.class);
		JFrame prefsFrame = new JFrame("Preferences");
		prefsFrame.setDefaultCloseOperation(WindowConstants.DISPOSE_ON_CLOSE);
		// Three columns: a label, a value, and a filling column for the buttons.
		prefsFrame.getContentPane().setLayout(new MigLayout("", "[][][fill]"));

		final JCheckBox taglineCheckBox = new JCheckBox("Print Mathemania version at bottom of sheet");
		// Defaults to true when the print_tagline key was never stored.
		taglineCheckBox.setSelected(mainPrefs.getBoolean("print_tagline", true));
		taglineCheckBox.addActionListener(new ActionListener() {
			public void actionPerformed(ActionEvent e) {
				mainPrefs.putBoolean("print_tagline", taglineCheckBox.isSelected());
			}
		});
		prefsFrame.getContentPane().add(taglineCheckBox, "span, wrap");

		JLabel defaultFontLabel = new JLabel("Default Font:");
		prefsFrame.getContentPane().add(defaultFontLabel, "");
		String fontString = defaultFontString();
		final JLabel chosenFontLabel = new JLabel(fontString);
		prefsFrame.getContentPane().add(chosenFontLabel, "w 300px");
		JButton setFontButton = new JButton("Change...");
		setFontButton.addActionListener(new ActionListener() {
			public void actionPerformed(ActionEvent e) {
				// The chosen font replaces defaultFont at once and is saved under the same three
				// keys the constructor reads, so it still applies after a restart.
				new FontDialog(defaultFont, new FontDialog.FontChosenListener() {
					public void fontChosen(Font newFont) {
						defaultFont = newFont;
						mainPrefs.put("font_name", defaultFont.getFamily());
						mainPrefs.putInt("font_style", defaultFont.getStyle());
						mainPrefs.putInt("font_size", defaultFont.getSize());
						chosenFontLabel.setText(defaultFontString());
					}
				}, true).setVisible(true);
			}
		});
		prefsFrame.getContentPane().add(setFontButton, "wrap");

		final JCheckBox autoupdateCheckBox = new JCheckBox("Automatically check for updates");
		// Uses the same autoupdate key and default as the startup check in main.
		autoupdateCheckBox.setSelected(autoupdatePrefs.getBoolean("autoupdate", true));
		autoupdateCheckBox.addActionListener(new ActionListener() {
			public void actionPerformed(ActionEvent e) {
				autoupdatePrefs.putBoolean("autoupdate", autoupdateCheckBox.isSelected());
			}
		});
		prefsFrame.getContentPane().add(autoupdateCheckBox, "spanx 2");
		JButton checkNowButton = new JButton("Check Now");
		checkNowButton.addActionListener(new ActionListener() {
			public void actionPerformed(ActionEvent e) {
				new Autoupdater(0L, true, true);
			}
		});
		prefsFrame.getContentPane().add(checkNowButton, "wrap");
		JLabel noticeLabel = new JLabel("You will be asked for confirmation before any updates are installed.");
		Font oldFont = noticeLabel.getFont();
		// The notice uses the label's default font family in plain style, two points smaller.
		noticeLabel.setFont(new Font(oldFont.getFamily(), Font.PLAIN, oldFont.getSize() - 2));
		prefsFrame.getContentPane().add(noticeLabel, "span, wrap");

		prefsFrame.pack();
		WindowManager.centerFrame(prefsFrame);
		prefsFrame.setResizable(false);
		prefsFrame.setVisible(true);
	}

	/**
	 * For example, a 12-point Serif font gives "Serif, 12 pt.", and the default size-0 font gives
	 * "SansSerif, Auto-sized".
	 */
	private String defaultFontString() {
		String fontString = defaultFont.getFamily() + ", ";
		if (defaultFont.getSize() == 0) {
			fontString += "Auto-sized";
		} else {
			fontString += defaultFont.getSize() + " pt.";
		}
		return fontString;
	}

	public void handlePrintFile(ApplicationEvent evt) {
	}

	/**
	 * Sends windowClosing to every listener of every open sheet window, then exits only if the
	 * sheet window list is empty afterwards. If any sheet window is still listed, the application
	 * keeps running. evt is not used, so the Quit button and menu item pass null.
	 */
	public void handleQuit(ApplicationEvent evt) {
		for (SheetFrame frame : WindowManager.getSheetFrameList()) {
			for (WindowListener listener : frame.getWindowListeners()) {
				// Listeners are called directly, not through the event queue, so their closing
				// work finishes before the list is counted below.
				listener.windowClosing(new WindowEvent(frame, WindowEvent.WINDOW_CLOSING));
			}
		}
		if (WindowManager.getSheetFrameList().size() == 0) {
			System.exit(0);
		}
	}

	public void handleReOpenApplication(ApplicationEvent evt) {
	}

	/**
	 * Returns a singleton instance of this object
	 * 
	 * @return a reference to the application's current Mathemania object
	 */
	public static Mathemania getInstance() {
		return instance;
	}

	/**
	 * Default for commands this object does not implement. It returns a new no-op action that
	 * always reports disabled, so menu items bound to it appear greyed out. Because each call
	 * makes a new object, the names createAction sets never overwrite one another.
	 */
	public Action getActionForCommand(String actionCommand) {
		return new AbstractAction() {
			public void actionPerformed(ActionEvent e) {
			}

			@Override
			public boolean isEnabled() {
				return false;
			}
		};
	}

	/**
	 * Uses the platform hook once the instance and hook exist. Before that, for example during
	 * logging setup, it checks whether os.name starts with "Mac".
	 */
	public static boolean isMac() {
		if ((getInstance() != null) && (getInstance().application != null)) {
			return getInstance().application.isMac();
		} else {
			return System.getProperty("os.name").startsWith("Mac");
		}
	}

	/**
	 * If a sheet window already shows this file, that window is brought to the front and nothing
	 * is read. Otherwise the file is checked, decoded into a MathSheet, shown in a new window and
	 * added to the recent list. Any failure in the check, the read or the cast ends in one error
	 * dialog.
	 */
	private void openSheetFile(File documentFile) {
		// See if we already have a window for this file.
		for (SheetFrame frame : WindowManager.getSheetFrameList()) {
			if ((frame.getDocumentFile() != null) && (frame.getDocumentFile().equals(documentFile))) {
				frame.toFront();
				return;
			}
		}
		FileInputStream inputStream = null;
		// The SAX check reads the whole file first and throws on anything outside the allowed
		// lists, so XMLDecoder never receives such a file.
		try {
			// Load within a try/catch to handle any exceptions
			checkSheetFile(documentFile);
			inputStream = new FileInputStream(documentFile);
			XMLDecoder decoder = new XMLDecoder(inputStream);
			// Only the first object in the file is read. If it is not a MathSheet, the cast fails
			// and control goes to the catch.
			MathSheet mathSheet = (MathSheet) decoder.readObject();
			decoder.close();
			inputStream.close();

			// Display!
			SheetFrame window = new SheetFrame(mathSheet, documentFile);
			window.setVisible(true);
			// The file is added to the recent list only after its window is shown, so a file that
			// fails to load never enters the list.
			addRecentDocument(documentFile);
		} catch (Exception e) {
			reportError(e, "Could not load the math sheet because the file is not a math sheet file or is unreadable.");
		} finally {
			// Closing a file stream a second time does no harm; this close matters on the
			// exception path.
			try {
				if (inputStream != null) {
					inputStream.close();
				}
			} catch (IOException e) {
			}
		}
	}

	/** The classes besides the model's, the methods and the elements that a saved math sheet names. */
	private static final List<String> SHEET_CLASSES = Arrays.asList("java.beans.XMLDecoder", "java.awt.Font",
			"java.awt.print.PageFormat", "java.awt.print.Paper", "java.util.ArrayList", "java.util.HashMap");
	// The encoder writes a model's boolean getter as a method when it refers to its value again
	private static final List<String> SHEET_METHODS = Arrays.asList("add", "put", "valueOf", "isHorizontal",
			"isHorizontalProblems", "isVerticalProblems", "isDoublesOnly", "isSameSettingsForAll");
	/**
	 * Allowed element names: the root, object, void, array and null elements, string, and one
	 * element per primitive type. Any other element fails the check.
	 */
	private static final List<String> SHEET_ELEMENTS = Arrays.asList("java", "object", "void", "array", "null",
			"string", "boolean", "byte", "char", "short", "int", "long", "float", "double");

	/**
	 * XMLDecoder creates whatever classes and calls whatever methods a file names, so a file is
	 * decoded only when it names no more than a saved math sheet does, and has no document type.
	 */
	private static void checkSheetFile(File documentFile) throws Exception {
		// Parses the file once with SAX and uses the parse only for validation; nothing from it is
		// kept.
		SAXParserFactory factory = SAXParserFactory.newInstance();
		// The parser rejects any document type declaration, so such a file fails before its
		// elements are checked.
		factory.setFeature("http://apache.org/xml/features/disallow-doctype-decl", true);
		// Each element is checked as it opens. A SAXException stops the parse and leaves
		// checkSheetFile, ending up in openSheetFile's catch.
		factory.newSAXParser().parse(documentFile, new DefaultHandler() {
			@Override
			public void startElement(String uri, String localName, String name, org.xml.sax.Attributes attributes)
					throws SAXException {
				// Before the package test, leading array markers are removed. For example,
				// "[[Lcom.ixmetia.mathemania.model.X;" becomes "com.ixmetia.mathemania.model.X;",
				// which still starts with the model package.
				String type = attributes.getValue("class");
				String method = attributes.getValue("method");
				// An element fails if its name is not allowed, if it has a field attribute at all,
				// if it names the property "class", if it calls a method not on the list, or if it
				// names a class that is neither listed nor in the model package.
				if (!SHEET_ELEMENTS.contains(name) || (attributes.getValue("field") != null)
						|| "class".equals(attributes.getValue("property"))
						|| ((method != null) && !SHEET_METHODS.contains(method))
						|| ((type != null) && !SHEET_CLASSES.contains(type)
								&& !type.replaceFirst("^\\[+L", "").startsWith("com.ixmetia.mathemania.model."))) {
					throw new SAXException("Not part of a math sheet: <" + name + "> " + type + " " + method);
				}
			}
		});
	}

	/**
	 * Scales the full app icon to 64×64 on the first call and caches the result. Because the
	 * method is synchronized, two first calls at once cannot build two copies.
	 */
	public synchronized ImageIcon getSmallerAppIcon() {
		if (this.smallAppIcon == null) {
			this.smallAppIcon = new ImageIcon(getAppIcon().getImage().getScaledInstance(64, 64, Image.SCALE_SMOOTH));
		}
		return this.smallAppIcon;
	}

	public synchronized ImageIcon getAppIcon() {
		if (appIcon == null) {
			// Loaded from the resources package. getJarPath uses the same resource URL to find the
			// jar.
			appIcon = new ImageIcon(Resources.class.getResource(Resources.APP_ICON));
		}
		return appIcon;
	}

	/**
	 * Returns a landscape page with a 36-unit margin on every side; Java2D paper units are 1/72
	 * inch, so the margin is half an inch. For example, 612×792 paper gives an imageable area of
	 * 540×720 starting at (36,36). validatePage may then adjust this to what the default printer
	 * allows.
	 */
	public static PageFormat defaultPage() {
		PrinterJob printerJob = PrinterJob.getPrinterJob();
		PageFormat format = printerJob.defaultPage();
		format.setOrientation(PageFormat.LANDSCAPE);
		Paper paper = format.getPaper();
		paper.setImageableArea(36, 36, paper.getWidth() - 72, paper.getHeight() - 72);
		format.setPaper(paper);
		format = printerJob.validatePage(format);
		return format;
	}

	/**
	 * Cached build name. It stays null while the manifest has no Build attribute, so getBuild
	 * reads the manifest again on every call.
	 */
	private static String build;

	/**
	 * Returns the manifest's Build attribute, or "dev" when there is no jar, no manifest or no
	 * such attribute. The value is cached only after a lookup succeeds.
	 */
	public static synchronized String getBuild() {
		if (build == null) {
			try {
				Manifest manifest = getMainManifest();
				Attributes attribs = manifest.getMainAttributes();
				build = attribs.getValue("Build");
			} catch (Exception e) {
				Logger.getLogger(Mathemania.class).trace("Couldn't determine build", e);
			}
		}
		if (build != null) {
			return build;
		} else {
			return "dev";
		}
	}
	
	/** Sets the build name, taking precedence over the one in the jar manifest */
	public static void setBuild(String build) {
		// A non-null value is returned by getBuild from then on. Null makes the next getBuild read
		// the manifest again.
		Mathemania.build = build;
	}

	/**
	 * Reads the manifest on every call without caching. Returns "Next" when the Version attribute
	 * is missing or the jar cannot be read.
	 */
	public static synchronized String getVersion() {
		try {
			Manifest manifest = getMainManifest();
			Attributes attribs = manifest.getMainAttributes();
			String version = attribs.getValue("Version");
			if (version == null) {
				return "Next";
			} else {
				return version;
			}
		} catch (Exception e) {
			Logger.getLogger(Mathemania.class).trace("Couldn't determine version", e);
			return "Next";
		}
	}

	/**
	 * Opens the jar that holds the resources, reads its manifest and closes the jar. getManifest
	 * may return null, and the callers' catch blocks then absorb the resulting exception.
	 */
	private static Manifest getMainManifest() throws IOException {
		String path = getJarPath();
		JarFile jarFile = new JarFile(path);
		Manifest manifest = jarFile.getManifest();
		jarFile.close();
		return manifest;
	}

	/**
	 * Works out the jar's file path from the app icon's URL. A path such as
	 * "file:/Users/x/My%20App.jar!/icon" is cut after the first ':' and before '!', and
	 * URL-decoding turns the result into "/Users/x/My App.jar". Outside a jar there is no '!', so
	 * substring throws, and the callers catch it.
	 */
	private static String getJarPath() {
		Logger logger = Logger.getLogger(Mathemania.class);
		URL jarUrl = Resources.class.getResource(Resources.APP_ICON);
		logger.debug("Jar File: " + jarUrl);
		String urlPath = jarUrl.getPath();
		Logger.getLogger(Mathemania.class).debug("URL Path: " + urlPath);
		String path = urlPath.substring(jarUrl.getPath().indexOf(':') + 1, jarUrl.getPath().indexOf('!'));
		try {
			// Every Java platform supports UTF-8, so this catch exists only because the exception
			// is checked.
			path = URLDecoder.decode(path, "UTF-8");
		} catch (UnsupportedEncodingException e) {
			logger.error("Error getting jar path: " + path, e);
		}
		Logger.getLogger(Mathemania.class).debug("Real Path: " + path);
		return path;
	}

	/**
	 * Opens the Preferences window for the Help menu item, using the same kind of event as the
	 * About item there.
	 */
	public void doPreferences() {
		handlePreferences(new ApplicationEvent() {
			public String getFilename() {
				return null;
			}

			public Object getSource() {
				return WindowManager.getActiveFrame();
			}

			public boolean isHandled() {
				return false;
			}

			public void setHandled(boolean handled) {
			}
		});
	}
	
	/**
	 * Returns the folder that contains the .app bundle, with a trailing slash. For example, a jar
	 * at /Applications/X.app/Contents/Java/x.jar gives "/Applications/". When no jar is found it
	 * falls back to the user's Desktop folder.
	 */
	public static String getBundlePath() {
		try {
			String path = getJarPath();
			path = path.substring(0, path.indexOf(".app") + 4);
			path = new File(path).getParent();
			Logger.getLogger(Mathemania.class).debug("Bundle Path: " + path);
			return path + "/";
		} catch (Exception e) {
			Logger.getLogger(Mathemania.class).warn("No jar file found, using debug path", e);
			return System.getProperty("user.home") + "/Desktop/";
		}
	}
	
	/**
	 * True only on a Mac whose os.version begins with "10.4".
	 */
	public static boolean isOSX104() {
		return isMac() && System.getProperty("os.version").startsWith("10.4");
	}

	/**
	 * Returns the most recent font chosen in the Preferences window, or the one read from
	 * Preferences at startup.
	 */
	public Font getDefaultFont() {
		return defaultFont;
	}
}
