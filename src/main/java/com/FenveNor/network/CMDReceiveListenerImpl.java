/*
 * Turns each parsed server command into Android Handler messages and keeps the shared device list
 * in GlobalData current. PublicCmdHelper calls receiveCMD with every reply. The switch on the
 * command byte casts the reply to its type, updates GlobalData where the reply carries device or
 * timer state, and then posts an arg1 code from MessageElementSet to every handler in
 * Notification.callbackHandlers. Changes to the device list happen inside a lock on the list
 * GlobalData.getInfos returns, so readers that lock on the same list see whole updates. A
 * device-list reply also sends one timer query per kept device, and the serials recorded here let
 * the later timer replies be matched back to devices.
 */
package com.FenveNor.network;

import android.os.Handler;
import android.os.Message;
import android.util.Log;

import com.FenveNor.tcl.util.GlobalData;
import com.norsavan.protocol.cmd.ServerCommand;
import com.norsavan.protocol.cmd.client.CMD24_QueryTimer;
import com.norsavan.protocol.cmd.server.CMD03_ServerLoginRespond;
import com.norsavan.protocol.cmd.server.CMD05_ServerRespondAllDeviceList;
import com.norsavan.protocol.cmd.server.CMD07_ServerRespondDeviceStatus;
import com.norsavan.protocol.cmd.server.CMD09_ServerControlResult;
import com.norsavan.protocol.cmd.server.CMD0B_ServerRegisterResult;
import com.norsavan.protocol.cmd.server.CMD0D_ServerAddMasterDeviceResult;
import com.norsavan.protocol.cmd.server.CMD0F_ServerAddSlaveDeviceResult;
import com.norsavan.protocol.cmd.server.CMD11_ServerDelDeviceResult;
import com.norsavan.protocol.cmd.server.CMD13_ServerModifyDeviceResult;
import com.norsavan.protocol.cmd.server.CMD25_ServerQueryTimerResult;
import com.norsavan.protocol.cmd.server.CMDFC_ServerNotifiOnline;
import com.norsavan.protocol.cmd.server.CMDFF_ServerException;
import com.norsavan.protocol.object.TimerInfo;
import com.norsavan.protocol.object.device.TranDevice;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

public class CMDReceiveListenerImpl implements PublicCmdHelper.CMDReceiveListener {

	/** Serial of each timer query sent for the device list -> the device it asks for. */
	private final Map<Short, String> timerQueries = new HashMap<Short, String>();

	@Override
	public void receiveCMD(ServerCommand command) {

		// CMDByte is a byte, so codes above 0x7F need the (byte) casts seen further down to match.
		switch (command.CMDByte) {

		// 0x01 reaches here only after PublicCmdHelper has handled the login permit and, in mode
		// 0, sent the login command.
		case 0x01:
			sendResult2Handler(MessageElementSet.ARG1_1);
			break;
		case 0x03:// 登录
			CMD03_ServerLoginRespond cmd03 = (CMD03_ServerLoginRespond) command;
			// Success stores the returned user info before posting, so handlers reading
			// GlobalData.userInfo see it; failure posts the bare code -3, which has no name in
			// MessageElementSet.
			if (cmd03.result) {
				GlobalData.userInfo = cmd03.info;
				sendResult2Handler(MessageElementSet.ARG1_3);
			} else {
				sendResult2Handler(-3);
			}
			break;
		case 0x05:// 所有设备
			CMD05_ServerRespondAllDeviceList cmd05 = (CMD05_ServerRespondAllDeviceList) command;
			List<TranDevice> data = cmd05.deviceList;

			synchronized (GlobalData.getInfos()) {
				// The old list is emptied first, so devices missing from the reply, or with
				// another subtype, drop out.
				GlobalData.clearDeviceInfos();
				for (TranDevice device : data) {
					// 只保留子类型为 10004 的设备，并查询其定时
					if (device.subtype == 10004) {
						GlobalData.addInfo(device);
						CMD24_QueryTimer query = new CMD24_QueryTimer(device.id);
						PublicCmdHelper.getInstance().sendCmd(query);
						// The serial is read from the query after it is handed to sendCmd; the
						// 0x25 case removes it again.
						timerQueries.put(query.getSerNum(), device.id);
					}

				}
			}

			// The literal -1 is an int, so this call picks the arg2 overload and leaves obj null.
			sendResult2Handler(MessageElementSet.ARG1_5, -1);
			break;
		case 0x07:// 设备状态
			synchronized (GlobalData.getInfos()) {
				CMD07_ServerRespondDeviceStatus cmd07 = (CMD07_ServerRespondDeviceStatus) command;
				// Only online and devdata are copied into the stored object, and the handler gets
				// the index as a String in obj, e.g. a match at position 2 sends "2"; nothing is
				// posted when no stored device has the id.
				for (int i = 0; i < GlobalData.getInfos().size(); i++) {
					TranDevice tmp = GlobalData.getInfos().get(i);
					if (tmp.id.equals(cmd07.status.id)) {
						tmp.online = cmd07.status.online;
						tmp.devdata = cmd07.status.devdata;
						sendResult2Handler(MessageElementSet.ARG1_7, i + "");
						break;
					}
				}
			}
			break;
		case 0x09:// 控制结果
			CMD09_ServerControlResult cmd09 = (CMD09_ServerControlResult) command;
			synchronized (GlobalData.getInfos()) {
				for (int i = 0; i < GlobalData.getInfos().size(); i++) {
					TranDevice tmpDevice = GlobalData.get(i);
					if (tmpDevice.id.equals(cmd09.status.id)) {
						tmpDevice.online = cmd09.status.online;
						tmpDevice.devdata = cmd09.status.devdata;
						// Removing and re-adding at i keeps the device at the same list position.
						GlobalData.removeInfos(i);
						GlobalData.addInfoAtIndex(i, tmpDevice);
						break;
					}
				}
				// Posted even when no stored device matched.
				sendResult2Handler(MessageElementSet.ARG1_9);
			}
			break;
		case 0x0B:// 注册结果
			CMD0B_ServerRegisterResult cmd0B = (CMD0B_ServerRegisterResult) command;
			sendResult2Handler(MessageElementSet.ARG1_0B, cmd0B.result);
			break;
		case 0x0D:// 添加主设备结果
			CMD0D_ServerAddMasterDeviceResult cmd0D = (CMD0D_ServerAddMasterDeviceResult) command;
			sendResult2Handler(MessageElementSet.ARG1_0D, cmd0D.result);

			break;
		case 0x0F:// 添加次设备
			// These two cases only post the reply; the device list is not changed here.
			synchronized (GlobalData.getInfos()) {
				CMD0F_ServerAddSlaveDeviceResult cmd0F = (CMD0F_ServerAddSlaveDeviceResult) command;
				sendResult2Handler(MessageElementSet.ARG1_0F, cmd0F.result);
			}
			break;
		case 0x11:// 删除设备
			synchronized (GlobalData.getInfos()) {
				CMD11_ServerDelDeviceResult cmd11 = (CMD11_ServerDelDeviceResult) command;
				sendResult2Handler(MessageElementSet.ARG1_11, cmd11);
			}
			break;
		case 0x13:// 修改设备
			synchronized (GlobalData.getInfos()) {
				CMD13_ServerModifyDeviceResult cmd13 = (CMD13_ServerModifyDeviceResult) command;
				// A failed modify posts nothing; on success the stored entry is swapped for the
				// reply's status object at the same index, and the post happens only when a match
				// was found.
				if (cmd13.result) {
					for (int i = 0; i < GlobalData.getInfos().size(); i++) {
						TranDevice tmp = GlobalData.getInfos().get(i);
						if (tmp.id.equals(cmd13.status.id)) {
							GlobalData.removeInfos(i);
							GlobalData.addInfoAtIndex(i, cmd13.status);
							sendResult2Handler(MessageElementSet.ARG1_13,
									cmd13);
							break;
						}
					}
				}
			}
			break;

		// These replies go to the handlers unchanged, with the command itself as obj.
		case 0x15:
			sendResult2Handler(MessageElementSet.ARG1_15, command);
			break;
		case 0x19:
			sendResult2Handler(MessageElementSet.ARG1_19, command);
			break;
		case 0x21:
			sendResult2Handler(MessageElementSet.ARG1_21, command);
			break;
		case 0x23:
			sendResult2Handler(MessageElementSet.ARG1_23, command);
			break;
		case 0x25:
			CMD25_ServerQueryTimerResult cmd25 = (CMD25_ServerQueryTimerResult) command;
			// An empty list names no device: it belongs to the device asked by the query with
			// its serial, or else to the selected device (the timer screen asks for that one).
			String queried = timerQueries.remove(cmd25.getSerNum());
			// The serial entry is removed before the null check, so it is dropped even when the
			// list is null; a null list stores nothing but is still posted.
			if (cmd25.timerList != null) {
				if (cmd25.timerList.size() >= 1) {
					TimerInfo in = cmd25.timerList.get(0);
					// The whole list is stored under the id in the first timer's control info, for
					// every timer it holds.
					GlobalData.timerMap.put(in.ctrlinfo.id, cmd25.timerList);
				} else if (queried != null) {
					GlobalData.timerMap.put(queried, new ArrayList<TimerInfo>());
				} else {
					if (GlobalData.device != null) {
						GlobalData.timerMap.put(GlobalData.device.id,
								new ArrayList<TimerInfo>());
					}
				}
			}
			sendResult2Handler(MessageElementSet.ARG1_25, cmd25);

			break;
		case 0x47:
			sendResult2Handler(MessageElementSet.ARG1_47);
			break;
		case 0x49:
			sendResult2Handler(MessageElementSet.ARG1_49, command);
			break;
		case 0x4B:
			sendResult2Handler(MessageElementSet.ARG1_4B, command);
			break;
		case 0x4D:
			sendResult2Handler(MessageElementSet.ARG1_4D, command);
			break;
		case 0x51:
			sendResult2Handler(MessageElementSet.ARG1_51, command);
			break;

		// The cast makes this case match byte -1, while the arg1 posted, ARG1_FF, is the int 255.
		case (byte) 0xFF:// 异常
			CMDFF_ServerException cmdff = (CMDFF_ServerException) command;
			sendResult2Handler(MessageElementSet.ARG1_FF, cmdff);

			break;

		case (byte) 0xFC:
			CMDFC_ServerNotifiOnline cmdfc = (CMDFC_ServerNotifiOnline) command;
			synchronized (GlobalData.getInfos()) {
				List<TranDevice> notifydatas = cmdfc.deviceList;
				// Each notified device copies online, devdata and netinfo onto the stored device
				// with the same id; unknown ids are skipped, and ARG1_FC is posted once after all
				// entries.
				for (TranDevice tmp : notifydatas) {
					for (int i = 0; i < GlobalData.getInfos().size(); i++) {
						TranDevice stored = GlobalData.getInfos().get(i);
						if (stored.id.equals(tmp.id)) {
							stored.online = tmp.online;
							stored.devdata = tmp.devdata;
							stored.netinfo = tmp.netinfo;
							GlobalData.getInfos().remove(i);
							GlobalData.getInfos().add(i, stored);
							break;
						}
					}
				}
				sendResult2Handler(MessageElementSet.ARG1_FC);
			}
			break;
		// Any other command byte is dropped without a message.
		default:
			break;
		}
	}

	private void sendResult2Handler(int arg1) {
		// Handlers are walked from the last added to the first, and each gets its own Message
		// because one Message instance can be queued only once.
		for (int i = Notification.callbackHandlers.size() - 1; i >= 0; i--) {
			Message msg = new Message();
			msg.arg1 = arg1;
			Handler h = Notification.callbackHandlers.get(i);
			h.sendMessage(msg);
		}
	}

	private void sendResult2Handler(int arg1, Object obj) {
		for (int i = Notification.callbackHandlers.size() - 1; i >= 0; i--) {
			Message msg = new Message();
			msg.arg1 = arg1;
			msg.obj = obj;
			Handler h = Notification.callbackHandlers.get(i);
			h.sendMessage(msg);
		}
	}

	private void sendResult2Handler(int arg1, int arg2) {
		for (int i = Notification.callbackHandlers.size() - 1; i >= 0; i--) {
			Message msg = new Message();
			msg.arg1 = arg1;
			msg.arg2 = arg2;
			Handler h = Notification.callbackHandlers.get(i);
			h.sendMessage(msg);
		}
	}

	@Override
	public void errorMessage(int errorCode) {

		// errorCode is not passed on; every error reaches the handlers as ARG1_E1 (-1).
		sendResult2Handler(MessageElementSet.ARG1_E1);

	}

	/**
	 * Maps a one-letter level to the matching Log call under a fixed tag; any other character logs
	 * at info level.
	 */
	public static void logPrint(String msg, char logLevel) {
		String TAG = "CMDReceiveListenerImpl";
		switch (logLevel) {
		case 'e':
			Log.e(TAG, msg);
			break;
		case 'd':
			Log.d(TAG, msg);
			break;
		case 'w':
			Log.w(TAG, msg);
			break;
		case 'i':
			Log.i(TAG, msg);
			break;
		case 'v':
			Log.v(TAG, msg);
			break;
		default:
			Log.i(TAG, msg);
			break;
		}
	}

}
