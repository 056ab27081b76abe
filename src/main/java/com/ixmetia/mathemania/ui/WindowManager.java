/*
 * Builds and serves a Window menu and its actions over every AWT Frame in the process, found
 * through Frame.getFrames instead of a list kept here. The static instance is added as menu
 * listener, so the menu is rebuilt each time it is opened, with one check item per visible frame
 * and the active frame ticked. The action objects are made once in the constructor and reused on
 * every rebuild. Each action finds its target through getActiveFrame when it runs. Static helpers
 * toggle zoom, center windows, list visible frames and exit once no frame is visible.
 */
package com.ixmetia.mathemania.ui;

import com.ixmetia.mathemania.ui.frames.SheetFrame;

import java.awt.Dimension;
import java.awt.Frame;
import java.awt.KeyboardFocusManager;
import java.awt.Toolkit;
import java.awt.Window;
import java.awt.event.ActionEvent;
import java.awt.event.ActionListener;
import java.awt.event.KeyEvent;
import java.awt.event.WindowEvent;
import java.awt.event.WindowListener;
import java.beans.PropertyChangeEvent;
import java.beans.PropertyChangeListener;
import java.util.ArrayList;
import java.util.List;

import javax.swing.AbstractAction;
import javax.swing.Action;
import javax.swing.JCheckBoxMenuItem;
import javax.swing.JFrame;
import javax.swing.JMenu;
import javax.swing.KeyStroke;
import javax.swing.event.MenuEvent;
import javax.swing.event.MenuListener;

import org.apache.log4j.Logger;

public class WindowManager implements MenuListener
{
	/**
	 * Created when the class loads, so its constructor has already built the actions before anyone
	 * calls getInstance.
	 */
	private static WindowManager instance = new WindowManager();
	
	public WindowManager() {
		createActions();
	}
	
	// Finds the active window
	public static Frame getActiveFrame()
	{
		// Frame.getFrames can include hidden frames, so the single-frame fallback below may return
		// a frame that is not shown; with two or more frames and none active the result is null.
		Frame[] frames = Frame.getFrames();
		for(Frame frame : frames)
			if(frame.isActive())
				return frame;
		
		if(frames.length == 1)
			return frames[0];
		return null;
	}
	
	public static List<SheetFrame> getSheetFrameList()
	{
		List<SheetFrame> sheets = new ArrayList<SheetFrame>();
		// Only visible frames are scanned, so hidden SheetFrames are left out; order follows
		// Frame.getFrames.
		for(Frame frame : getVisibleFrames())
			if(frame instanceof SheetFrame)
				sheets.add((SheetFrame)frame);
		return sheets;
	}
	
	// Retrieve the singleton window manager
	public static WindowManager getInstance()
	{
		return instance;
	}
	
	/*
	 * All the zooming functions
	 */
	public static void performZoom(Frame frame)
	{
		// Tests both maximize bits together: from NORMAL (mask gives 0) the frame is maximized,
		// while a frame maximized only horizontally (mask nonzero) is set back to NORMAL, as is a
		// fully maximized one.
		if((frame.getExtendedState() & Frame.MAXIMIZED_BOTH) == 0)
			frame.setExtendedState(Frame.MAXIMIZED_BOTH);
		else
			frame.setExtendedState(Frame.NORMAL);
	}
	
	public static Frame[] getVisibleFrames()
	{
		Frame[] frames = Frame.getFrames();
		List<Frame> framesList = new ArrayList<Frame>();
		for (Frame element: frames) {
			if (element.isVisible())
				framesList.add(element);
		}
		return framesList.toArray(new Frame[framesList.size()]);
	}
	
	/*
	 * Attempts to quit Java by calling System.exit(0) if no
	 * windows are visible.
	 */
	public static void quitApplicationIfAllWindowsClosed() {
		Frame[] visibleFrames = getVisibleFrames();
		// Exits with status 0 only when nothing is visible; otherwise each blocking title is
		// logged at debug level and the application keeps running.
		if (visibleFrames.length == 0) {
			System.exit(0);
		} else {
			for (Frame frame : visibleFrames) {
				Logger.getLogger(WindowManager.class).debug("Window preventing application exit: "
								+ frame.getTitle());
			}
		}
	}

	@SuppressWarnings("serial")
	public void repopulateWindowMenu(JMenu windowMenu) {
		// menuSelected calls this on every open, so everything is cleared first; without removeAll
		// the fixed actions and frame items would pile up.
		windowMenu.removeAll();
		windowMenu.add(minimizeWindowAction);
		windowMenu.add(zoomWindowAction);
		windowMenu.add(cycleWindowsAction);
		windowMenu.addSeparator();
		windowMenu.add(bringToFrontAction);
		windowMenu.addSeparator();
	
		final Frame activeFrame = getActiveFrame();
		for (final Frame frame : getVisibleFrames()) {
			// The active frame is found once before the loop and compared by identity, so at most
			// one item is ticked.
			JCheckBoxMenuItem item = new JCheckBoxMenuItem(frame.getTitle(), frame == activeFrame);
			item.addActionListener(new ActionListener() {
				public void actionPerformed(ActionEvent evt) {
					// Restores a minimized frame first, since toFront alone would leave it
					// iconified.
					if(frame.getState() == JFrame.ICONIFIED) frame.setState(JFrame.NORMAL);
					frame.toFront();
				}
			});
			windowMenu.add(item);
		}
	} 
	
	private Logger logger = Logger.getLogger(getClass());
	
	/*
	 * Implement the MenuListener Interface
	 */
	public void menuCanceled(MenuEvent e) { }
	public void menuDeselected(MenuEvent e) { } 
	public void menuSelected(MenuEvent e) { 
		// The cast relies on this listener being added only to JMenus, as createWindowMenu does.
		repopulateWindowMenu((JMenu) e.getSource()); 
	}

	public JMenu createWindowMenu() {
		JMenu windowMenu = new JMenu("Window");
		repopulateWindowMenu(windowMenu);
		// Adds the singleton, not this object, so later rebuilds use the singleton's actions.
		windowMenu.addMenuListener(getInstance());
		return windowMenu;
	}
	
	
	// Window Actions
	private Action minimizeWindowAction;
	private Action zoomWindowAction;
	/**
	 * Not put in the Window menu; it is handed out only through getCloseWindowAction.
	 */
	private Action closeWindowAction;
	private Action cycleWindowsAction;
	private Action bringToFrontAction;
	
	@SuppressWarnings("serial")
	private void createActions() { 
		// Create the Close Action
		closeWindowAction = new AbstractAction() {
			{
				// The menu items read isEnabled again when the active window changes
				KeyboardFocusManager.getCurrentKeyboardFocusManager().addPropertyChangeListener("activeWindow", new PropertyChangeListener() {
					public void propertyChange(PropertyChangeEvent evt) {
						// isEnabled is computed, not stored through setEnabled, so nothing else
						// would tell bound components that its value changed.
						firePropertyChange("enabled", null, isEnabled());
					}
				});
			}
			
			public void actionPerformed(ActionEvent e) {
				// Looked up when the action fires, so the shortcut acts on whichever frame is
				// active at that moment.
				Frame frame = getActiveFrame();
				// Notify the listeners as if the window were being closed
				for(WindowListener listener : frame.getWindowListeners())
					listener.windowClosing(new WindowEvent(frame, WindowEvent.WINDOW_CLOSING));
				// JFrames set to dispose on close are disposed explicitly
				if((frame instanceof JFrame) && (((JFrame)frame).getDefaultCloseOperation() == JFrame.DISPOSE_ON_CLOSE))
					frame.dispose();
			}
			
			@Override
			public boolean isEnabled() {
				Frame frame = getActiveFrame();
				return frame != null;
			}
		};
		closeWindowAction.putValue(Action.NAME, "Close");
		closeWindowAction.putValue(Action.ACCELERATOR_KEY, KeyStroke.getKeyStroke(KeyEvent.VK_W, Mathemania.SHORTCUT_MODIFIER));
		
		// Create the Zoom Action
		zoomWindowAction = new AbstractAction() { 
			public void actionPerformed(ActionEvent e) { 
				Frame frame = getActiveFrame();
				// Checks isEnabled again, so a call made while the frame is minimized or fixed in
				// size does nothing.
				if(frame != null && isEnabled())
					performZoom(frame);
				}
			
			@Override
			public boolean isEnabled() {
				Frame frame = getActiveFrame();
				// False when no frame is active, the active frame has its ICONIFIED bit set, or it
				// cannot be resized.
				return (frame != null) && 
						((frame.getExtendedState() & JFrame.ICONIFIED) == 0) && 
						frame.isResizable();
			}
		};
		zoomWindowAction.putValue(Action.NAME, "Zoom");

		// Create the Minimize Action
		minimizeWindowAction = new AbstractAction() { 
			public void actionPerformed(ActionEvent e) { 
				Frame frame = getActiveFrame();
				if(frame != null && isEnabled())
					frame.setExtendedState(Frame.ICONIFIED); 
			}
			
			@Override
			public boolean isEnabled() {
				Frame frame = getActiveFrame();
				return (frame != null) && ((frame.getExtendedState() & JFrame.ICONIFIED) == 0);
			}
		};
		minimizeWindowAction.putValue(Action.NAME, "Minimize");
		minimizeWindowAction.putValue(Action.ACCELERATOR_KEY, KeyStroke.getKeyStroke(KeyEvent.VK_M, Mathemania.SHORTCUT_MODIFIER));
		
		// Create the Bring All to Front Action
		bringToFrontAction = new AbstractAction() {
			public void actionPerformed(ActionEvent e) { 
				// Saves the active frame before raising every visible frame, then raises it again
				// so it ends on top rather than the last frame in getFrames order.
				Frame frame = getActiveFrame();
				for(Frame window : getVisibleFrames())
					window.toFront();
				if(frame != null)
					frame.toFront();
			}
		};
		bringToFrontAction.putValue(Action.NAME, "Bring All to Front");
		
		// Create the Cycle Through Windows Action
		cycleWindowsAction = new AbstractAction() {
			public void actionPerformed(ActionEvent e) {
				Frame frame = getActiveFrame();
				Frame[] frames = getVisibleFrames();
				
				if(frames.length == 0)
					return;
				
				// Finds the active frame's index and steps to the next one, wrapping around: with
				// 3 frames and the active one at index 2, i becomes 3, then 0. If no frame is
				// active, i ends at 3, becomes 4, then 1.
				int i = 0;
				while(i < frames.length && frames[i] != frame)
					i++;
				i++;
				while(i >= frames.length)
					i -= frames.length;
				if(i >= 0)
					frames[i].toFront();
			}
		};
		cycleWindowsAction.putValue(Action.NAME, "Cycle Through Windows");
		cycleWindowsAction.putValue(Action.ACCELERATOR_KEY, KeyStroke.getKeyStroke(KeyEvent.VK_BACK_QUOTE, Mathemania.SHORTCUT_MODIFIER));
	}
	
	public Action getCloseWindowAction() {
		return closeWindowAction;
	}
	
	
	public static void centerFrame(final Window frame) {
		Dimension size = frame.getSize();
		Dimension screenSize = Toolkit.getDefaultToolkit().getScreenSize();
	
	    // determine the new location of the window
	    int w = size.width;
	    int h = size.height;
	    // Uses the whole default screen size: a 286x405 window on a 1920x1080 screen is placed at
	    // x=817, y=337 (integer division); a window larger than the screen gets a negative
	    // coordinate.
	    int x = (screenSize.width - w)/2;
	    int y = (screenSize.height - h)/2;
	
	    // move the window
	    frame.setBounds(x, y, w, h);
	}
}
