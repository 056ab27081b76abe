/*
 * Stand-in for Cocoa's NSString as the Rococoa bridge hands it over (see org.rococoa.Rococoa):
 * it holds a Java string.
 */
package org.rococoa.cocoa.foundation;

import org.rococoa.NSObject;

public class NSString implements NSObject {
	private final String string;

	private NSString(String string) {
		this.string = string;
	}

	public static NSString stringWithString(String string) {
		return new NSString(string);
	}

	@Override
	public String toString() {
		return string;
	}
}
