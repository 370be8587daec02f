/*
 * Builds and parses the framed messages of the cloud protocol. Two 256-entry tables, filled once
 * in the constructor, map a command byte to the class of its JSON body. encode writes the 10-byte
 * header and then the JSON; decode checks the header, looks up the class and lets Gson fill it.
 * The parse methods then copy the command byte and the serial from the header into the object,
 * because both fields are transient and never come from the JSON.
 */
package com.norsavan.protocol.cmd;

import com.norsavan.protocol.cmd.client.*;
import com.norsavan.protocol.cmd.server.*;
import com.norsavan.protocol.other.ProtocolUtil;

import java.nio.charset.Charset;

/**
 * Encodes and decodes the frames of the cloud protocol:
 * AA AA, version 01, the length of the whole frame (4 bytes, big-endian), the command byte, the
 * serial (2 bytes, big-endian), then the command's fields as UTF-8 JSON.
 */
public class CommandFactory {

	/**
	 * Bytes 0-9 are the two 0xAA marks, the version, four length bytes, the command byte and two
	 * serial bytes; the JSON starts at index 10.
	 */
	public static final int HEADER_LENGTH = 10;
	public static final byte VERSION = 0x01;
	private static final Charset UTF8 = Charset.forName("UTF-8");

	/**
	 * Created lazily in the synchronized getInstance, so the tables are built only once.
	 */
	private static CommandFactory instance;

	/** The command classes by their byte (index byte & 0xFF). */
	private final Class<?>[] serverClasses = new Class<?>[256];
	/**
	 * Bytes with no command registered stay null, and decode treats them as unknown and returns
	 * null.
	 */
	private final Class<?>[] clientClasses = new Class<?>[256];

	private CommandFactory() {
		client(0x02, CMD02_Login.class);
		client(0x04, CMD04_GetAllDeviceList.class);
		client(0x08, CMD08_ControlDevice.class);
		client(0x0A, CMD0A_Register.class);
		client(0x0C, CMD0C_AddMasterDevice.class);
		client(0x10, CMD10_DelDevice.class);
		client(0x12, CMD12_ModifyDevice.class);
		client(0x14, CMD14_ModifyUserInfo.class);
		client(0x18, CMD18_AddTimerTask.class);
		client(0x20, CMD20_ModifyTimer.class);
		client(0x22, CMD22_DelTimer.class);
		client(0x24, CMD24_QueryTimer.class);
		client(0x46, CMD46_ForgetPass.class);
		client(0x48, CMD48_RegisterWithMethod.class);
		client(0x4C, CMD4C_CheckEmailOrPhone.class);
		client(0x50, CMD50_ModifyPassByCode.class);

		server(0x01, CMD01_ServerLoginPermit.class);
		server(0x03, CMD03_ServerLoginRespond.class);
		server(0x05, CMD05_ServerRespondAllDeviceList.class);
		server(0x07, CMD07_ServerRespondDeviceStatus.class);
		server(0x09, CMD09_ServerControlResult.class);
		server(0x0B, CMD0B_ServerRegisterResult.class);
		server(0x0D, CMD0D_ServerAddMasterDeviceResult.class);
		server(0x0F, CMD0F_ServerAddSlaveDeviceResult.class);
		server(0x11, CMD11_ServerDelDeviceResult.class);
		server(0x13, CMD13_ServerModifyDeviceResult.class);
		server(0x15, CMD15_ServerModifyUserInfoResult.class);
		server(0x19, CMD19_ServerAddTimerTaskResult.class);
		server(0x21, CMD21_ServerModifyTimerResult.class);
		server(0x23, CMD23_ServerDelTimerResult.class);
		server(0x25, CMD25_ServerQueryTimerResult.class);
		server(0x47, CMD47_ServerForgetPassResult.class);
		server(0x49, CMD49_ServerRegisterWithMethodResult.class);
		server(0x4D, CMD4D_ServerCheckEmaiOrPhone.class);
		server(0x51, CMD51_ServerModifyPassByCodeResult.class);
		server(0xFC, CMDFC_ServerNotifiOnline.class);
		server(0xFF, CMDFF_ServerException.class);
	}

	private void client(int b, Class<? extends ClientCommand> c) {
		// The int is used directly as the index, so a byte must be given as 0..255 (0xFC, not
		// (byte) 0xFC); a negative index makes the store throw.
		clientClasses[b] = c;
	}

	private void server(int b, Class<? extends ServerCommand> c) {
		serverClasses[b] = c;
	}

	public static synchronized CommandFactory getInstance() {
		if (instance == null) {
			instance = new CommandFactory();
		}
		return instance;
	}

	/** The frame of a client command (its byte, its serial, its fields). */
	public byte[] getCommandByte(ClientCommand cmd) {
		return encode(cmd.CMDByte, cmd.getSerNum(), cmd);
	}

	/** The frame of a server command (its byte, its serial, its fields). */
	public byte[] getCommandByte(ServerCommand cmd) {
		return encode(cmd.CMDByte, cmd.getSerNum(), cmd);
	}

	/**
	 * The server command in a frame; null when checkData refuses the frame or its byte names no
	 * server command. Malformed JSON throws.
	 */
	public ServerCommand parseServerCMD(byte[] data) {
		ServerCommand cmd = (ServerCommand) decode(data, serverClasses);
		if (cmd != null) {
			// Transient fields are not filled from the JSON, so the byte at index 7 and the serial
			// from bytes 8-9 are copied in here.
			cmd.CMDByte = data[7];
			cmd.setSerNum(getSerNum(data));
		}
		return cmd;
	}

	/** The client command in a frame, as parseServerCMD does for server commands. */
	public ClientCommand parseClientCMD(byte[] data) {
		ClientCommand cmd = (ClientCommand) decode(data, clientClasses);
		if (cmd != null) {
			cmd.CMDByte = data[7];
			cmd.setSerNum(getSerNum(data));
		}
		return cmd;
	}

	/** Header AA AA, at least 10 bytes, and the length field equal to the array's length. */
	public boolean checkData(byte[] data) {
		if (data == null || data.length < HEADER_LENGTH) {
			return false;
		}
		if (data[0] != (byte) 0xAA || data[1] != (byte) 0xAA) {
			return false;
		}
		// The version byte at index 2 is not checked. Bytes 3-6 must equal the array's length, so
		// a buffer holding part of a frame or more than one frame is refused: a 10-byte header
		// with 5 JSON bytes must carry 15.
		return ProtocolUtil.readInt(new byte[] { data[3], data[4], data[5], data[6] }) == data.length;
	}

	/** Bytes 8-9, big-endian. */
	public short getSerNum(byte[] data) {
		// The masks stop the low byte from sign-extending: 0x01, 0xFF gives 0x01FF = 511 rather
		// than -1.
		return (short) (((data[8] & 0xff) << 8) | (data[9] & 0xff));
	}

	private byte[] encode(byte cmdByte, short serNum, Object body) {
		// The whole body object is serialized, and its transient CMDByte and serNum are left out
		// of the JSON.
		byte[] json = ProtocolUtil.getGsonInstance().toJson(body).getBytes(UTF8);
		int len = HEADER_LENGTH + json.length;
		byte[] frame = new byte[len];
		frame[0] = (byte) 0xAA;
		frame[1] = (byte) 0xAA;
		frame[2] = VERSION;
		// The length covers header and body: 10 + 20 JSON bytes gives 30, written as 00 00 00 1E.
		frame[3] = (byte) (len >> 24);
		frame[4] = (byte) (len >> 16);
		frame[5] = (byte) (len >> 8);
		frame[6] = (byte) len;
		frame[7] = cmdByte;
		// High byte first: serial 0x0102 is written as 01 02, which is the order getSerNum reads
		// back.
		frame[8] = (byte) (serNum >> 8);
		frame[9] = (byte) serNum;
		System.arraycopy(json, 0, frame, HEADER_LENGTH, json.length);
		return frame;
	}

	private Object decode(byte[] data, Class<?>[] classes) {
		if (!checkData(data)) {
			return null;
		}
		// Masking makes byte 0xFF index 255 instead of -1.
		Class<?> c = classes[data[7] & 0xff];
		if (c == null) {
			return null;
		}
		String json = new String(data, HEADER_LENGTH, data.length - HEADER_LENGTH, UTF8);
		// A blank body is replaced by "{}" so Gson still returns an object with default fields;
		// parsing an empty string would give null.
		if (json.trim().length() == 0) {
			json = "{}";
		}
		return ProtocolUtil.getGsonInstance().fromJson(json, c);
	}
}
