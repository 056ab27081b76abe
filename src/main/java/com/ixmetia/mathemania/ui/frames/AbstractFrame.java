package com.ixmetia.mathemania.ui.frames;

import com.ixmetia.mathemania.ui.Mathemania;

import javax.swing.JFrame;

/**
 * Base window of the application. It is disposed when closed and, off the Mac, carries the
 * application's icon.
 */
public class AbstractFrame extends JFrame {
	private static final long serialVersionUID = 1L;

	public AbstractFrame() {
		this("");
	}

	public AbstractFrame(String title) {
		super(title);
		setDefaultCloseOperation(DISPOSE_ON_CLOSE);
		if (!Mathemania.isMac()) {
			setIconImage(Mathemania.getInstance().getSmallerAppIcon().getImage());
		}
	}
}
