package org.rococoa.cocoa.foundation;

import com.sun.jna.Memory;
import com.sun.jna.Pointer;

import org.rococoa.NSObject;

/**
 * Java view of NSInvocation: read its signature, copy arguments into native memory, and set its
 * return value.
 */
public interface NSInvocation extends NSObject {
    NSMethodSignature methodSignature();
    void getArgument_atIndex(Pointer pointer, int i);
    void setReturnValue(Memory memory);
}
