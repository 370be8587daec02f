/*
 * Builds outgoing LAN frames from a command byte and data, masking the data with the key. A single
 * process-wide instance holds that key, so every sender uses the same one.
 */
package com.FenveNor.netinfo;

/**
 * Builds the frames the app sends to the Wi-Fi module over the LAN (TCP port 220):
 * <pre>
 * [0..1]  FF FF
 * [2..3]  length of the whole frame, big-endian (11 + data length)
 * [4..9]  00 (6 bytes)
 * [10]    command byte
 * [11..]  data, each byte XOR key[i % 4]
 * </pre>
 * key is the 4-byte session key from the module's key frame (ControlTcpSocket and TcpSocket
 * store it at [11..14]); it stays zero until then, so data goes plain.
 */
public class CMDFactory {

	private static CMDFactory instance;

	/** 控制密钥 */
	public byte[] key = new byte[4];

	private CMDFactory() {
	}

	public synchronized static CMDFactory getInstance() {
		if (instance == null) {
			instance = new CMDFactory();
		}
		return instance;
	}

	public byte[] getBytes(int cmd, byte[] data) {
		// Example: 17 data bytes give a 28-byte frame with length bytes 0x00 0x1C; bytes 4..9 stay
		// zero from the array's creation.
		int len = 11 + data.length;
		byte[] bytes = new byte[len];
		bytes[0] = (byte) 0xff;
		bytes[1] = (byte) 0xff;
		bytes[2] = (byte) (len >> 8 & 0xff);
		bytes[3] = (byte) (len & 0xff);
		bytes[10] = (byte) cmd;
		for (int i = 0; i < data.length; i++) {
			bytes[11 + i] = (byte) (data[i] ^ key[i % 4]);
		}
		return bytes;
	}
}
