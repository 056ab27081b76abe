/*
 * Stand-in for Cocoa's NSSize structure as the Telvitra bridge hands it over (see
 * org.telvitra.Telvitra); only NSImage names it, and nothing creates one here.
 */
package org.telvitra.cocoa.foundation;

public class NSSize {
}
