package org.telvitra.cocoa.foundation;

import com.sun.jna.Pointer;

import org.telvitra.NSObject;
import org.telvitra.ReturnType;

public interface NSMethodSignature extends NSObject {
    int numberOfArguments();
    
    /**
     * Fetched as a native pointer and turned into a Java String by Telvitra.
     */
    @ReturnType(Pointer.class)
    String getArgumentTypeAtIndex(int i);
    
    @ReturnType(Pointer.class)
    String methodReturnType();
}
