package org.rococoa.cocoa.foundation;

import org.rococoa.NSClass;
import org.rococoa.NSObject;
import org.rococoa.Rococoa;

/**
 * Java view of NSMutableArray: CLASS creates one with an initial capacity; instances append
 * objects or strings and read elements by index.
 */
public interface NSMutableArray extends NSObject {
    public interface _Class extends NSClass {
        NSMutableArray arrayWithCapacity(int capacity);
    }
    NSMutableArray._Class CLASS = Rococoa.createClass("NSMutableArray", NSMutableArray._Class.class);
    int count();
    void addObject(NSObject obj);
    void addObject(String obj);
    NSObject objectAtIndex(int index);
}
