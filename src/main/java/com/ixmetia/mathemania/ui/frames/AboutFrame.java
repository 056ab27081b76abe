package com.ixmetia.mathemania.ui.frames;

import com.ixmetia.mathemania.ui.Mathemania;
import com.ixmetia.mathemania.ui.WindowManager;

import java.awt.Font;
import java.awt.event.WindowAdapter;
import java.awt.event.WindowEvent;
import java.io.InputStream;

import javax.swing.JFrame;
import javax.swing.JLabel;
import javax.swing.JScrollPane;
import javax.swing.JTextPane;
import javax.swing.SwingUtilities;
import javax.swing.text.rtf.RTFEditorKit;

import net.miginfocom.swing.MigLayout;

import org.apache.log4j.Logger;

public class AboutFrame extends AbstractFrame
{
	public AboutFrame()
	{
		super("About Mathemania");
		
		// Create the About panel
		if(Mathemania.isMac())
			setJMenuBar(Mathemania.getInstance().createMenuBar(null));
		
		// Insets run top, left, bottom, right: 20 above and below, none at the sides.
		getContentPane().setLayout(new MigLayout("ins 20 0 20 0, fill"));
		
		JLabel iconLabel = new JLabel(Mathemania.getInstance().getSmallerAppIcon());
		getContentPane().add(iconLabel, "alignx center, wrap");
		
		JLabel mathemaniaLabel = new JLabel("Mathemania");
		// All labels reuse the default label font family and change only style and size (bold 15,
		// plain 11, plain 10).
		String family = mathemaniaLabel.getFont().getFamily();
		mathemaniaLabel.setFont(new Font(family, Font.BOLD, 15));
		getContentPane().add(mathemaniaLabel, "alignx center, wrap");
		
		JLabel versionLabel = new JLabel("Version " + Mathemania.getVersion() + " (" + Mathemania.getBuild() + ")");
		versionLabel.setFont(new Font(family, Font.PLAIN, 11));
		getContentPane().add(versionLabel, "alignx center, wrap");
		
		JTextPane textPane = new JTextPane();
		RTFEditorKit editorKit = new RTFEditorKit();
		// Resolved relative to this class's package; if reading fails the exception is logged and
		// the pane stays empty.
		InputStream input = getClass().getResourceAsStream("about.rtf");

		// Create the About text view
		try {
			editorKit.read(input, textPane.getDocument(), 0);
			input.close();
		} catch(Exception e) {
			Logger.getLogger(getClass()).error("About text loading error", e);
		}
		
		textPane.setEditable(false);
		// Moves the caret to the start so the scroll pane opens at the top of the text.
		textPane.setCaretPosition(0);
		
		JScrollPane scrollPane = new JScrollPane(textPane);
		getContentPane().add(scrollPane, "gap 0, growx, growy, wrap");
		
		JLabel copyrightLabel = new JLabel("Copyright © 2001-2008 Sample Works.");
		copyrightLabel.setFont(new Font(family, Font.PLAIN, 10));
		getContentPane().add(copyrightLabel, "alignx center, flowy, split 2");
		copyrightLabel = new JLabel("All rights reserved.");
		copyrightLabel.setFont(new Font(family, Font.PLAIN, 10));
		getContentPane().add(copyrightLabel, "alignx center, gap 0 0 0 0, wrap");
		
		// Size is set before centering because centerFrame reads getSize.
		setSize(286,405);

		WindowManager.centerFrame(this);

		this.setResizable(false);

		addWindowListener(new WindowAdapter() {
			public void windowClosing(WindowEvent e) {
				AboutFrame.this.dispose();
			}
		});
	}
	
	/** For testing purposes only */
	public static void main(String arg[])
	{
		SwingUtilities.invokeLater(new Runnable() 
		{
			public void run()
			{
				new Mathemania();
				
				AboutFrame frame = new AboutFrame();
				// The test window ends the JVM on close.
				frame.setDefaultCloseOperation(JFrame.EXIT_ON_CLOSE);
				frame.setVisible(true);
			}
		});
	}
}
