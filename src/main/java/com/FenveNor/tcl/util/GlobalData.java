/*
 * Holds app-wide static state: login and environment data, the selected device, timers per device,
 * the command byte templates, the brand-to-code table and the device list. Every field is static
 * and mutable, so every screen and background thread sees the same values. The device list and the
 * timer map are synchronized wrappers, which lock single calls only.
 */
package com.FenveNor.tcl.util;

import android.app.Activity;

import com.FenveNor.tcl.adapter.MWheelAdapter;
import com.norsavan.protocol.object.AppEnv;
import com.norsavan.protocol.object.TimerInfo;
import com.norsavan.protocol.object.UserInfo;
import com.norsavan.protocol.object.device.TranDevice;

import java.util.ArrayList;
import java.util.Collections;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

/**
 * 全局数据: state shared by the screens, the cloud listener and the LAN sockets.
 */
public class GlobalData {

	/**
	 * Default cloud host. The "host" preference (SharePreferenceUtil.getHost), when not empty,
	 * takes its place (PublicCmdHelper.initConnected).
	 */
	public static String HOST = "203.0.113.10";

	/**
	 * Module version bytes. [1] and [0] are the firmware version the module reports at [17] and
	 * [18] of its key frame (any other value makes ControlTcpSocket send a firmware address);
	 * [3] and [2] are the hardware type the module announces at +28 and +29 of its UDP announce
	 * (UdpServer only takes announces that carry them).
	 */
	public static byte[] HARD_VERSION = { 0x06, 0x00, 0x01, 0x00 };

	/** 登录时上报的应用环境 */
	public static AppEnv appEnv = new AppEnv("Android%10000", null, 10000, null, null, null, null);

	/** 登录成功后服务器返回的用户信息 */
	public static UserInfo userInfo;

	/** 当前选中的设备 */
	public static TranDevice device;

	/** 设备id -> 该设备的定时列表 */
	public static Map<String, List<TimerInfo>> timerMap = Collections
			.synchronizedMap(new HashMap<String, List<TimerInfo>>());

	/**
	 * The 17 bytes sent after "11" in a control command (cmd 09): [1..2] remote code (low, high),
	 * [3] mode 0-4, [4] set temperature - 16, [5] fan 0-3, [6..8] swing, [12] key category,
	 * [13] power bit 0x01 and function bits. The module keeps [1..16] as its state [1..16].
	 * Starts all zero (code 0, auto, 16 degrees, power off) like ControlFragment's own fields, and
	 * is refreshed from the device state whenever the control screen shows a device.
	 */
	public static byte[] set_air = new byte[17];

	/**
	 * The frame sent while matching the remote code: like set_air, with the candidate code in
	 * [1] (low byte) and [2] (high byte) set by MatchActivity; the rest is the power key ([12] 0)
	 * switching on ([13] 0x01), so the air conditioner answers when the code is right.
	 */
	public static byte[] match = { 0, 0, 0, 0, 0, 0, 0, 0, 0, 0, 0, 0, 0, 0x01, 0, 0, 0 };

	/** Number of remote codes each brand owns in air_type. */
	public static final int CODES_PER_BRAND = 5;

	/**
	 * Remote codes per brand: row i belongs to MWheelAdapter.str[i] (same order, same count).
	 * Brand i owns the consecutive codes i * CODES_PER_BRAND + 1 .. (i + 1) * CODES_PER_BRAND;
	 * MatchActivity tries them in order and sends each as match[1], match[2].
	 */
	public static int[][] air_type;

	static {
		// Built once when the class loads, so MWheelAdapter.str must be filled by then; its length
		// fixes the row count.
		air_type = new int[MWheelAdapter.str.length][CODES_PER_BRAND];
		for (int i = 0; i < air_type.length; i++) {
			for (int j = 0; j < CODES_PER_BRAND; j++) {
				// Example: brand 2 owns codes 11 to 15 (2 * 5 + 1 to 2 * 5 + 5).
				air_type[i][j] = i * CODES_PER_BRAND + j + 1;
			}
		}
	}

	/** true: 局域网模式 (no account, devices from the database and the LAN) */
	public static boolean isLAN;

	/** Screens that signing out or a password change must close; index 0 is the first one. */
	public static List<Activity> activities = new ArrayList<Activity>();

	/** 设备列表; callers synchronize on getInfos() around multi-step changes. */
	private static final List<TranDevice> infos = Collections
			.synchronizedList(new ArrayList<TranDevice>());

	public static List<TranDevice> getInfos() {
		// Returns the synchronized list itself; iteration and check-then-act sequences must hold
		// its lock, while single calls lock on their own.
		return infos;
	}

	public static TranDevice get(int index) {
		// Throws IndexOutOfBoundsException for an index outside the list, as List.get does.
		return infos.get(index);
	}

	public static void addInfo(TranDevice device) {
		infos.add(device);
	}

	public static void addInfoAtIndex(int index, TranDevice device) {
		// The index may equal the size, which appends.
		infos.add(index, device);
	}

	public static void removeInfos(int index) {
		// Removes by position through the int overload, not by element.
		infos.remove(index);
	}

	public static void clearDeviceInfos() {
		infos.clear();
	}
}
