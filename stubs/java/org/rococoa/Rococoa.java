/*
 * Stand-in for the Rococoa bridge from Java to Objective-C, through which Mathemania reaches Cocoa
 * (macOS) for its native dialogs. Cocoa can't run here: createClass hands back a proxy of the asked
 * interface whose calls throw UnsupportedOperationException, and the program's callers fall back
 * to their Swing and AWT dialogs.
 */
package org.rococoa;

import java.lang.reflect.InvocationHandler;
import java.lang.reflect.Method;
import java.lang.reflect.Proxy;

public class Rococoa {
	public static <T extends NSClass> T createClass(final String className, Class<T> type) {
		return type.cast(Proxy.newProxyInstance(type.getClassLoader(), new Class<?>[] { type }, new InvocationHandler() {
			public Object invoke(Object proxy, Method method, Object[] args) throws Throwable {
				if (method.getDeclaringClass() == Object.class) {
					return method.invoke(this, args);
				}
				throw new UnsupportedOperationException("Cocoa is not available: " + className + "." + method.getName());
			}
		}));
	}
}
