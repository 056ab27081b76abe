/*
 * Stand-in for the SwingHelper JXLayer component: it holds one view, filling the layer, and paints
 * it through the installed painter. A painter that calls the layer's paint gets the plain view
 * painted; with no painter the view paints as usual.
 */
package org.jdesktop.swinghelper.layer;

import java.awt.BorderLayout;
import java.awt.Graphics;
import java.awt.Graphics2D;

import javax.swing.JComponent;

import org.jdesktop.swinghelper.layer.painter.Painter;

public class JXLayer<V extends JComponent> extends JComponent {
	private static final long serialVersionUID = 1L;
	private Painter<V> painter;
	private boolean painting;

	public JXLayer(V view) {
		setLayout(new BorderLayout());
		add(view);
	}

	public Painter<V> getPainter() {
		return painter;
	}

	public void setPainter(Painter<V> painter) {
		this.painter = painter;
		repaint();
	}

	@Override
	public void paint(Graphics g) {
		if (painter == null || painting) {
			super.paint(g);
			return;
		}
		painting = true;
		try {
			painter.paint((Graphics2D) g, this);
		} finally {
			painting = false;
		}
	}
}
