package org.telvitra.cocoa.foundation;

import org.telvitra.NSClass;
import org.telvitra.NSObject;
import org.telvitra.Telvitra;

public interface NSMutableArray extends NSObject {
    public interface _Class extends NSClass {
        /**
         * Capacity is an initial size hint; the array still grows as objects are added.
         */
        NSMutableArray arrayWithCapacity(int capacity);
    }
    NSMutableArray._Class CLASS = Telvitra.createClass("NSMutableArray", NSMutableArray._Class.class);
    int count();
    void addObject(NSObject obj);
    /**
     * A Java String is passed to Cocoa as a string object.
     */
    void addObject(String obj);
    NSObject objectAtIndex(int index);
}
