/*
 * Stand-in for jarmor's Base32 decoding stream: hands on to commons-codec's Base32InputStream,
 * which passes over characters outside the Base32 alphabet. A strict decoder also refuses
 * impossible trailing bits.
 */
package org.spaceroots.jarmor;

import java.io.InputStream;

import org.apache.commons.codec.CodecPolicy;
import org.apache.commons.codec.binary.Base32InputStream;

public class Base32Decoder extends Base32InputStream {
	public Base32Decoder(InputStream in, boolean strict) {
		super(in, false, 0, null, strict ? CodecPolicy.STRICT : CodecPolicy.LENIENT);
	}
}
