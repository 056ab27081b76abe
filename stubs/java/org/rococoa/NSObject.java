/*
 * Stand-in for the Rococoa bridge's type of an Objective-C object (see Rococoa).
 */
package org.rococoa;

public interface NSObject {
}
