/*
 * Stand-in for Cocoa's NSString as the Telvitra bridge hands it over (see org.telvitra.Telvitra):
 * it holds a Java string.
 */
package org.telvitra.cocoa.foundation;

import org.telvitra.NSObject;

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
