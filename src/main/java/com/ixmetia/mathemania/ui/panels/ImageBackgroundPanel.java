/*
 * Paints a shared, lazily built background image at partial opacity behind the panel's children.
 * The image is the application icon, loaded fully with a MediaTracker, copied into an ARGB buffer
 * and scaled smoothly to a height of 400 with its aspect ratio kept. It is cached in a static
 * field, so every instance reuses the first one built. setAlpha changes the opacity used on the
 * next paint.
 */
package com.ixmetia.mathemania.ui.panels;

import com.ixmetia.mathemania.ui.Mathemania;

import java.awt.AlphaComposite;
import java.awt.Graphics;
import java.awt.Graphics2D;
import java.awt.Image;
import java.awt.MediaTracker;
import java.awt.image.BufferedImage;

import javax.swing.JComponent;
import javax.swing.JPanel;

/**
 * Adorns the panel with a nice background image.
 *
 */
public class ImageBackgroundPanel extends JPanel {
	private static final long serialVersionUID = 1L;
	private float alpha = 0.4f;
	
	private static final int DESIRED_HEIGHT = 400;
	private static Image backgroundImage = null;
	
	public ImageBackgroundPanel() {
		setOpaque(false);
	}
	@Override
	protected void paintComponent(Graphics g) {
		// Centres the 400-pixel image vertically, e.g. a 600-pixel panel gives (600 - 400) / 2 =
		// 100; a panel shorter than 400 gives a negative offset and clips top and bottom.
		int offset = (getHeight() - DESIRED_HEIGHT) / 2;
		Graphics2D g2d = (Graphics2D) g.create();
		AlphaComposite ac = AlphaComposite.getInstance(AlphaComposite.SRC_OVER, alpha);
		g2d.setComposite(ac);
		g2d.drawImage(getBackgroundImage(this), 16, offset, null);
		g2d.dispose();
		super.paintComponent(g);  // do this AFTER drawing the background, so any sub-components appear over the background image
	}
	/**
	 * Synchronized on the class so only one thread builds the cached image.
	 */
	private static synchronized Image getBackgroundImage(JComponent component) {
		if (backgroundImage == null) {
			Image image = Mathemania.getInstance().getAppIcon().getImage();
			MediaTracker tracker = new MediaTracker(component);
			tracker.addImage(image, 0);
			try {
				tracker.waitForAll();
			} catch (InterruptedException e) {
				throw new RuntimeException("Unable to load background image", e);
			}
			// Multiplies before dividing to keep integer precision, e.g. a 512x256 icon gives 512
			// * 400 / 256 = 800.
			int desiredWidth = image.getWidth(null) * DESIRED_HEIGHT / image.getHeight(null);
			BufferedImage image2 = new BufferedImage(image.getWidth(null), image.getHeight(null), BufferedImage.TYPE_INT_ARGB);
			Graphics2D g2d = image2.createGraphics();
			g2d.drawImage(image, 0, 0, null);
			g2d.dispose();
			
			// scale the copied icon smoothly to the desired height, keeping its aspect ratio
			backgroundImage = image2.getScaledInstance(desiredWidth, DESIRED_HEIGHT, Image.SCALE_SMOOTH);			
		}
		return backgroundImage;
	}
	public float getAlpha() {
		return alpha;
	}
	public void setAlpha(float alpha) {
		this.alpha = alpha;
	}
}
