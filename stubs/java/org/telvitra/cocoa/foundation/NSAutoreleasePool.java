/*
 * Stand-in for Cocoa's NSAutoreleasePool as the Telvitra bridge hands it over (see
 * org.telvitra.Telvitra): without Cocoa there is nothing to release.
 */
package org.telvitra.cocoa.foundation;

import org.telvitra.NSObject;

public class NSAutoreleasePool implements NSObject {
	public static NSAutoreleasePool new_() {
		return new NSAutoreleasePool();
	}

	public void release() {
	}
}
