/*
 * Shows an explanation text in a fixed-width wrapping label above a small right-aligned Ignore
 * button, over a mostly opaque black fill. setExplanationText replaces the text and re-lays out
 * the panel so its height follows the wrapped lines. Pressing the button hides the panel. main
 * opens one in a frame as a demo.
 */
package com.ixmetia.mathemania.ui.panels;

import java.awt.Color;
import java.awt.FlowLayout;
import java.awt.Graphics;
import java.awt.Graphics2D;
import java.awt.event.ActionEvent;
import java.awt.event.ActionListener;

import javax.swing.JButton;
import javax.swing.JComponent;
import javax.swing.JFrame;
import javax.swing.SwingUtilities;

import net.miginfocom.swing.MigLayout;

import org.jdesktop.swingx.JXLabel;

/**
 * Translucent dark panel that shows a wrapped explanation text and an "Ignore" button.
 *
 */
public class UglinessAssistantPanel extends JComponent {
	private JXLabel explanationLabel;

	public UglinessAssistantPanel() {
		setLayout(new MigLayout());
		explanationLabel = new JXLabel();
		explanationLabel.setLineWrap(true);
		explanationLabel.setForeground(Color.WHITE);
		// "w 250px!" fixes the label width at 250 pixels so long text wraps instead of widening
		// the panel; "wrap" puts the button on the next row.
		add(explanationLabel, "w 250px!, wrap");
		JButton ignoreButton = new JButton("Ignore");
		ignoreButton.putClientProperty("JComponent.sizeVariant", "small");
		ignoreButton.putClientProperty("JButton.buttonType", "square");
		add(ignoreButton, "alignx right");
		ignoreButton.addActionListener(new ActionListener() {
			public void actionPerformed(ActionEvent e) {
				// Hides the whole panel, not just the button; nothing in this class shows it
				// again.
				setVisible(false);
			}
		});
		
		// Non-opaque so Swing paints whatever lies behind first; paintComponent's translucent fill
		// then darkens it.
		setOpaque(false);
	}
	public void setExplanationText(String text) {
		explanationLabel.setText(text);
		revalidate();
	}
	@Override
	protected void paintComponent(Graphics g) {
		Graphics2D g2d = (Graphics2D) g.create();
		// Alpha 0.85 of 1.0 lets 15% of the background show through.
		g2d.setColor(new Color(0, 0, 0, 0.85f));
		g2d.fillRect(0, 0, getWidth(), getHeight());
		super.paintComponent(g2d);
		g2d.dispose();
	}
	public static void main(String[] args) {
		SwingUtilities.invokeLater(new Runnable() {
			@Override
			public void run() {
				JFrame frame = new JFrame();
				UglinessAssistantPanel panel = new UglinessAssistantPanel();
				panel.setExplanationText("This is a test of the emergency broadcast system.  If this were " +
						"a real emergency, fire engines would be screaming by outside your window right now.");
				frame.getContentPane().setLayout(new FlowLayout());
				frame.getContentPane().add(panel);
				frame.setSize(400, 400);
				frame.setDefaultCloseOperation(JFrame.EXIT_ON_CLOSE);
				frame.setVisible(true);
			}
		});
	}

}
