/*
 * Stand-in for jarmor's Base32 encoding stream: hands on to commons-codec's Base32OutputStream,
 * without line breaks.
 */
package org.spaceroots.jarmor;

import java.io.OutputStream;

import org.apache.commons.codec.binary.Base32OutputStream;

public class Base32Encoder extends Base32OutputStream {
	public Base32Encoder(OutputStream out) {
		super(out, true, 0, null);
	}
}
