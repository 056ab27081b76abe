package org.rococoa.cocoa.foundation;

import org.rococoa.NSClass;
import org.rococoa.NSObject;
import org.rococoa.Rococoa;

/**
 * Java view of NSURL: CLASS builds a URL from a string or a file path; instances give their
 * absolute form and path.
 */
public interface NSURL extends NSObject {
    
    public interface _Class extends NSClass {
        NSURL URLWithString(String urlString);
        NSURL fileURLWithPath(String path);
    }
    
    NSURL._Class CLASS = Rococoa.createClass("NSURL", NSURL._Class.class);
    NSURL absoluteURL();
    String path();
}
