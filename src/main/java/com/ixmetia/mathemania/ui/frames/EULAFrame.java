/*
 * Shows a modal, ownerless license dialog whose text is read from eula.rtf and stores acceptance
 * in user Preferences under the key "eula" for this class's package. showEULA skips the dialog
 * once "yes" is stored. Disagree ends the process with status 0. Closing the window only disposes
 * it and stores nothing, so the dialog appears again the next time showEULA runs.
 */
package com.ixmetia.mathemania.ui.frames;

import com.ixmetia.mathemania.ui.WindowManager;

import java.awt.Frame;
import java.awt.event.ActionEvent;
import java.awt.event.ActionListener;
import java.io.InputStream;
import java.util.prefs.Preferences;

import javax.swing.JButton;
import javax.swing.JDialog;
import javax.swing.JScrollPane;
import javax.swing.JTextPane;
import javax.swing.SwingUtilities;
import javax.swing.text.rtf.RTFEditorKit;

import net.miginfocom.swing.MigLayout;

import org.apache.log4j.Logger;

@SuppressWarnings("serial")
public class EULAFrame extends JDialog
{	
	Logger logger = Logger.getLogger(getClass());
	
	public EULAFrame()
	{
		super((Frame)null, "License Agreement", true);

		getContentPane().setLayout(new MigLayout());
		
		JTextPane textPane = new JTextPane();
		RTFEditorKit editorKit = new RTFEditorKit();
		InputStream input = getClass().getResourceAsStream("eula.rtf");

		// Create the EULA text view
		try {
			editorKit.read(input, textPane.getDocument(), 0);
		} catch(Exception e) {
			logger.error("EULA loading error", e);
		}
		
		textPane.setEditable(false);
		textPane.setCaretPosition(0);
		
		JScrollPane scrollPane = new JScrollPane(textPane);		
		getContentPane().add(scrollPane, "w 500px, h 400px, wrap");
		
		JButton button = new JButton("Disagree");
		button.addActionListener(new ActionListener() {
			public void actionPerformed(ActionEvent e) {
				EULAFrame.this.dispose();
				System.exit(0);
			}
		});
		getContentPane().add(button, "span, split 2, alignx right");
		JButton agree = new JButton("Agree");
		agree.addActionListener(new ActionListener() {
			public void actionPerformed(ActionEvent e) {
				// Must be exactly "yes", the value showEULA compares against.
				Preferences.userNodeForPackage(EULAFrame.class).put("eula", "yes");
				EULAFrame.this.dispose();
			}
		});
		getContentPane().add(agree, "alignx right");
		
		setResizable(false);
		setDefaultCloseOperation(JDialog.DISPOSE_ON_CLOSE);
		pack();
		WindowManager.centerFrame(this);
		// Enter triggers Agree.
		getRootPane().setDefaultButton(agree);
		// The dialog is modal, so this call returns only after it is disposed.
		setVisible(true);
	}
	
	public static void showEULA()
	{
		// An absent key reads as "no", so the dialog is shown.
		if(Preferences.userNodeForPackage(EULAFrame.class).get("eula", "no").equals("yes")) return;
		new EULAFrame();
	}
	
	/** For testing purposes only */
	public static void main(String arg[])
	{
		SwingUtilities.invokeLater(new Runnable() 
		{
			public void run()
			{
				new EULAFrame();
			}
		});
	}
}
