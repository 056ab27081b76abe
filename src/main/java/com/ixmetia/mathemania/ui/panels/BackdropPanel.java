package com.ixmetia.mathemania.ui.panels;

import java.awt.Color;
import java.awt.Component;
import java.awt.Dimension;
import java.awt.Graphics;
import java.awt.Graphics2D;
import java.awt.Rectangle;
import java.awt.Transparency;
import java.awt.image.BufferedImage;

import javax.swing.JComponent;

import org.apache.log4j.Logger;
import org.jdesktop.swingx.graphics.ShadowRenderer;

/**
 * Backdrop filled with dark grey. Can enable a drop shadow for the
 * sub-views of the panel, too.
 *
 */
public class BackdropPanel extends JComponent {
	private static final long serialVersionUID = 1L;
	private ShadowRenderer renderer;
	private Logger logger = Logger.getLogger(getClass());
	private Dimension shadowImageSourceSize = new Dimension();
	private BufferedImage shadowImage;
	private boolean shadow;
	private boolean makeCompatible;

	public BackdropPanel() {
		// set up the shadow renderer
		renderer = new ShadowRenderer(10, 0.6f, Color.BLACK);
		shadow = true;
		makeCompatible = false;
	}
	
	@Override
	public void paint(Graphics g) {
		// Work on a copy so the colour set here does not carry into the children's painting.
		Graphics2D g2d = (Graphics2D)g.create();
		
		// fill the panel with charcoal grey, to create the "background" texture
		g2d.setColor(Color.DARK_GRAY);
		g2d.fillRect(0, 0, getWidth(), getHeight());
				
		// draw the shadows for each of the sub-views
		if (shadow) {
			for (Component comp : getComponents()) {
				Rectangle bounds = comp.getBounds();
				
				// we create the compatible image here all over again if the bounds have changed
				if (shadowImage == null  || shadowImageSourceSize.width != bounds.width || shadowImageSourceSize.height != bounds.height) {
					BufferedImage image = getGraphicsConfiguration().createCompatibleImage(bounds.width, bounds.height);
					Graphics2D g2 = image.createGraphics();
					// The filled rectangle of the child's size is the silhouette the shadow is
					// cast from.
					g2.setColor(Color.WHITE);
					g2.fillRect(0, 0, bounds.width, bounds.height);
					g2.dispose();
					shadowImageSourceSize = new Dimension(bounds.width, bounds.height);
					BufferedImage tempShadowImage = renderer.createShadow(image);
					
					// Optionally copy the shadow into a translucent image in the format of this
					// panel's graphics configuration.
					if (makeCompatible) {
						shadowImage = getGraphicsConfiguration().createCompatibleImage(
								tempShadowImage.getWidth(), tempShadowImage.getHeight(), Transparency.TRANSLUCENT);
						g2 = shadowImage.createGraphics();
						g2.drawImage(tempShadowImage, 0, 0, null);
						g2.dispose();					
					}
					else
						shadowImage = tempShadowImage;
					logger.debug("Recreating shadow");
				}
				
				// With a shadow size of 10, x is bounds.x - 5 + 5, so the shadow image's corner
				// sits on the child's own corner.
				Rectangle shadowRect = new Rectangle(
						bounds.x - (renderer.getSize() / 2) + 5,
						bounds.y - (renderer.getSize() / 2) + 5, 
						shadowImage.getWidth(), shadowImage.getHeight());		
							
				// actually draw the image
				g2d.drawImage(shadowImage, shadowRect.x, shadowRect.y, null);
			}
		}
		g2d.dispose();
		// Painted after the backdrop and shadows, so the children are drawn over them; this uses
		// the original graphics, not the copy.
		super.paint(g);
	}

	/**
	 * @param shadow the shadow to set
	 */
	public void setShadow(boolean shadow) {
		this.shadow = shadow;
	}

	/**
	 * @return the shadow
	 */
	public boolean isShadow() {
		return shadow;
	}

}
