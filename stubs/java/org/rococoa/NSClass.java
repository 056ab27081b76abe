/*
 * Stand-in for the Rococoa bridge's type of an Objective-C class object (see Rococoa).
 */
package org.rococoa;

public interface NSClass {
}
