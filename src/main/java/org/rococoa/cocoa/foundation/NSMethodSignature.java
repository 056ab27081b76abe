package org.rococoa.cocoa.foundation;

import com.sun.jna.Pointer;

import org.rococoa.NSObject;
import org.rococoa.ReturnType;

/**
 * Java view of NSMethodSignature giving argument count and type encodings, returned as native
 * pointers and converted to String.
 */
public interface NSMethodSignature extends NSObject {
    int numberOfArguments();
    
    @ReturnType(Pointer.class)
    String getArgumentTypeAtIndex(int i);
    
    @ReturnType(Pointer.class)
    String methodReturnType();
}
