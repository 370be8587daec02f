/*
 * Holds the arg1 codes that CMDReceiveListenerImpl puts on Handler messages, so handlers can tell
 * results apart. Positive codes equal the command byte of the server reply they report, e.g.
 * ARG1_25 for a timer query result. Negative codes stand for local outcomes such as errors or
 * photo loads. ARG1_FF is the int 255 although its reply is matched as byte -1, so handlers must
 * compare against this constant.
 */
package com.FenveNor.network;

public class MessageElementSet {
	/**
	 * Posted for every listener error, including the idle timeout.
	 */
	public static final int ARG1_E1 = -1;
	public static final int ARG1_E2 = -2;
	public static final int LAN_CONTROL_FAILED_ERROR = -6;

	public static final int RECEIVE_KEY_SUCCESS = -7;
	public static final int BROADCAST_SUCCESS = -8;
	public static final int CONTROL_SUCCESS = -9;

	public static final int ARG1_1 = 0x01;
	public static final int ARG1_3 = 0x03;
	public static final int ARG1_5 = 0x05;
	public static final int ARG1_7 = 0x07;
	public static final int ARG1_9 = 0x09;
	public static final int ARG1_0B = 0x0B;
	public static final int ARG1_0D = 0x0D;
	public static final int ARG1_0F = 0x0F;
	public static final int ARG1_11 = 0x11;
	public static final int ARG1_13 = 0x13;
	public static final int ARG1_15 = 0x15;
	public static final int ARG1_19 = 0x19;
	public static final int ARG1_21 = 0x21;
	public static final int ARG1_23 = 0x23;
	public static final int ARG1_25 = 0x25;
	public static final int ARG1_47 = 0x47;
	public static final int ARG1_49 = 0x49;
	public static final int ARG1_4B = 0x4B;
	public static final int ARG1_4D = 0x4D;
	public static final int ARG1_51 = 0x51;

	public static final int ARG1_FF = 0xFF;
	public static final int ARG1_LOAD_PHOTO_SUCCESS = -16;
	public static final int ARG1_LOAD_PHOTO_FAIL = -17;
	public static final int ARG1_UPLOAD_PHOTO_SUCCESS = -18;
	public static final int ARG1_UPLOAD_PHOTO_FAIL = -19;
	public static final int ARG1_FD = 0xFD;
	public static final int ARG1_FB = 0xFB ;
	public static final int ARG1_FC = 0xFC ;
}
