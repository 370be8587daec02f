/*
 * Drives one device configuration run and then moves the phone back onto the user's Wi-Fi.
 * startConfig starts a ConfigRunnable on a background thread. Its result arrives as a Message on a
 * main-looper Handler, which records code and mac and begins the reconnect stages. Each reconnect
 * attempt that goes through starts a Timer that waits for a usable network and moves to the next
 * stage if none comes. When the stages end, the timer calls the listener and stops the run. Calls
 * after the first reuse the Handler and WifiHandler built from the first context.
 */
package com.FenveNor.tcl.bean;

import android.annotation.SuppressLint;
import android.content.Context;
import android.os.Handler;
import android.os.Message;

import java.util.Timer;
import java.util.TimerTask;

public class ConfigHelper {
	private Context context;
	private WifiHandler mWifiHandler;
	private Handler handler;
	private String wifi, wifiPwd;
	private ConfigRunnable configThread;
	private Timer timer;
	private ConfigHelperListerner listerner;
	private int code;
	private String mac;
	
	/**
	 * Reconnect stage, shared by the handler callback, reconnectNetWork and the timer thread.
	 */
	int reconnectStage = 0;
	
	/**开始配置
	 * @param context
	 * @param wifi
	 * @param wifiPwd
	 * @param deviceContainSSID 设备SSID包含的字符
	 */
	public void startConfig(Context context, String wifi, String wifiPwd,
			ConfigRunnable.TYPE_CLIENT socketClient,String deviceContainSSID) {
		this.context = context;
		this.wifi = wifi;
		this.wifiPwd = wifiPwd;
		AllDatas.deviceWifi = deviceContainSSID;
		if (handler == null) {
			initConfig();
		}
		// Interrupts any earlier run and cancels its timer before the new ConfigRunnable starts.
		stopConfig();
		this.mac = null;
		configThread = new ConfigRunnable(mWifiHandler, handler, wifi, wifiPwd,
				socketClient);
		configThread.start();
	}

	public void stopConfig() {
		cancelTimer();
		if (configThread != null)
			configThread.stop();
		configThread = null;
	}

	private void initConfig() {
		if (mWifiHandler == null)
			mWifiHandler = new WifiHandler(context);
		handler = new Handler(context.getMainLooper(), new Handler.Callback() {

			@SuppressLint("DefaultLocale")
			@Override
			public boolean handleMessage(Message msg) {
				code = msg.what;
				// obj is the MAC on success and the error text otherwise, as
				// ConfigRunnable.handlerSend posts it.
				mac = (String) msg.obj;
				reconnectStage = 0;
				reconnectNetWork();
				return false;
			}
		});
	}

	private void startTimer() {
		cancelTimer();
		timer = new Timer();
		timer.schedule(new TimerTask() {

			@Override
			public void run() {
				try {
					int times = 0;
					// Checks up to 10 times, 2 s apart, after the 2 s timer delay. If the network
					// is still unusable, it tries the next reconnect method. Once all methods are
					// used (reconnectStage -1), it reports anyway.
					while (!mWifiHandler.isAvailableNetWork()) {
						// 重连无线
						if (times < 10) {
							Thread.sleep(2000);
							times++;
							continue;
						} else {
							if (reconnectStage == -1)
								break;
							reconnectNetWork();
							// Hands off to the next stage, whose own timer does the reporting.
							return;
						}
					}

					// 回调事件
					if (listerner != null) {
						String msg = null;
						try {
							// The lookup sits in a try, so a code outside ERRORS_CONFIG leaves msg
							// null.
							if (mac == null)
								msg = AllDatas.ERRORS_CONFIG[code];
							else
								msg = mac;
						} catch (Exception e) {
							e.printStackTrace();
						}
						listerner.result(code, msg);
					}
					stopConfig();

				} catch (InterruptedException e) {
					e.printStackTrace();
				}
			}
		}, 2000);
	}

	private void cancelTimer() {
		if (timer != null)
			timer.cancel();
		timer = null;
	}

	/**
	 * 重连任务
	 */
	private void reconnectNetWork() {
		// 2、首先将原来的切换回来

		if (reconnectStage == 0) {
			// reconnectStage: 0 enables the saved network, 1 tries WPA, 2 tries WEP, -1 means no
			// methods are left. A failed attempt moves straight to the next
			// stage. An empty password skips to the open-network attempt.
			reconnectStage = 1;
			// A false result here falls through to the next stage at once by recursion, and that
			// call starts the timer itself. With password "abc" the order is saved network, then
			// WPA, then WEP. With an empty password it is saved network, then open network.
			if (mWifiHandler.IsExsits(wifi) != null
					&& mWifiHandler.setEnnable(wifi)) {
				System.out.println("执行：第1种连接方式返回true");
			} else {
				System.out.println("执行：第1种连接方式返回false");
				// 无法连接则继续尝试
				reconnectNetWork();
				return;
			}
		} else {
			if (null != wifiPwd && wifiPwd.length() > 0) {
				if (reconnectStage == 1) {
					reconnectStage = 2;
					if (mWifiHandler.connetionConfiguration(mWifiHandler
							.createWifiInfo(wifi, wifiPwd,
									WifiHandler.WifiCipherType.WIFICIPHER_WPA))) {

						System.out.println("执行：第2种连接方式返回true");
					} else {
						System.out.println("执行：第2种连接方式返回false");
						// 无法连接则继续尝试
						reconnectNetWork();
						return;
					}
				} else if (reconnectStage == 2) {
					reconnectStage = -1;
					if (mWifiHandler.connetionConfiguration(mWifiHandler
							.createWifiInfo(wifi, wifiPwd,
									WifiHandler.WifiCipherType.WIFICIPHER_WEP))) {

						System.out.println("执行：第3种连接方式返回true");
					} else {
						System.out.println("执行：第3种连接方式返回false");
					}
				}
			} else {
				reconnectStage = -1;
				if (mWifiHandler.connetionConfiguration(mWifiHandler
						.createWifiInfo(wifi, null,
								WifiHandler.WifiCipherType.WIFICIPHER_NOPASS))) {
					System.out.println("执行：第4种连接方式返回true");
				} else {
					System.out.println("执行：第4种连接方式返回false");
				}
			}
		}
		// Reached after any attempt that succeeded, and after the last attempt whatever its
		// result, so every chain ends with a running timer.
		startTimer();
	}

	public void setListerner(ConfigHelperListerner listerner) {
		this.listerner = listerner;
	}

	public interface ConfigHelperListerner {

		public void result(int code, String msg);
	}
}
