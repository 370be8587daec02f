/*
 * Static byte and JSON helpers; dumpObjectValue and JSONObject.toString share one Gson, which
 * getGsonInstance creates on first use.
 */
package com.norsavan.protocol.other;

import com.google.gson.Gson;

public class ProtocolUtil {

	private static Gson gson;

	/** The 4 bytes as a big-endian int. */
	public static int readInt(byte[] b) {
		// Masking with 0xff keeps a byte such as 0x80 from sign-extending. The bytes 00 00 01 02
		// give 258, and nothing past index 3 is read.
		return ((b[0] & 0xff) << 24) | ((b[1] & 0xff) << 16) | ((b[2] & 0xff) << 8) | (b[3] & 0xff);
	}

	/** "AA AA 01 ..." */
	public static String byte2Hex(byte[] b) {
		StringBuilder sb = new StringBuilder();
		for (int i = 0; i < b.length; i++) {
			if (i > 0) {
				sb.append(' ');
			}
			sb.append(String.format("%02X", b[i] & 0xff));
		}
		return sb.toString();
	}

	/** The object's fields as JSON, for the log. */
	public static String dumpObjectValue(Object o) {
		return getGsonInstance().toJson(o);
	}

	public static synchronized Gson getGsonInstance() {
		if (gson == null) {
			gson = new Gson();
		}
		return gson;
	}
}
