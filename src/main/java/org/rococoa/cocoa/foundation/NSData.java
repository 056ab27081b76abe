/*
 * Java view of NSData: build one from a byte array through CLASS, then read its length and copy
 * its bytes back out.
 */
package org.rococoa.cocoa.foundation;

import org.rococoa.NSClass;
import org.rococoa.NSObject;
import org.rococoa.Rococoa;

public interface NSData extends NSObject {
    public interface _Class extends NSClass {
        NSData dataWithBytes_length(byte[] bytes, int length);
    }
    NSData._Class CLASS = Rococoa.createClass("NSData", NSData._Class.class);
    int length();
    void getBytes(byte[] pBytes);
    void getBytes_length(byte[] pBytes, int length);
}
