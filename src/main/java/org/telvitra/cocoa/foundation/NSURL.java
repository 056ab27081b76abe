package org.telvitra.cocoa.foundation;

import org.telvitra.NSClass;
import org.telvitra.NSObject;
import org.telvitra.Telvitra;

public interface NSURL extends NSObject {
    
    public interface _Class extends NSClass {
        /**
         * Takes a full URL string.
         */
        NSURL URLWithString(String urlString);
        /**
         * Takes a filesystem path, not a URL string.
         */
        NSURL fileURLWithPath(String path);
    }
    
    NSURL._Class CLASS = Telvitra.createClass("NSURL", NSURL._Class.class);
    NSURL absoluteURL();
    /**
     * Returns the path component of the URL.
     */
    String path();
}
