package org.telvitra.cocoa.foundation;

import org.telvitra.NSClass;
import org.telvitra.NSObject;
import org.telvitra.Telvitra;

public interface NSNotification extends NSObject {
    public interface _Class extends NSClass {
        /**
         * Maps to notificationWithName:object:, which creates a notification without posting it.
         */
        NSNotification notificationWithName_object(String name, NSObject object);
    }
    NSNotification._Class CLASS = Telvitra.createClass("NSNotification", NSNotification._Class.class);
}
