/*
 * Stand-in for Cocoa's NSSize structure as the Rococoa bridge hands it over (see
 * org.rococoa.Rococoa); only NSImage names it, and nothing creates one here.
 */
package org.rococoa.cocoa.foundation;

public class NSSize {
}
