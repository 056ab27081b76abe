/*
 * Stores a registration name and serial in the user preferences node for the application's main
 * class, and checks them by decoding the serial and comparing it with a SHA-1 hash of the name.
 * The serial is decoded from Base32 and opened with an RSA public key. isRegistered reads both
 * stored values and passes them to verifySerialNumber. The purchase dialog is built once into the
 * shared static frame and re-validates its fields on every edit. Its OK button writes the pair
 * back to the same preferences keys that getSerial and getSerialName read. The paste helpers can
 * pull both values out of pasted email text.
 */
package com.ixmetia.mathemania.autoupdate;

import com.ixmetia.mathemania.ui.Mathemania;
import com.ixmetia.mathemania.ui.WindowManager;
import com.ixmetia.mathemania.ui.actions.ActionDelegate;
import com.ixmetia.mathemania.util.DesktopUtils;

import java.awt.Font;
import java.awt.KeyboardFocusManager;
import java.awt.Toolkit;
import java.awt.datatransfer.Clipboard;
import java.awt.datatransfer.DataFlavor;
import java.awt.datatransfer.Transferable;
import java.awt.event.ActionEvent;
import java.awt.event.ActionListener;
import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.math.BigInteger;
import java.net.URL;
import java.util.prefs.Preferences;

import javax.swing.AbstractAction;
import javax.swing.Action;
import javax.swing.JButton;
import javax.swing.JFrame;
import javax.swing.JLabel;
import javax.swing.JOptionPane;
import javax.swing.JScrollPane;
import javax.swing.JSeparator;
import javax.swing.JTextArea;
import javax.swing.JTextField;
import javax.swing.event.DocumentEvent;
import javax.swing.event.DocumentListener;
import javax.swing.text.DefaultEditorKit;
import javax.swing.text.JTextComponent;

import net.miginfocom.swing.MigLayout;

import org.apache.log4j.BasicConfigurator;
import org.apache.log4j.Logger;
import org.bouncycastle.crypto.AsymmetricBlockCipher;
import org.bouncycastle.crypto.digests.SHA1Digest;
import org.bouncycastle.crypto.encodings.PKCS1Encoding;
import org.bouncycastle.crypto.engines.RSAEngine;
import org.bouncycastle.crypto.params.RSAKeyParameters;
import org.jdesktop.swingx.JXLabel;
import org.spaceroots.jarmor.Base32Decoder;

public class LicenseManager {
    /**
     * Public, static and not final, so other code can reassign it before openWebStore reads it.
     */
    public static String WEB_STORE_URL = "http://www.shareware-shop.example/store.html";
    
	/**
	 * Created on the first call to openSerialNumberDialog and reused afterwards; closing the
	 * window only hides it.
	 */
	private static JFrame purchaseFrame;

	/**
	 * The RSA public exponent, in decimal. Its modulus below is parsed with radix 16.
	 */
	private static final String EXPONENT_30 = "65537";
	private static final String MODULUS_30 = "00e3348d097796f36ce8fd5bfed589edce8b6c4c80bd92d98584e3b6061ec89861";


	public static String getSerial(){
		Preferences prefs = Preferences.userNodeForPackage(Mathemania.class);
		String serial = prefs.get("serial", null);
		return serial;
	}
	
	public static String getSerialName(){
		Preferences prefs = Preferences.userNodeForPackage(Mathemania.class);
		String name = prefs.get("name", null);
		return name;
	}
	
	/**
	 * On the first call this creates the value from the current time in hexadecimal and stores it.
	 * Every later call returns that stored string unchanged.
	 */
	public static String getMagic(){
		Preferences prefs = Preferences.userNodeForPackage(Mathemania.class);
		String magic = prefs.get("magic", null);
		if (magic == null){
			magic = Long.toHexString(System.currentTimeMillis());
			prefs.put("magic", magic);
		}
		return magic;
	}
	
	/**
	 * Returns true only when the Base32-decoded serial, opened with the public key, yields exactly
	 * the SHA-1 hash of the name bytes. A null input gives false. So does any decoding or cipher
	 * exception, because the catch block swallows it.
	 */
	public static boolean verifySerialNumber(String name, String serialNumber){
		if (name == null || serialNumber == null){
			return false;
		}
		
		//compute the sha hash of the name
		byte[] bytes = name.getBytes();
		SHA1Digest digest = new SHA1Digest();
		digest.update(bytes, 0, bytes.length);
		// SHA-1 gives 20 bytes, so the decrypted block must be exactly 20 bytes long to pass the
		// check below.
		int size = digest.getDigestSize();
		byte[] sha1 = new byte[size];
		digest.doFinal(sha1, 0);

		try{
			//decode the serial number
			AsymmetricBlockCipher cipher = new PKCS1Encoding(new RSAEngine());
			BigInteger modulus = new BigInteger(MODULUS_30, 16);
			BigInteger exponent = new BigInteger(EXPONENT_30);
			RSAKeyParameters pubkey = new RSAKeyParameters(false, modulus, exponent);

			// false selects decryption, so PKCS1Encoding strips the padding from the block
			// recovered with the public key.
			cipher.init(false, pubkey);
			Base32Decoder base32Decoder = new Base32Decoder(new ByteArrayInputStream(serialNumber.getBytes()), false);

			ByteArrayOutputStream baos = new ByteArrayOutputStream();
			byte[] tmp = new byte[512];
			// Reads until the decoder returns a negative count, appending only positive reads. The
			// decoder may deliver its output in several chunks.
			for (int n = base32Decoder.read(tmp, 0, tmp.length); n >= 0;
			n = base32Decoder.read(tmp, 0, tmp.length)) {
			    if (n > 0) {
			        baos.write(tmp, 0, n);
			    }
			}
			base32Decoder.close();

			byte[] encryptedSerial = baos.toByteArray();
			byte[] decryptedValue = cipher.processBlock(encryptedSerial, 0, encryptedSerial.length);

			if (decryptedValue.length != sha1.length){
				return false;
			}
			
			for (int i=0; i<sha1.length; i++){
				if (decryptedValue[i] != sha1[i]){
					return false;
				}
			}
			return true;
			
		} catch (Exception e){
			//this will happen when the user has the wrong serial number,
			//not because there's something wrong with our code
		}
		
		return false;
	}
	
	/**
	 * Both stored values must be present before verification is attempted.
	 */
	public static boolean isRegistered(){
		String serial = getSerial();
		String name = getSerialName();
		if (serial == null || name == null){
			return false;
		}
		
		return verifySerialNumber(name, serial);
	}
	
	public static void main(String[] args){
		// Sets up log4j's basic console logging before the application object is built.
		BasicConfigurator.configure();
		new Mathemania();
	}
	
	/**
	 * If the browser cannot be opened, the error is logged and the store address is shown in a
	 * message dialog instead.
	 */
	public static void openWebStore(){
		try {
            DesktopUtils.openURLInWebBrowser(new URL(WEB_STORE_URL));
        } catch (Exception e){
            Logger.getLogger(LicenseManager.class).error("Couldn't open web store url", e);
            
            JOptionPane.showMessageDialog(null, "Please go to " + WEB_STORE_URL + " to purchase Mathemania. Thanks!", "Web Store", JOptionPane.INFORMATION_MESSAGE);
        }
	}
	
	/**
	 * The dialog is built only when purchaseFrame is null. Later calls skip straight to centering
	 * and showing the existing frame, so stored values are loaded into the fields only the first
	 * time.
	 */
	public static void openSerialNumberDialog(){
		if (purchaseFrame == null){
			purchaseFrame = new JFrame();
			purchaseFrame.getContentPane().setLayout(new MigLayout());
			purchaseFrame.setTitle("Purchase Mathemania");
			
			String introText = "Mathemania is not free, it is distributed as shareware. You may " +
					"evaluate Mathemania for as long as you like, but to be able to print your " +
					"worksheets you must purchase it.\n\nFor pricing and purchase information, " +
					"visit our web store using the button below. The entire process takes just a few " +
					"minutes and you will receive a serial number that unlocks full funcationality " +
					"almost instantly.";
			
			// "span, split 2" puts the icon and the heading on the same full-width row.
			purchaseFrame.getContentPane().add(new JLabel(Mathemania.getInstance().getSmallerAppIcon()), "span, split 2");
			JLabel purchaseLabel = new JLabel("Purchasing");
			purchaseLabel.setFont(new Font(purchaseLabel.getFont().getFamily(), 0, 32));
			
			purchaseFrame.getContentPane().add(purchaseLabel, "wrap");
			purchaseFrame.getContentPane().add(new JSeparator(), "growx, span, wrap");
			JXLabel label = new JXLabel(introText);
			label.setLineWrap(true);
			purchaseFrame.getContentPane().add(label, "growx, span, wrap");
			purchaseFrame.getContentPane().add(new JSeparator(), "growx, span, wrap");
			JXLabel otherLabel = new JXLabel("If you already have your serial number, enter it below and click 'OK.'");
			otherLabel.setLineWrap(true);
			purchaseFrame.getContentPane().add(otherLabel, "span, wrap");
			
			final JTextField nameField;
			
			purchaseFrame.getContentPane().add(new JLabel("License Name: "), "w pref!");
			purchaseFrame.getContentPane().add(nameField = new JTextField(), "growx, wrap");
			
			purchaseFrame.getContentPane().add(new JLabel("Serial Number: "), "w pref!");
			final JTextArea serialNumberArea = new JTextArea();
	        // inherit the default traversal keys so Tab and Shift+Tab move focus instead of inserting a tab
	        serialNumberArea.setFocusTraversalKeys(KeyboardFocusManager.FORWARD_TRAVERSAL_KEYS, null);
	        serialNumberArea.setFocusTraversalKeys(KeyboardFocusManager.BACKWARD_TRAVERSAL_KEYS, null);
			
			serialNumberArea.setLineWrap(true);
			final JScrollPane scrollPane = new JScrollPane(serialNumberArea);
			// Gives the scroll pane a text field's border so the serial area looks like the name
			// field.
			scrollPane.setBorder(new JTextField().getBorder());
			purchaseFrame.getContentPane().add(scrollPane, "growy, growx, push, wrap, gap 3 3 3 3");
			
			JButton pasteButton;
			purchaseFrame.getContentPane().add(pasteButton = new JButton("Paste from Clipboard"), "alignx right, span, wrap");
			
			purchaseFrame.getContentPane().add(new JSeparator(), "growx, span, wrap");
			
			JButton laterButton = new JButton("Later");
			purchaseFrame.add(laterButton, "span, split 4");
			purchaseFrame.add(new JLabel(), "growx");
			
			JButton webStoreButton;
			purchaseFrame.add(webStoreButton = new JButton("Go to Web Store"));
			webStoreButton.addActionListener(new ActionListener(){
				public void actionPerformed(ActionEvent e){
					openWebStore();
				}
			});
			
			final JButton okButton;
			purchaseFrame.add(okButton = new JButton("OK"), "wrap");
			// Starts disabled. The document listener below enables it only while the fields hold a
			// valid pair.
			okButton.setEnabled(false);
			purchaseFrame.getRootPane().setDefaultButton(okButton);
			
			purchaseFrame.setResizable(false);
			purchaseFrame.setSize(500, 550);
			// Hiding instead of disposing keeps the frame for reuse by the null check above.
			purchaseFrame.setDefaultCloseOperation(JFrame.HIDE_ON_CLOSE);
			
			laterButton.addActionListener(new ActionListener(){
				public void actionPerformed(ActionEvent e){
					purchaseFrame.setVisible(false);
				}
			});
			
			// Text longer than 75 characters is handed to smartPasteSerialAndOrName to extract
			// both fields. Shorter text falls through to a normal paste into the target text
			// component. So does a clipboard with no string data, where the exception is logged.
			final Action pasteAction = new AbstractAction(){
				
				private static final long serialVersionUID = 1L;

				public void actionPerformed(ActionEvent e){
					Clipboard clipboard = Toolkit.getDefaultToolkit().getSystemClipboard();

					Transferable clipData = clipboard.getContents(new JTextField());
					String clipboardText = null;
					try {
					  clipboardText = (String) clipData.getTransferData(DataFlavor.stringFlavor);
					  
					  if (clipboardText.length() > 75){ //it's probably the email text, not just a serial number
						  smartPasteSerialAndOrName(nameField, serialNumberArea);
						  return;
					  }
					} catch (Exception ex){
						Logger.getLogger(LicenseManager.class).warn("No usable text on the clipboard", ex);
					}
					
					Action action = new DefaultEditorKit.PasteAction();
					action.actionPerformed(e);
				}
			};
			
			pasteButton.addActionListener(new ActionListener(){
				public void actionPerformed(ActionEvent e){
					pasteAction.actionPerformed(e);
				}
			});

			// Only on Mac does the dialog get its own menu bar. Its Paste command maps to
			// pasteAction and every other command maps to null.
			if (Mathemania.isMac()){
				purchaseFrame.setJMenuBar(Mathemania.getInstance().createMenuBar(new ActionDelegate(){
					public Action getActionForCommand(String command){
						if (command.equals("Paste")){
							return pasteAction;
						}

						return null;
					}
				}));
			}
			// "paste-from-clipboard" is the action name Swing's text components bind to the paste
			// key, so keyboard paste in either field runs pasteAction.
			nameField.getActionMap().put("paste-from-clipboard", pasteAction);
			serialNumberArea.getActionMap().put("paste-from-clipboard", pasteAction);
			
			DocumentListener documentChangeListener = new DocumentListener(){
				public void changedUpdate(DocumentEvent e){
					verifyAndEnable();
				}

				private void verifyAndEnable(){
					// Runs a full verification on every insert, removal or attribute change. The
					// OK state therefore always matches the trimmed text.
					okButton.setEnabled(verifySerialNumber(nameField.getText().trim(), serialNumberArea.getText().trim()));
				}

				public void insertUpdate(DocumentEvent e){
					verifyAndEnable();
				}

				public void removeUpdate(DocumentEvent e){
					verifyAndEnable();
				}
			};
			
			okButton.addActionListener(new ActionListener(){
				public void actionPerformed(ActionEvent e){
					String name = nameField.getText().trim();
					String serial = serialNumberArea.getText().trim();
					
					// Verifies again before storing, and saves the trimmed values.
					if (verifySerialNumber(name, serial)){
						Preferences prefs = Preferences.userNodeForPackage(Mathemania.class);
						prefs.put("serial", serial);
						prefs.put("name", name);
						
						purchaseFrame.setVisible(false);
					}
				}
			});
			
			// The listeners are attached before the fields are pre-filled. This way the stored
			// name and serial immediately decide whether OK is enabled.
			nameField.getDocument().addDocumentListener(documentChangeListener);
			serialNumberArea.getDocument().addDocumentListener(documentChangeListener);
			
			nameField.setText(getSerialName());
			serialNumberArea.setText(getSerial());
		}
		
		WindowManager.centerFrame(purchaseFrame);
		purchaseFrame.setVisible(true);
		purchaseFrame.toFront();
	}
	
	/**
	 * Each field is overwritten only if its value was found in the clipboard text. An error dialog
	 * appears only when the clipboard is unreadable or neither value is found.
	 */
	protected static void smartPasteSerialAndOrName(JTextComponent nameField, JTextComponent serialNumberArea){
		Clipboard clipboard = Toolkit.getDefaultToolkit().getSystemClipboard();

		Transferable clipData = clipboard.getContents(new JTextField());
		String clipboardText = null;
		try {
		  clipboardText = (String) clipData.getTransferData(DataFlavor.stringFlavor);
		} catch (Exception ex){
			Logger.getLogger(LicenseManager.class).warn("No usable text on the clipboard", ex);
		}
		
		if (clipboardText != null){
			String name = getNameFromText(clipboardText);
			// The name is extracted first because the serial search verifies candidates against
			// it.
			String serial = getSerialFromText(clipboardText, name);
			
			if (name != null){
				nameField.setText(name);
			}
			if (serial != null){
				serialNumberArea.setText(serial);
			}
			if (name != null || serial != null){
				return;
			}
		}
		
		JOptionPane.showMessageDialog(null, "Your license information is not on the clipboard.\nPlease copy the original email using the instructions in the email.",
				"No License on Clipboard", JOptionPane.ERROR_MESSAGE);
	}

	/**
	 * Runs two passes from the first "License Serial:" label, looking at most 256 characters past
	 * it. The first pass ends the serial at the first line break where the text so far verifies
	 * against name. If name is null, that pass never matches. The second pass instead ends it at a
	 * blank line. The result keeps only letters, digits and hyphens, or is null if neither pass
	 * finds an end.
	 */
	private static String getSerialFromText(String clipboardText, String name) {

		int startPosition = 0;
		boolean verifyMode = true;
		
		while(true){
			String soughtText = "License Serial:";
			startPosition = clipboardText.indexOf(soughtText, startPosition);
			if (startPosition == -1){
				break;
			}
			
			int start = startPosition + soughtText.length();
			// Zero means no end was found. A real end can't be zero, because start is always at
			// least the label's length.
			int end = 0;
			
			for (int i = start; i < clipboardText.length() && i < start + 256; i++){
				char c = clipboardText.charAt(i);
				if (c == '\r' || c == '\n'){
					if (verifyMode){
						if (verifySerialNumber(name, clipboardText.substring(start, i))){
							end = i;
							break;
						}
					} else {
						boolean doubleReturn = false;
						String serial = clipboardText.substring(start, i);
						
						// Walks back over trailing whitespace. A '\n' found before any visible
						// character means the current line break closes a blank line. For example,
						// "License Serial: AB\n\nX" ends at the second '\n' and yields "AB".
						for (int j = serial.length() - 1; j >= 0; j--){
							char c2 = serial.charAt(j);
							if (c2 == '\n'){
								doubleReturn = true;
								break;
							}
							if (!Character.isWhitespace(c2)){
								break;
							}
						}
						
						if (doubleReturn){
							end = i;
							break;
						}
					}
				}
			}
			
			// Stripping removes the leading space, line breaks and any other punctuation the email
			// text wrapped around the serial.
			if (end != 0){
				String serial = clipboardText.substring(start, end);
				return serial.replaceAll("[^a-zA-Z0-9\\-]", "");
			}
			
			if (verifyMode){ //retry, ending the serial at a blank line instead of verifying it
				verifyMode = false;
				startPosition = 0;
				continue;
			}
			
			return null;
		}
		
		return null;
	}

	/**
	 * Returns the trimmed rest of the line after the first "License Name:" that has non-blank
	 * text. Empty occurrences are skipped, so "License Name:\nLicense Name: abc" yields "abc".
	 * Returns null if there is no such occurrence.
	 */
	private static String getNameFromText(String clipboardText) {
		int startPosition = 0;
		
		while(true){
			String soughtText = "License Name:";
			startPosition = clipboardText.indexOf(soughtText, startPosition);
			if (startPosition == -1){
				break;
			}
			
			String foundName = "";
			for (int i = startPosition + soughtText.length(); i < clipboardText.length(); i++){
				char c = clipboardText.charAt(i);
				if (c != '\r' && c != '\n'){
					foundName += c;
				} else {
					break;
				}
			}
			
			if (foundName.trim().length() > 0){
				return foundName.trim();
			}
			
			// Moving past the label keeps the next indexOf from finding the same occurrence again.
			startPosition += soughtText.length();
		}
		
		return null;
	}
}
