package com.ixmetia.mathemania.dialogs;

import javax.swing.JFrame;
import javax.swing.SwingUtilities;

import org.rococoa.cocoa.foundation.NSArray;
import org.rococoa.cocoa.foundation.NSAutoreleasePool;
import org.rococoa.cocoa.foundation.NSString;

/**
 * This class demonstrates popping up various native dialogs using java invoking Native Objective-C methods.  
 */
public class NativeDialogs {

	public enum Choice {
		SAVE, DONTSAVE, CANCEL
	}

	public static void main(String[] args) {

		// The dialogs run on the Swing event thread. The pool encloses them so that objects
		// autoreleased during the calls are freed when it is released.
		SwingUtilities.invokeLater(new Runnable() {
			public void run() {
				// Create a Java frame.
				JFrame frame = new JFrame();
				frame.setVisible(true);
				// Push an autorelease pool on the stack.
				NSAutoreleasePool pool = NSAutoreleasePool.new_();

				// Pop up a file open dialog, with txt files.
				openDialog("txt");

				// Pop up a file save dialog.
				saveDialog("txt");

				// Pop up a dialog asking whether to save changes to the document "Untitled".
				System.out.println(confirmBox("Untitled"));

				// Release the autorelease pool.
				pool.release();
			}
		});
	}

	public static Choice confirmBox(String documentTitle) {
		NSAlert alert = NSAlert.CLASS
				.alertWithMessageText_defaultButton_alternateButton_otherButton_informativeTextWithFormat(NSString
						.stringWithString("Do you want to save the changes you made in the document \""
								+ documentTitle + "\"?"), NSString.stringWithString("Save"), NSString
						.stringWithString("Don't Save"), NSString.stringWithString("Cancel"), NSString
						.stringWithString("Your changes will be lost if you don't save them."));
		int intResult = alert.runModal();

		System.out.println("Return code: " + intResult);

		// 0 maps to DONTSAVE and -1 to CANCEL. Any other return code, 1 included, maps to SAVE.
		if (intResult == NSAlert.NSAlertAlternateReturn) {
			return Choice.DONTSAVE;
		} else if (intResult == NSAlert.NSAlertOtherReturn) {
			return Choice.CANCEL;
		} else
			return Choice.SAVE;

	}

	public static String saveDialog(String filetype) {
		// Create a save dialog box.
		NSSavePanel panel = NSSavePanel.CLASS.savePanel();
		// The chosen name is given this file type's extension.
		panel.setRequiredFileType(NSString.stringWithString(filetype));

		// Pop the dialog up and keep the button that closed it.
		int button = panel.runModal();

		// Get the file name that the user specified.
		NSString filename = panel.filename();

		// The file name is read even when the panel was cancelled, but it is returned only on OK
		// (1); otherwise the result is null.
		if (button == NSSavePanel.NSOKButton)
			return filename.toString();
		else
			return null;
	}

	public static String openDialog(String filetype) {

		// Create an open dialog box.
		NSOpenPanel panel = NSOpenPanel.CLASS.openPanel();

		// Pop the dialog up and keep the button that closed it.
		NSArray fileTypes = NSArray.CLASS.arrayWithObjects(NSString.stringWithString(filetype), null);
		// The trailing null ends the nil-terminated argument list, so only the one file type is
		// offered.
		int button = panel.runModalForTypes(fileTypes);

		// Get the file name that the user specified.
		NSString filenameAsNSString = panel.filename();

		// OK is 1; any other button returns null.
		if (button == NSSavePanel.NSOKButton)
			return filenameAsNSString.toString();
		else
			return null;

	}

}
