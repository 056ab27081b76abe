package org.telvitra.cocoa.foundation;

import org.telvitra.NSClass;
import org.telvitra.NSObject;
import org.telvitra.Telvitra;

public interface NSData extends NSObject {
    public interface _Class extends NSClass {
        /**
         * Maps to dataWithBytes:length:; length must not exceed bytes.length.
         */
        NSData dataWithBytes_length(byte[] bytes, int length);
    }
    NSData._Class CLASS = Telvitra.createClass("NSData", NSData._Class.class);
    int length();
    /**
     * The buffer must hold at least length() bytes.
     */
    void getBytes(byte[] pBytes);
    /**
     * The buffer must hold at least length bytes.
     */
    void getBytes_length(byte[] pBytes, int length);
}
