/*
 * Rococoa binding to the Cocoa save panel: callers get a panel from the class object, set its file
 * type, run it modally, then read the filename.
 */
package com.ixmetia.mathemania.dialogs;

import org.rococoa.NSClass;
import org.rococoa.NSObject;
import org.rococoa.Rococoa;
import org.rococoa.RunOnMainThread;
import org.rococoa.cocoa.foundation.NSString;

@RunOnMainThread
public interface NSSavePanel extends NSObject {

	/**
	 * Compared with the int that runModal returns, to tell OK from Cancel.
	 */
	public static int NSOKButton = 1;
	public static int NSCancelButton = 0;
			
	public static final NSSavePanel._Class CLASS = Rococoa.createClass("NSSavePanel", NSSavePanel._Class.class);
	
	public void setRequiredFileType(NSString fileType);

	public int runModal();
	
	public NSString filename();

	@RunOnMainThread
	interface _Class extends NSClass{
		public NSSavePanel savePanel();
	}

}
