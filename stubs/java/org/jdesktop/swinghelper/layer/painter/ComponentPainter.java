/*
 * Stand-in for the SwingHelper JXLayer painter that paints a component over the layer (see
 * JXLayer), at the alpha its model holds.
 */
package org.jdesktop.swinghelper.layer.painter;

import java.awt.AlphaComposite;
import java.awt.Graphics2D;

import javax.swing.JComponent;

import org.jdesktop.swinghelper.layer.JXLayer;

public class ComponentPainter<V extends JComponent> implements Painter<V> {
	public static class Model {
		private float alpha = 1f;

		public float getAlpha() {
			return alpha;
		}

		public void setAlpha(float alpha) {
			this.alpha = alpha;
		}
	}

	private final Model model = new Model();
	private JComponent component;

	public Model getModel() {
		return model;
	}

	public void setComponent(JComponent component) {
		this.component = component;
	}

	public void paint(Graphics2D g2d, JXLayer<V> layer) {
		layer.paint(g2d);
		if (component != null) {
			Graphics2D g = (Graphics2D) g2d.create();
			g.setComposite(AlphaComposite.getInstance(AlphaComposite.SRC_OVER, model.getAlpha()));
			component.paint(g);
			g.dispose();
		}
	}
}
