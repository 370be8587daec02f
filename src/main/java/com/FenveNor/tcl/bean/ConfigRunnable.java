/*
 * Sets up the device on its own thread. It scans for an access point whose SSID starts with
 * AllDatas.deviceWifi, joins it without a password and waits until the network is usable. It then
 * sends the home Wi-Fi name, password and server address to the device over TCP and waits for the
 * device to report success. Each step retries on fixed counts and sleeps, and outcomes are posted
 * to the Handler as a result code with the device MAC or the error text. stop interrupts the
 * thread and releases the socket.
 */
package com.FenveNor.tcl.bean;

import android.net.wifi.WifiConfiguration;
import android.os.Handler;

import com.FenveNor.network.PublicCmdHelper;

public class ConfigRunnable implements Runnable {
	public enum TYPE_CLIENT {
		/**
		 * TCP客户端自动配置
		 */
		TCP_CLIENT,
		/**未完成；UDP客户端自动配置
		 */
		UDP_CLIENT;
	}

	private WifiHandler wifiHandler;
	private Thread thread;
	private boolean isStop = false;
	private Handler handler;
	private String wifi = "", wifiPwd = "";
	private TYPE_CLIENT socketClient = TYPE_CLIENT.TCP_CLIENT;// 默认tcp客户端模式，否则udp客户端模式

	// 步骤一：扫描到设备的最大等待时间和查到的次数，此处最多等待3秒，查3次
	final int SLEEP_RE_WAIT_TIME = 3000;
	final int FOUND_RE_TIMES = 3;
	// 步骤二：连接无线的尝试次数
	final int CONNECT_RE_TIMES = 3;
	// 步骤三：检测连上设备无线的尝试等待间隔和次数
	final int SLEEP_CHECK_CONNECTED = 2000;
	final int CHECK_TIMES = 20;
	// 步骤四：读取mac地址的尝试次数和间隔
	final int READ_MAC_TIMES = 20;
	final int SLEEP_RE_READ_MAC = 1000;

	// 步骤五：发送信息到设备的尝试次数，并设置了间隔时间
	final int SEND_INFO_TO_DEVICE_TIMES = 20;
	final int SLEEP_RE_SEND_INFO = 1000;
	private int CONFIG_STATE;
	// 客户端
	private TcpSocket tcpClient;
	private String mac;

	public ConfigRunnable(WifiHandler wifiHandler, Handler handler,
			String wifi, String wifiPwd, TYPE_CLIENT socketClient) {
		this.wifiHandler = wifiHandler;
		this.handler = handler;
		this.wifi = wifi;
		this.wifiPwd = wifiPwd;
		this.socketClient = socketClient;
	}

	public void setSocketClient(TYPE_CLIENT socketClient) {
		this.socketClient = socketClient;
	}

	@Override
	public void run() {
		if (isStop)
			return;

		try {
			/**
			 * 配置方法步骤： 1、手机切换到配置的无线 2、开始接受设备传过来的消息，并在此时发送配置指令
			 * 3、接收设备返回的配置状态，并根据mac地址发送ConfigHelperListerner接口消息
			 * 4、如没有接收到设备mac地址，则回调失败，停止配置 5、停止配置后，将原来的无线还原回去 6、并执行回调消息
			 */

			// 步骤一，搜索设备
			int step1_times = 0;
			// foundDevice runs up to four times, at 0, 3, 6 and 9 seconds, before ERROR_NO_DEVICE
			// is posted; step two repeats the same pattern.
			while (true) {
				if (foundDevice())
					break;
				else if (step1_times >= FOUND_RE_TIMES) {
					handlerSend(AllDatas.ERROR_NO_DEVICE);
					return;
				}
				Thread.sleep(SLEEP_RE_WAIT_TIME);
				step1_times++;
			}

			// 步骤二，切换到设备连接的无线
			int step2_times = 0;
			while (true) {
				if (changeWIFIConnectToDeviceWIFI())
					break;
				else if (step2_times >= CONNECT_RE_TIMES) {
					handlerSend(AllDatas.ERROR_CONNECT_TO_DEVICE);
					return;
				}
				Thread.sleep(SLEEP_RE_WAIT_TIME);
				step2_times++;
			}

			// 步骤三，确认连网以后再发送指令
			int step3_times = 0;
			// Sleeps before each check, so the network gets from 2 up to 40 seconds to come up.
			while (true) {
				if (step3_times >= CHECK_TIMES) {
					handlerSend(AllDatas.ERROR_CONNECT_DEVICE_TIMEOUT);
					return;
				}
				Thread.sleep(SLEEP_CHECK_CONNECTED);
				step3_times++;
				if (wifiHandler.isAvailableNetWork())
					break;
			}

			// 步骤五，发送配置指令
			int step5_times = 0;

			// TCP客户端配置
			if (socketClient == TYPE_CLIENT.TCP_CLIENT)
				step5_times = tcpCommunication();

			// tcpCommunication returns -100 only after it has posted ERROR_READ_DEVICE_STATU
			// itself. Any other value, including 0 for UDP_CLIENT, leads here to stop and a
			// success message carrying mac.
			if (step5_times != -100) {
				stop();
				handlerSend(AllDatas.SUCCESS_CONFIG);
			}

		} catch (InterruptedException e) {
			// stop sets isStop before it interrupts, so an interrupt caused by stop posts nothing.
			if (!isStop)
				handlerSend(AllDatas.ERROR_CONFIGTHREAD_BREAK);
			System.err.println(e);
		}
	}

	/**
	 * 切换WIFI连接到设备WIFI
	 */
	private boolean changeWIFIConnectToDeviceWIFI() {

		// 检测无线是否可用
		boolean changeOK = false;

		// 读取目前正在连接的无线网络
		String currentWifi = wifiHandler.getCurrentWifiInfo().getSSID();

		// 如果已经连接到了设备的无线，则不需要进行连接
		if (wifiHandler.isWiFiENABLE()) {
			// The current SSID may come back wrapped in double quotes, so both forms are compared.
			if (!currentWifi.equals(AllDatas.deviceWifi)
					&& !currentWifi.equals("\"" + AllDatas.deviceWifi + "\"")) {
				WifiConfiguration configuration = wifiHandler
						.createWifiInfo(AllDatas.deviceWifi, null,
								WifiHandler.WifiCipherType.WIFICIPHER_NOPASS);
				if (wifiHandler.connetionConfiguration(configuration)) {
					changeOK = true;
				}
			} else
				changeOK = true;
		}
		return changeOK;
	}

	/**
	 * 查询设备
	 */
	private boolean foundDevice() {
		// 查找设备
		wifiHandler.startScan();
		if (wifiHandler.getWifiList() != null) {
			for (int i = 0; i < wifiHandler.getWifiList().size(); i++) {
				String wssid = wifiHandler.getWifiList().get(i).SSID;
				// The first scan result whose SSID starts with the fragment wins, and its full
				// SSID replaces the fragment for the later steps.
				if (wssid.startsWith(AllDatas.deviceWifi)) {// 可能跟手机连接的无线网络的字符含有同样的字符
					AllDatas.deviceWifi = wssid;
				} else
					continue;
				System.out.println("发现设备ssid: "
						+ wifiHandler.getWifiList().get(i).SSID);
				System.out.println("发现设备bssid: "
						+ wifiHandler.getWifiList().get(i).BSSID);
				mac = "";
				String[] macs = wifiHandler.getWifiList().get(i).BSSID
						.split(":");
				// Builds mac from the BSSID by padding one-character groups with a zero and
				// dropping the colons; "0:1a:2b" becomes "001A2B".
				for (int j = 0; j < macs.length; j++) {
					if (macs[j].length() != 2)
						mac += "0" + macs[j];
					else
						mac += macs[j];
				}
				mac = mac.toUpperCase();
				return true;
			}
		}
		return false;
	}

	/**
	 * TCP客户端通讯
	 * 
	 * @throws InterruptedException
	 */
	private int tcpCommunication() throws InterruptedException {

		int step5_times = 0;

		if (tcpClient == null)
			tcpClient = new TcpSocket();

		// 发送设置数据
		byte[] ssids = wifi.getBytes();
		byte[] pwds = wifiPwd.getBytes();
		// The server host must be a dotted string of four numbers, and each number becomes one
		// byte.
		String[] hosts = PublicCmdHelper.getInstance().host.split("\\.");
		byte[] hostsBytes = new byte[] {
				(byte) Integer.parseInt(hosts[0]),
				(byte) Integer.parseInt(hosts[1]),
				(byte) Integer.parseInt(hosts[2]),
				(byte) Integer.parseInt(hosts[3])};
		byte[] ports = new byte[] { 0, (byte) 0xdd, };
		// Layout: SSID length, SSID bytes, password length, password bytes, host length 4, four
		// host bytes, two port bytes, then one zero byte. SSID "ab" with password "xyz" gives 15
		// bytes, with lengths at 0, 3 and 7, the host at 8 to 11 and the port at 12 and 13.
		byte[] bytes = new byte[ssids.length + pwds.length + hostsBytes.length
				+ ports.length + 4];
		bytes[0] = (byte) ssids.length;
		for (int i = 0; i < ssids.length; i++) {
			bytes[1 + i] = ssids[i];
		}
		bytes[1 + ssids.length] = (byte) pwds.length;
		for (int i = 0; i < pwds.length; i++) {
			bytes[ssids.length + 2 + i] = pwds[i];
		}
		bytes[ssids.length + 2 + pwds.length] = (byte) hostsBytes.length;
		for (int i = 0; i < hosts.length; i++) {
			bytes[ssids.length + 3 + pwds.length + i] = hostsBytes[i];
		}
		for(int i=0;i<ports.length;i++){
			bytes[ssids.length + 3 + pwds.length + hostsBytes.length + i] = ports[i];
		}
		
		// tcp 配置
		tcpClient.sendMessage(bytes);

		// Polls once a second. A success state ends the wait, and so does leaving the device SSID
		// or losing its network. After the 21st poll without either, the socket is released,
		// ERROR_READ_DEVICE_STATU is posted and -100 is returned.
		while (step5_times <= SEND_INFO_TO_DEVICE_TIMES) {

			Thread.sleep(SLEEP_RE_SEND_INFO);

			if (tcpClient.CONFIG_STATE == AllDatas.CONFIG_STATE_SUCC) {
				// Resets the state so a reused client does not show the old success again.
				tcpClient.CONFIG_STATE = AllDatas.CONFIG_STATE_DEVICE_NO_RESPOND;
				break;
			}

			// 判断是否已没有连接上设备的WIFI（例如设备无法连上无线）
			try {
				String ssid = wifiHandler.getCurrentWifiInfo().getSSID();
				if (ssid.equals(AllDatas.deviceWifi)
						|| ssid.equals("\"" + AllDatas.deviceWifi + "\""))
					if (wifiHandler.isAvailableNetWork()) {
						// 可用无线继续发送
					} else
						break;
				else
					break;
			} catch (Exception e) {
				System.err.println(e);
			}
			if (step5_times != SEND_INFO_TO_DEVICE_TIMES)
				step5_times++;
			else {
				tcpClient.release();
				tcpClient = null;
				handlerSend(AllDatas.ERROR_READ_DEVICE_STATU);
				step5_times = -100;
				break;
			}
		}

		return step5_times;

	}

	/**
	 * 运行开始
	 */
	public void start() {
		isStop = false;
		thread = new Thread(this);
		thread.start();
	}

	public void restart() {
		stop();
		start();
	}

	public void stop() {
		isStop = true;
		try {
			if (tcpClient != null) {
				tcpClient.release();
				tcpClient = null;
			}
		} catch (Exception e) {
			e.printStackTrace();
		}
		try {
			if (thread != null)
				thread.interrupt();
		} catch (Exception e) {
			e.printStackTrace();
		}

	}

	/**
	 * 通知handler回调
	 * 
	 * @param code
	 */
	private void handlerSend(int code) {
		// Success carries the MAC from foundDevice, and each error code carries its ERRORS_CONFIG
		// text.
		if (AllDatas.SUCCESS_CONFIG == code) {
			if (handler != null)
				handler.obtainMessage(code, mac).sendToTarget();
		} else {
			if (handler != null)
				handler.obtainMessage(code, AllDatas.ERRORS_CONFIG[code])
						.sendToTarget();
		}
	}

}
