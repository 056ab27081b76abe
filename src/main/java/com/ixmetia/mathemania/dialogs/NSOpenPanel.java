package com.ixmetia.mathemania.dialogs;

import org.telvitra.NSClass;
import org.telvitra.NSObject;
import org.telvitra.Telvitra;
import org.telvitra.RunOnMainThread;
import org.telvitra.cocoa.foundation.NSArray;
import org.telvitra.cocoa.foundation.NSString;

/**
 * Cocoa's open panel. runModalForTypes returns NSSavePanel.NSOKButton when a file was chosen.
 */
@RunOnMainThread
public interface NSOpenPanel extends NSObject {

	public static final NSOpenPanel._Class CLASS = Telvitra.createClass("NSOpenPanel", NSOpenPanel._Class.class);

	public int runModalForTypes(NSArray fileTypes);

	public NSString filename();

	@RunOnMainThread
	interface _Class extends NSClass{
		/**
		 * Each call returns a fresh panel.
		 */
		public NSOpenPanel openPanel();
	}

}
