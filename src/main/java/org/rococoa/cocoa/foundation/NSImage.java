package org.rococoa.cocoa.foundation;

import org.rococoa.NSObject;

/**
 * Java view of NSImage for resizing and TIFF export as NSData.
 */
public interface NSImage extends NSObject {
    void setScalesWhenResized(boolean b);
    void setSize(NSSize size);
    NSData TIFFRepresentation();
}
