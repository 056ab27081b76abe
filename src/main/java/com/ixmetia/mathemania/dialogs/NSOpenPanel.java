/*
 * Binds Cocoa's open panel through Rococoa: CLASS.openPanel() gives a panel, runModalForTypes
 * shows it, and filename then reads the chosen path.
 */
package com.ixmetia.mathemania.dialogs;

import org.rococoa.NSClass;
import org.rococoa.NSObject;
import org.rococoa.Rococoa;
import org.rococoa.RunOnMainThread;
import org.rococoa.cocoa.foundation.NSArray;
import org.rococoa.cocoa.foundation.NSString;

/**
 * Cocoa's open panel. runModalForTypes returns NSSavePanel.NSOKButton when a file was chosen.
 */
@RunOnMainThread
public interface NSOpenPanel extends NSObject {

	/**
	 * Built once when the interface loads; with the stub Rococoa, every call on it throws
	 * UnsupportedOperationException.
	 */
	public static final NSOpenPanel._Class CLASS = Rococoa.createClass("NSOpenPanel", NSOpenPanel._Class.class);

	public int runModalForTypes(NSArray fileTypes);

	public NSString filename();

	@RunOnMainThread
	interface _Class extends NSClass{
		public NSOpenPanel openPanel();
	}

}
