/*
 * Stand-in for the SwingHelper JXLayer painter type (see JXLayer): paints a layer.
 */
package org.jdesktop.swinghelper.layer.painter;

import java.awt.Graphics2D;

import javax.swing.JComponent;

import org.jdesktop.swinghelper.layer.JXLayer;

public interface Painter<V extends JComponent> {
	void paint(Graphics2D g2d, JXLayer<V> layer);
}
