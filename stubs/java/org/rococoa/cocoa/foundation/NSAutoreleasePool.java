/*
 * Stand-in for Cocoa's NSAutoreleasePool as the Rococoa bridge hands it over (see
 * org.rococoa.Rococoa): without Cocoa there is nothing to release.
 */
package org.rococoa.cocoa.foundation;

import org.rococoa.NSObject;

public class NSAutoreleasePool implements NSObject {
	public static NSAutoreleasePool new_() {
		return new NSAutoreleasePool();
	}

	public void release() {
	}
}
