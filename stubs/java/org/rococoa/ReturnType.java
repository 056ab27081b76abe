/*
 * Stand-in for the Rococoa bridge's marker of the native type a method returns (see Rococoa);
 * nothing reads it here.
 */
package org.rococoa;

import java.lang.annotation.ElementType;
import java.lang.annotation.Retention;
import java.lang.annotation.RetentionPolicy;
import java.lang.annotation.Target;

@Retention(RetentionPolicy.RUNTIME)
@Target(ElementType.METHOD)
public @interface ReturnType {
	Class<?> value();
}
