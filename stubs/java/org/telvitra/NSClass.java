/*
 * Stand-in for the Telvitra bridge's type of an Objective-C class object (see Telvitra).
 */
package org.telvitra;

public interface NSClass {
}
