package com.ixmetia.mathemania.dialogs;

import org.rococoa.NSClass;
import org.rococoa.NSObject;
import org.rococoa.Rococoa;
import org.rococoa.RunOnMainThread;
import org.rococoa.cocoa.foundation.NSString;

/**
 * Rococoa runs every call made through this interface on the main thread, which Cocoa requires for
 * its UI classes.
 */
@RunOnMainThread
public interface NSAlert extends NSObject {

	/**
	 * Alert Button Constants
	 */
	public static final int NSAlertAlternateReturn = 0;
	public static final int NSAlertOtherReturn = -1;
	public static final int NSAlertDefaultReturn = 1;
	
	/**
	 * The class is looked up by its Objective-C name; the varargs after otherButton fill the
	 * informative text.
	 */
	public static final NSAlert._Class CLASS = Rococoa.createClass("NSAlert", NSAlert._Class.class);
	
	public int runModal();
	
	@RunOnMainThread
	interface _Class extends NSClass{
		/**
		 * The message text is the first parameter and is what dictates what is first displayed atop the alert box
		 */
		public NSAlert alertWithMessageText_defaultButton_alternateButton_otherButton_informativeTextWithFormat(NSString messageText, NSString defaultButton, NSString alternateButton, NSString otherButton, NSObject... format);
	}

}
