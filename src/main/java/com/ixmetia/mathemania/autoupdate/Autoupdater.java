/*
 * Checks a remote update feed for newer releases, tells the user about them, and downloads and
 * launches the installer. A background thread started by the constructor builds a per-machine URL,
 * loads a YAML list of releases, chooses one and hands it to the Swing thread to show a dialog.
 * The dialog's install button starts a Download, whose observer watches its progress and, once it
 * is complete, calls installFile; installFile starts the installer and exits the JVM. A
 * user-preferences counter, laterCount, shared by the check thread and the dialog, holds back the
 * dialog for a number of checks after "Remind Me Later".
 */
package com.ixmetia.mathemania.autoupdate;

import com.ixmetia.mathemania.ui.Mathemania;
import com.ixmetia.mathemania.ui.WindowManager;
import com.ixmetia.mathemania.util.DesktopUtils;

import java.awt.Dimension;
import java.awt.Font;
import java.awt.event.ActionEvent;
import java.awt.event.ActionListener;
import java.awt.event.WindowAdapter;
import java.awt.event.WindowEvent;
import java.io.File;
import java.io.IOException;
import java.io.InputStream;
import java.io.RandomAccessFile;
import java.io.UnsupportedEncodingException;
import java.net.HttpURLConnection;
import java.net.MalformedURLException;
import java.net.URL;
import java.net.URLEncoder;
import java.util.ArrayList;
import java.util.List;
import java.util.Map;
import java.util.Observable;
import java.util.Observer;
import java.util.prefs.Preferences;

import javax.swing.JButton;
import javax.swing.JFrame;
import javax.swing.JLabel;
import javax.swing.JOptionPane;
import javax.swing.JProgressBar;
import javax.swing.JScrollPane;
import javax.swing.JTextPane;
import javax.swing.ScrollPaneConstants;
import javax.swing.SwingUtilities;
import javax.swing.UIManager;
import javax.swing.WindowConstants;

import net.miginfocom.swing.MigLayout;

import org.apache.log4j.BasicConfigurator;
import org.apache.log4j.Logger;
import org.ho.yaml.Yaml;
import org.jdesktop.swingx.JXLabel;

/**
 * Class which checks for updates, downloads them, and possibly installs
 * them.
 * 
 */
public class Autoupdater {
	private Logger logger = Logger.getLogger(getClass());

	/**
	 * Thread used to check for updates.
	 */
	private Thread updateCheckThread;

	/**
	 * Lazily created by getInstance; creating it at once starts an update check.
	 */
	private static Autoupdater instance = null;
	
	/**
	 * Can be overridden with the system property mathemania.update.url; createUpdateURL adds a
	 * trailing slash if there isn't one.
	 */
	private static String UPDATE_URL
		= System.getProperty("mathemania.update.url", "http://update.vendor.example/update/mathemania/");
	protected static final String MATHEMANIA_MORE_INFO_URL
		= "http://www.vendor.example/mathemania.html";

	/**
	 * Delay in milliseconds used by getInstance, read only on its first call, so it must be set
	 * before then to have any effect.
	 */
	public static long UPDATE_CHECK_DELAY
		= 0;

	/**
	 * One release entry from the update feed; free is worked out when parsing, by comparing the
	 * release's free_version against the running build.
	 */
	public static class Version {
		private String releaseNotes;
		private String platform;
		private String location;
		private int version;
		private String humanVersion;
		private boolean free;
		
		public Version(int version, String humanVersion, String platform,
				String location, String releaseNotes, boolean free) {
			this.releaseNotes = releaseNotes;
			this.platform = platform;
			this.location = location;
			this.version = version;
			this.humanVersion = humanVersion;
			this.free = free;
		}
		
		public String getReleaseNotes() {
			return releaseNotes;
		}
		public void setReleaseNotes(String releaseNotes) {
			this.releaseNotes = releaseNotes;
		}
		public String getPlatform() {
			return platform;
		}
		public void setPlatform(String platform) {
			this.platform = platform;
		}
		public String getLocation() {
			return location;
		}
		public void setLocation(String location) {
			this.location = location;
		}
		public int getVersion() {
			return version;
		}
		public void setVersion(int version) {
			this.version = version;
		}
		public String getHumanVersion() {
			return humanVersion;
		}
		public void setHumanVersion(String humanVersion) {
			this.humanVersion = humanVersion;
		}
		public boolean isFree() {
			return free;
		}
		public void setFree(boolean free) {
			this.free = free;
		}
	}

	/**
	 * Starts the check right away on a background thread. forceVisibleEvenIfLaterCountPresent
	 * shows the dialog even while a "Remind Me Later" count is pending, and notifyIfNotPresent
	 * also reports "no update" and connection failures to the user.
	 */
	public Autoupdater(final long delay, final boolean forceVisibleEvenIfLaterCountPresent,
			final boolean notifyIfNotPresent) {
		updateCheckThread = new Thread("Autoupdater Thread") {
			@Override
			public void run() {
				try {
					// An interrupt during the delay ends the thread without checking.
					Thread.sleep(delay);
				} catch (InterruptedException e) {
					logger.warn("Update thread interrupted", e);
					return;
				}

				try {
					String updateUrl = createUpdateURL();
					// getContent is cast to InputStream; any other content type throws here and
					// reaches the outer catch, which logs it and shows the error message if
					// notifyIfNotPresent is set.
					InputStream updateInfo = (InputStream) new URL(updateUrl).getContent();
					List<?> versions;
					try {
						// The feed must be a YAML list of maps, each holding an "attributes" map;
						// a different shape fails a cast and reaches the outer catch.
						versions = (List<?>) Yaml.load(updateInfo);
					} finally {
						updateInfo.close();
					}
					// On a "dev" build this takes the "no updates" branch, which also keeps
					// Integer.parseInt from being called on the build string below.
					if (versions != null && versions.size() > 0
							&& !Mathemania.getBuild().equals("dev")) {
						// The list is scanned from last to first, and the first entry scanned
						// starts as newest. A later entry replaces it only if it has a higher
						// version number and the same free flag. Example: [A 100 free, B 110 paid,
						// C 105 free] starts with C; B is skipped because its flag differs; A is
						// lower; so C is chosen.
						Version newestVersion = null;
						List<Version> allVersions = new ArrayList<Version>();
						for (Object v : versions) {
							@SuppressWarnings("unchecked")
							Map<Object, Object> map = (Map<Object, Object>) v;
							@SuppressWarnings("unchecked")
							Map<Object, Object> versionInfo = (Map<Object, Object>) map.get("attributes");
							// Each attribute is cast to String before parsing, so version and
							// free_version must load from the YAML as strings. Example:
							// free_version "120" with build "125" gives 120 <= 125, so the release
							// is free.
							Version version = new Version(Integer.parseInt((String) versionInfo.get("version")),
									(String) versionInfo.get("human_version"),
									(String) versionInfo.get("platform"),
									(String) versionInfo.get("location"),
									(String) versionInfo.get("release_notes"),
									Integer.parseInt((String)versionInfo.get("free_version")) <= Integer.parseInt(Mathemania.getBuild()));
							allVersions.add(version);
						}
						
						// Find newest version
						for (int i = allVersions.size() - 1; i >= 0; i--) {
							Version version = allVersions.get(i);
							
							if (newestVersion == null) {
								newestVersion = version;
							} else if (version.getVersion() > newestVersion.getVersion()) {
								if (version.isFree() == newestVersion.isFree()) {
									newestVersion = version;
								}
							}
						}
						logger.info("New version " + newestVersion.getHumanVersion() + " (" +
								newestVersion.getVersion() + ") available from: " +
								newestVersion.getLocation());

						final Version chosenVersion = newestVersion;
						// If no laterCount is stored, or the caller forces it, the dialog is shown
						// on the Swing thread and the count is not touched.
						if (Preferences.userNodeForPackage(Autoupdater.class).get("laterCount", null) == null
								|| forceVisibleEvenIfLaterCountPresent) {
							SwingUtilities.invokeLater(new Runnable() {
								public void run() {
									createAndShowUpdateDialog(chosenVersion, allVersions);
								}
							});
						} else {
							Preferences prefs = Preferences.userNodeForPackage(Autoupdater.class);
							// The count goes down once per silent check. After "Remind Me Later"
							// stores "2", the next check stores "1", the one after removes the
							// key, and the third check shows the dialog again.
							int count = Integer.parseInt(prefs.get("laterCount", "1"));
							if (--count == 0) {
								prefs.remove("laterCount");
							} else {
								prefs.put("laterCount", Integer.toString(count));
							}
						}
					} else {
						logger.info("No updates available");
						
						if (notifyIfNotPresent) {
							SwingUtilities.invokeLater(new Runnable() {
								public void run() {
									JOptionPane.showMessageDialog(null,
										"You have the latest version of Mathemania.",
										"No Update Available",
										JOptionPane.INFORMATION_MESSAGE);
								}
							});
						}
					}
				} catch (Exception e) {
					// Any failure while fetching or parsing, such as a network error, a bad cast
					// or a bad number, ends up here.
					logger.error("Error checking for software update", e);
					
					if (notifyIfNotPresent) {
						SwingUtilities.invokeLater(new Runnable() {
							public void run() {
								JOptionPane.showMessageDialog(null,
									"Could not contact the update server to check for updates.",
									"Could Not Check",
									JOptionPane.ERROR_MESSAGE);
							}
						});
					}
				}
			};
		};
		// As a daemon, the check thread does not keep the application alive on exit.
		updateCheckThread.setPriority(Thread.MIN_PRIORITY);
		updateCheckThread.setDaemon(true);
		updateCheckThread.start();
	}

	private Thread getUpdateCheckThread() {
		return updateCheckThread;
	}

	/**
	 * Builds UPDATE_URL followed by build/os name/os version/magic/serial, each URL-encoded.
	 * Example: os.name "Mac OS X" with os.version "10.6.8" gives "Mac%20OS%20X/10-6-8".
	 */
	private static String createUpdateURL() {
		String updateUrl = UPDATE_URL;

		if (!updateUrl.endsWith("/")) {
			updateUrl += "/";
		}

		String osName = System.getProperty("os.name");
		String osVersion = System.getProperty("os.version");
		try {
			String encoding = "UTF-8";
			// The dots are replaced after encoding, so dots in every segment, the build included,
			// become hyphens.
			String updateSuffix =
				URLEncoder.encode(Mathemania.getBuild(), encoding) + "/"
					+ URLEncoder.encode(osName, encoding) + "/"
					+ URLEncoder.encode(osVersion, encoding) + "/"
					+ URLEncoder.encode("" + LicenseManager.getMagic(), encoding) + "/"
					+ URLEncoder.encode("" + LicenseManager.getSerial(), encoding);
			
			// Replace dots with hyphens
			updateSuffix = updateSuffix.replace('.', '-');
			// URLEncoder turns spaces into '+'; a literal '+' in the input was already encoded as
			// %2B, so only the spaces become %20.
			updateSuffix = updateSuffix.replace("+", "%20");
			updateUrl += updateSuffix;
		} catch (UnsupportedEncodingException e) {
			throw new RuntimeException(e);
		}

		Logger.getLogger(Autoupdater.class).debug("Update URL: " + updateUrl);

		return updateUrl;
	}

	/**
	 * Shows the update dialog so the user can choose what to do with the
	 * update.
	 */
	public void createAndShowUpdateDialog(final Version version, List<Version> allVersions) {
		final JFrame frame = new JFrame("Software Update");
		frame.setDefaultCloseOperation(WindowConstants.DISPOSE_ON_CLOSE);
		frame.getContentPane().setLayout(new MigLayout("fill"));
		
		frame.getContentPane().add(new JLabel(Mathemania.getInstance().getSmallerAppIcon()),
				" cell 0 0, gap 0 20 0 0");
		
		JLabel bigLabel = new JLabel("A new version of Mathemania is available!");
		bigLabel.setFont(new Font(bigLabel.getFont().getFamily(), Font.BOLD, 13));
		frame.getContentPane().add(bigLabel, "aligny top, cell 1 0, flowy, split 2, wrap");
		
		// The wording and the main button depend on whether the chosen release is free for this
		// build.
		String questionString = "This is a free upgrade. Would you like to download it now?";
		if (!version.isFree()) {
			questionString = "Would you like more information?";
		}
		JXLabel smallLabel = new JXLabel(
				"Mathemania " + version.getHumanVersion() + " is now available - you have "
				+ Mathemania.getVersion()
				+ ". " + questionString);
		smallLabel.setLineWrap(true);
		smallLabel.setFont(new Font(smallLabel.getFont().getFamily(), Font.PLAIN, 11));
		frame.getContentPane().add(smallLabel, "cell 1 0");
		
		JTextPane releaseNotesPane = new JTextPane();
		releaseNotesPane.setContentType("text/html");
		releaseNotesPane.setEditable(false);
		String versionText = "<html><head><style> body { font-family: Lucida Grande, Lucida Sans; font-size: 12; margin: 10 10 10 10; } </style></head><body>";
		// The release notes shown are those of the chosen version and of every entry after it in
		// feed order, joined with <br>. indexOf finds the chosen entry by identity, since Version
		// does not override equals.
		for (int i = allVersions.indexOf(version); i < allVersions.size(); i++) {
			versionText += allVersions.get(i).getReleaseNotes();
			if (i != allVersions.size() - 1) {
				versionText += "<br>";
			}
		}
		versionText += "</body></html>";
		releaseNotesPane.setText(versionText);
		releaseNotesPane.setCaretPosition(0);
		JLabel relnotesLabel = new JLabel("Release Notes:");
		relnotesLabel.setFont(new Font(relnotesLabel.getFont().getFamily(), Font.BOLD, 13));
		frame.getContentPane().add(relnotesLabel, "cell 1 1");
		frame.getContentPane().add(
				new JScrollPane(
					releaseNotesPane,
					ScrollPaneConstants.VERTICAL_SCROLLBAR_ALWAYS,
					ScrollPaneConstants.HORIZONTAL_SCROLLBAR_NEVER),
				"cell 1 2, growx, growy");
		
		JButton prefsButton = new JButton("Change Preferences...");
		prefsButton.addActionListener(new ActionListener() {
			public void actionPerformed(ActionEvent e) {
				Mathemania.getInstance().doPreferences();
				frame.dispose();
			}
		});
		frame.getContentPane().add(prefsButton, "cell 0 3, span, alignx right, split 4");
		// An empty label that grows, pushing the buttons that follow to the right within the split
		// row.
		frame.getContentPane().add(new JLabel(), "growx");
		
		JButton laterButton = new JButton("Remind Me Later");
		laterButton.addActionListener(new ActionListener() {
			public void actionPerformed(ActionEvent e) {
				// Sets up two silent checks before the dialog comes back; see the countdown in the
				// check thread.
				Preferences.userNodeForPackage(Autoupdater.class).put("laterCount", "2");
				frame.dispose();
			}
		});
		frame.getContentPane().add(laterButton);
		
		String buttonString = "Install Update";
		if (!version.isFree()) {
			buttonString = "Learn More...";
		}
		final JButton installButton = new JButton(buttonString);
		// Free releases are downloaded and installed; paid ones open the more-information page in
		// the browser instead.
		if (version.isFree()) {
			installButton.addActionListener(new ActionListener() {
				public void actionPerformed(ActionEvent e) {
					performInstallation(version);
					frame.dispose();
				}
			});
		} else {
			installButton.addActionListener(new ActionListener() {
				public void actionPerformed(ActionEvent e) {
					try {
						DesktopUtils.openURLInWebBrowser(new URL(MATHEMANIA_MORE_INFO_URL));
						frame.dispose();
					} catch (MalformedURLException e1) {
						logger.error("Bad URL", e1);
					}
				}
			});
		}
		frame.getContentPane().add(installButton);
		// Pressing Enter triggers the install or learn-more action.
		frame.getRootPane().setDefaultButton(installButton);
		
		frame.setSize(600, 480);
		frame.setMinimumSize(new Dimension(600, 480));

		WindowManager.centerFrame(frame);
		
		if (Mathemania.isMac()) {
			frame.setJMenuBar(Mathemania.getInstance().createMenuBar(null));
		}

		frame.setResizable(false);
		frame.setVisible(true);
	}

	/**
	 * Download and launch the installer for the specified update.
	 */
	private void performInstallation(final Version version) {
		try {
			URL location = new URL(version.getLocation());
			final JFrame frame = new JFrame("Downloading Update");
			frame.getContentPane().setLayout(new MigLayout());
			final JProgressBar progressBar = new JProgressBar();
			frame.getContentPane().add(progressBar, "w 200px");
			JButton cancelButton = new JButton("Cancel");
			frame.getContentPane().add(cancelButton);

			// The temp file's suffix is taken from the last dot-separated piece of the URL path.
			// Example: "/files/Mathemania-2.1.zip" gives ".zip", which installFile relies on,
			// since it unzips or opens the file.
			String[] pieces = location.getFile().split("\\.");
			String suffix = null;
			if (pieces.length > 0) {
				suffix = "." + pieces[pieces.length - 1];
			}
			logger.debug("Suffix: " + suffix + " from: " + location.getFile());
			
			// Created before the download starts; Download writes into it at the offsets it has
			// downloaded.
			final File downloadedFile = File.createTempFile("mathemania-update", suffix);
			
			// Cancelling from the button or by closing the window only changes the status; the
			// download loop sees it and stops.
			final Download download = new Download(location, downloadedFile);
			cancelButton.addActionListener(new ActionListener() {
				public void actionPerformed(ActionEvent e) {
					download.cancel();
				}
			});
			frame.addWindowListener(new WindowAdapter() {
				@Override
				public void windowClosing(WindowEvent e) {
					download.cancel();
				}
			});
			// Called on the download thread for every status change and every chunk written.
			download.addObserver(new Observer() {
				// error() can fire more than once in a single run, so this flag keeps the error
				// report to one.
				boolean errorReported = false;

				public void update(Observable o, Object arg) {
					switch (download.getStatus()) {
					case Download.DOWNLOADING:
						int size = download.getSize();
						if (size != -1) {
							progressBar.setMinimum(0);
							progressBar.setMaximum(1000);
							// Progress is a percentage, scaled to the bar's 0–1000 range. Example:
							// 512 of 2048 bytes is 25.0, giving a value of 250. It is skipped
							// while the size is unknown (-1).
							progressBar.setValue((int)(download.getProgress() / 100.0 * 1000.0));
						}
						break;
					case Download.PAUSED:
						break;
					case Download.ERROR:
						if (!errorReported) {
							SwingUtilities.invokeLater(new Runnable() {
								public void run() {
									Mathemania.reportError(download.getException(), "Could not download the update!");
								}
							});
							errorReported = true;
						}
						break;
					case Download.COMPLETE:
						// installFile exits the JVM after starting the installer, so nothing runs
						// after this case.
						frame.dispose();
						installFile(downloadedFile);
						break;
					case Download.CANCELLED:
						frame.dispose();
						break;
					}
				}
			});
			
			frame.pack();
			WindowManager.centerFrame(frame);
			frame.setVisible(true);

			download.download();
		} catch (Exception e) {
			Mathemania.reportError(e, "Could not download the update!");
		}
	}

	protected void installFile(File downloadedFile) {
		if (Mathemania.isMac()) {
			try {
				// The bundle path is joined directly with "Mathemania.app", so it must end with a
				// path separator.
				String destinationPath = Mathemania.getBundlePath();
				String commandLine = "cd \"" + downloadedFile.getParent() + "\"" +
						" && rm -rf Mathemania.app " +
						" && unzip -o \"" + downloadedFile.getAbsolutePath() + "\"" +
						" && sleep 2" +
						" && (osascript -e \"tell application \\\"Finder\\\" to delete POSIX file \\\"" + destinationPath + "Mathemania.app" + "\\\"\" || true)" +
						" && mv Mathemania.app \"" + destinationPath + "\"" +
						" && open \"" + destinationPath + "Mathemania.app" + "\"";
				logger.debug("Update command line: " + commandLine);
				// The shell steps are: go to the temp folder, remove any old extracted app there,
				// unzip, pause, have Finder delete the installed copy (ignoring failure), move the
				// new app into place and launch it. nohup, with output sent to
				// /tmp/mathemania-update.log, lets the chain keep running after this JVM exits.
				String[] commandLineElems = new String[] {
						"/bin/sh",
						"-c",
						"nohup /bin/sh -c '" + commandLine + "' &> /tmp/mathemania-update.log"
				};
				String commandLineStr = "";
				for (String str : commandLineElems) {
					commandLineStr += str + " ";
				}
				logger.debug("Full command line: " + commandLineStr);
				// The array form passes each element as a separate argument, so the quoting inside
				// the string is handled by /bin/sh, not by Java.
				Process p = Runtime.getRuntime().exec(
					commandLineElems
				);
				
				try {
					p.waitFor();
				} catch (InterruptedException e) {
					logger.error("Waiting for install process interrupted", e);
				}
				
				// Exits so that the running copy is gone before the installer replaces or
				// relaunches it.
				System.exit(0);
			} catch (IOException e) {
				Mathemania.reportError(e, "Unable to install update");
			}
		} else {
			try {
				String[] commandLine = new String[] {
						"cmd.exe",
						"/c",
						"start",
						// start takes a first quoted argument as the window title, and a path
						// with spaces is quoted, so an empty title comes first.
						"\"\"",
						downloadedFile.getAbsolutePath()
				};
				String commandLineStr = "";
				for (String str : commandLine) {
					commandLineStr += str + " ";
				}
				logger.debug("Update command line: " + commandLineStr);
				Process p = Runtime.getRuntime().exec(
					commandLine
				);
				
				try {
					p.waitFor();
				} catch (InterruptedException e) {
					logger.error("Waiting for install process interrupted", e);
				}
				
				System.exit(0);
			} catch (IOException e) {
				Mathemania.reportError(e, "Unable to install update");
			}
		}
	}
	
	/**
	 * Synchronized so that concurrent first calls create only one instance, and so start only one
	 * check.
	 */
	public static synchronized Autoupdater getInstance() {
		if (instance == null) {
			instance = new Autoupdater(UPDATE_CHECK_DELAY, false, false);
		}
		return instance;
	}
	
	public static void main(String[] args) {
		BasicConfigurator.configure();
		try { UIManager.setLookAndFeel(UIManager.getSystemLookAndFeelClassName()); } catch (Exception e) { }
		new Mathemania();
		try {
			// A numeric build keeps the "dev" guard from skipping the check and lets the
			// free_version comparison parse the build.
			Mathemania.setBuild("100");
			// With notifyIfNotPresent set, every outcome shows a message; join keeps main waiting
			// until the check finishes.
			new Autoupdater(0, false, true).getUpdateCheckThread().join();
		} catch (InterruptedException e) {
			e.printStackTrace();
		}
	}

	/**
	 * A resumable HTTP download to a file that reports each status change and chunk to its
	 * Observers. Status starts as PAUSED; download() moves it to DOWNLOADING on a new thread, and
	 * pause() or cancel() stops the copy loop by changing it.
	 */
	static class Download extends Observable implements Runnable {
		private final static int MAX_BUFFER_SIZE = 1024;
		/**
		 * Indexed by the status constants below, for example STATUSES[COMPLETE] is "Complete".
		 */
		public static final String STATUSES[] = { "Downloading", "Paused",
			"Complete", "Cancelled", "Error"};
		public static final int DOWNLOADING = 0;
		public static final int PAUSED = 1;
		public static final int COMPLETE = 2;
		public static final int CANCELLED = 3;
		public static final int ERROR = 4;
		private URL url;
		private int size;
		private int downloaded;
		private int status;
		private File destinationFile;
		private Exception exception;

		public Download(URL url, File destinationFile) {
			this.url = url;
			size = -1;
			downloaded = 0;
			status = PAUSED;
			this.destinationFile = destinationFile;
		}

		public Exception getException() {
			return exception;
		}

		public String getUrl() {
			return url.toString();
		}

		public int getSize() {
			return size;
		}

		public float getProgress() {
			// Returns a percentage; while size is still -1 the result is negative, so callers
			// check getSize first.
			return ((float) downloaded / size) * 100;
		}

		public int getStatus() {
			return status;
		}

		public void pause() {
			status = PAUSED;
			stateChanged();
		}

		public void resume() {
			status = DOWNLOADING;
			stateChanged();
			// Starts a new thread that continues from the bytes already downloaded, through the
			// Range header and file seek in run.
			download();
		}

		public void cancel() {
			status = CANCELLED;
			stateChanged();
		}

		private void error() {
			status = ERROR;
			stateChanged();
		}

		public void download() {
			status = DOWNLOADING;
			// Each call starts a new thread; calling it again while one is running would start a
			// second one on the same state.
			Thread thread = new Thread(this);
			thread.start();
		}
		
		public void run() {
			RandomAccessFile file = null;
			InputStream stream = null;

			try {
				HttpURLConnection connection = (HttpURLConnection) url
						.openConnection();

				// Asks for the bytes from the current offset onward, so a resume fetches only the
				// rest.
				connection.setRequestProperty("Range", "bytes="
						+ downloaded + "-");
				connection.connect();

				// error() sets the status to ERROR, so the copy loop below does not run and
				// COMPLETE is not set.
				if (connection.getResponseCode() / 100 != 2) {
					error();
				}

				int contentLength = connection.getContentLength();
				if (contentLength < 1) {
					error();
				}

				// The size is fixed by the first response only; on a resume the content length
				// would cover just the remaining bytes.
				if (size == -1) {
					size = contentLength;
					stateChanged();
				}

				file = new RandomAccessFile(destinationFile, "rw");
				// Continues writing where the previous run stopped.
				file.seek(downloaded);

				stream = connection.getInputStream();
				while (status == DOWNLOADING && downloaded < size) {
					byte buffer[];
					// Reads at most MAX_BUFFER_SIZE bytes, or just the remainder. Example: size
					// 2500 with 2048 bytes done gives a 452-byte buffer.
					if (size - downloaded > MAX_BUFFER_SIZE) {
						buffer = new byte[MAX_BUFFER_SIZE];
					} else {
						buffer = new byte[size - downloaded];
					}

					int read = stream.read(buffer);
					if (read == -1) {
						break;
					}

					file.write(buffer, 0, read);
					downloaded += read;
					// Notifies after every chunk, which is what drives the progress bar.
					stateChanged();
				}

				if (file != null) {
					try {
						file.close();
					} catch (Exception e) {
					}
				}
				// Only a run that was not paused, cancelled or failed is marked complete.
				if (status == DOWNLOADING) {
					status = COMPLETE;
					stateChanged();
				}
			} catch (Exception e) {
				exception = e;
				error();
			} finally {
				if (file != null) {
					try {
						file.close();
					} catch (Exception e) {
					}
				}
				if (stream != null) {
					try {
						stream.close();
					} catch (Exception e) {
					}
				}
			}
		}

		private void stateChanged() {
			// Observable's notifyObservers does nothing unless setChanged is called first;
			// observers run on the calling thread, here the download thread.
			setChanged();
			notifyObservers();
		}
	}
}
