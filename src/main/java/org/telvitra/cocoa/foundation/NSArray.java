package org.telvitra.cocoa.foundation;

import org.telvitra.NSClass;
import org.telvitra.NSObject;
import org.telvitra.Telvitra;

public interface NSArray extends NSObject {
    public interface _Class extends NSClass {
        /**
         * Objects are passed as Java varargs.
         */
        NSArray arrayWithObjects(NSObject ... args);
    }
    /**
     * Proxy for the Objective-C class; factory methods are called through it.
     */
    NSArray._Class CLASS = Telvitra.createClass("NSArray", NSArray._Class.class);
    int count();
    NSObject objectAtIndex(int index);
    NSObject lastObject();
}
