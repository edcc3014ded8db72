/*
 * Encodes bytes as lowercase hex text through one shared BouncyCastle HexEncoder, collecting the
 * output in memory.
 */
package com.alibaba.cchannel.security.encryption.blackbox;

import java.io.ByteArrayOutputStream;
import java.io.IOException;

import org.bouncycastle.util.encoders.HexEncoder;

public final class Hex {
	private static final HexEncoder encoder = new HexEncoder();

	public static String toHexString(byte[] data) {
		// Each input byte yields two chars; a 16-byte digest gives 32 chars.
		return new String(encodeHex(data, data.length));
	}

	private static byte[] encodeHex(byte[] data, int length) {
		ByteArrayOutputStream bOut = new ByteArrayOutputStream();
		try {
			encoder.encode(data, 0, length, bOut);
		} catch (IOException e) {
			throw new RuntimeException("exception encoding Hex string: " + e);
		}
		return bOut.toByteArray();
	}
}
