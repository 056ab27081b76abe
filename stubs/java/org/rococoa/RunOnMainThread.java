/*
 * Stand-in for the Rococoa bridge's marker that runs an interface's calls on the Cocoa main thread
 * (see Rococoa); nothing reads it here.
 */
package org.rococoa;

import java.lang.annotation.ElementType;
import java.lang.annotation.Retention;
import java.lang.annotation.RetentionPolicy;
import java.lang.annotation.Target;

@Retention(RetentionPolicy.RUNTIME)
@Target(ElementType.TYPE)
public @interface RunOnMainThread {
}
