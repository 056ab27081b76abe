package org.rococoa.cocoa.foundation;

import org.rococoa.NSClass;
import org.rococoa.NSObject;
import org.rococoa.Rococoa;

/**
 * Java view of NSNotification exposing only the class-side factory that builds a notification from
 * a name and an object.
 */
public interface NSNotification extends NSObject {
    public interface _Class extends NSClass {
        NSNotification notificationWithName_object(String name, NSObject object);
    }
    NSNotification._Class CLASS = Rococoa.createClass("NSNotification", NSNotification._Class.class);
}
