package org.rococoa.cocoa.foundation;

import org.rococoa.NSClass;
import org.rococoa.NSObject;
import org.rococoa.Rococoa;

/**
 * Java view of NSDate converting to and from seconds since 1970 as a double, plus its text
 * description.
 */
public interface NSDate extends NSObject {
    public interface _Class extends NSClass {
        NSDate dateWithTimeIntervalSince1970(double d);
    }
    NSDate._Class CLASS = Rococoa.createClass("NSDate", NSDate._Class.class);
    double timeIntervalSince1970();
    String description();
}
