/*
 * Java view of NSArray through Rococoa: CLASS builds arrays from objects; instances give count and
 * elements.
 */
package org.rococoa.cocoa.foundation;

import org.rococoa.NSClass;
import org.rococoa.NSObject;
import org.rococoa.Rococoa;

public interface NSArray extends NSObject {
    public interface _Class extends NSClass {
        NSArray arrayWithObjects(NSObject ... args);
    }
    NSArray._Class CLASS = Rococoa.createClass("NSArray", NSArray._Class.class);
    int count();
    NSObject objectAtIndex(int index);
    NSObject lastObject();
}
