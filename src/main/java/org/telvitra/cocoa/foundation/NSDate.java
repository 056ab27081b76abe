package org.telvitra.cocoa.foundation;

import org.telvitra.NSClass;
import org.telvitra.NSObject;
import org.telvitra.Telvitra;

public interface NSDate extends NSObject {
    public interface _Class extends NSClass {
        /**
         * Takes seconds since the Unix epoch; the double allows fractions.
         */
        NSDate dateWithTimeIntervalSince1970(double d);
    }
    NSDate._Class CLASS = Telvitra.createClass("NSDate", NSDate._Class.class);
    double timeIntervalSince1970();
    String description();
}
