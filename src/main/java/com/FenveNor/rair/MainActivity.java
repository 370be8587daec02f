/*
 * Main screen that keeps the selected device in the shared GlobalData in step with the device
 * list, and sends status queries either over a LAN TCP socket or through the server command
 * channel. onCreate loads preferences and the database, picks a device, builds a main-looper
 * Handler, wires the views and the control fragment, registers a connectivity receiver and
 * restarts the UDP server on a background thread. onResume registers that Handler in
 * Notification.callbackHandlers and onPause removes it. Each result is dispatched on msg.arg1 and
 * may rewire the static TCP socket, query again, or push a refreshView code to the registered
 * listener.
 */
package com.FenveNor.rair;

import android.annotation.SuppressLint;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.net.wifi.WifiManager;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.support.v4.app.FragmentActivity;
import android.support.v4.app.FragmentManager;
import android.support.v4.app.FragmentTransaction;
import android.support.v4.widget.DrawerLayout;
import android.util.Log;
import android.view.View;
import android.view.Window;
import android.view.WindowManager;
import android.widget.AdapterView;
import android.widget.ImageButton;
import android.widget.LinearLayout;
import android.widget.ListView;
import android.widget.Toast;

import com.FenveNor.dbhelper.DBHelper;
import com.FenveNor.netinfo.CMDFactory;
import com.FenveNor.netinfo.ControlTcpSocket;
import com.FenveNor.netinfo.UdpServer;
import com.FenveNor.network.Notification;
import com.FenveNor.network.MessageElementSet;
import com.FenveNor.network.PublicCmdHelper;
import com.FenveNor.raircontrol.R;
import com.FenveNor.tcl.adapter.DeviceListAdapter;
import com.FenveNor.tcl.fragment.ControlFragment;
import com.FenveNor.tcl.util.GlobalData;
import com.FenveNor.tcl.util.MyApplication;
import com.FenveNor.tcl.util.SharePreferenceUtil;
import com.FenveNor.tcl.util.Util;
import com.norsavan.protocol.cmd.client.CMD04_GetAllDeviceList;
import com.norsavan.protocol.cmd.client.CMD08_ControlDevice;
import com.norsavan.protocol.cmd.server.CMDFF_ServerException;
import com.norsavan.protocol.object.NetInfo;
import com.norsavan.protocol.object.device.TranDevice;

/**
 * 主界面
 * 
 */
@SuppressLint("InlinedApi")
public class MainActivity extends FragmentActivity implements View.OnClickListener,
		AdapterView.OnItemClickListener, DrawerLayout.DrawerListener {
	/**
	 * Set by setChangeListener and null-checked before every use; this class sends 0 after list or
	 * state changes, 1 when the drawer closes, 2 when it opens, 3 on LAN failure after a
	 * successful query, and 4 when new device data arrives.
	 */
	private MainChangeListener changeListener;
	public DrawerLayout drawerLayout;
	public LinearLayout leftDrawer;

	private Context context;
	public DeviceListAdapter deviceAdapter;
	private MyApplication myApplication;
	private ImageButton setB;
	private ListView listView;
	private boolean isActivityShow;
	/**
	 * When true, sendQueryData takes the server path even while checkIsNet is true; it is set by
	 * LAN control failure and by picking a device off its Wi-Fi, and cleared by key success,
	 * control success, onResume and onPause.
	 */
	private boolean isLanError = false;
	/**
	 * Once a query has succeeded, a later LAN failure only refreshes view 3 instead of retrying
	 * the query through the server.
	 */
	private boolean isQuerySuccess = false;
	/**
	 * Static and obtained lazily from ControlTcpSocket.getInstance() in several places; each path
	 * re-sets the handler and, where netinfo exists, the host.
	 */
	public static ControlTcpSocket controlTcpSocket;
	private SharePreferenceUtil sPreferenceUtil;
	private WifiManager mWifiManager;
	public static final int INITSERVER_TIMEOUT = 20 * 1000;
	UdpServer udpServer;
	private DBHelper dbHelper;
	int mode;
	private Handler handler;

	/**
	 * Builds the Handler on the main looper, so every branch below may touch views directly;
	 * results are told apart by msg.arg1, not msg.what.
	 */
	private void initHandler() {
		handler = new Handler(getMainLooper(), new Handler.Callback() {
			@Override
			public boolean handleMessage(Message msg) {
				switch (msg.arg1) {
				case MessageElementSet.ARG1_FF:
					Util.cancelProgressDialog();
					receiveCMDFF(msg);
					break;
				// Device list received: merge each entry into the database by id, keeping the
				// stored netinfo of known devices and only refreshing their name, while new ones
				// get a NetInfo copied from the list entry with the flag false.
				case MessageElementSet.ARG1_5: {
						for (TranDevice info : GlobalData.getInfos()) {
							TranDevice device = dbHelper.getDevice(info.id);
							if (device == null) {
								device = new TranDevice();
								device.id = info.id;
								device.name = info.name;
								if (info.netinfo != null) {
									device.netinfo = new NetInfo(info.id,
											info.netinfo.apmac, info.netinfo.devip,
											false);
								}
							} else {
								device.name = info.name;
							}
							// If this entry is the remembered device, point GlobalData.device at
							// the fresh list object so later edits reach the list.
							if (info.id.equals(sPreferenceUtil.getDeviceId())) {
								GlobalData.device = info;
							}
							device.devdata = info.devdata;
							// Stored per user, keyed by the phone from preferences.
							dbHelper.saveDevice(device, sPreferenceUtil.getPhone());
						}
						// initDevice keeps the current selection if set, otherwise it falls back
						// as described there; the socket host is only changed when the phone is on
						// the device's own Wi-Fi.
						initDevice();
						if (GlobalData.device != null) {
							if (controlTcpSocket == null)
								controlTcpSocket = ControlTcpSocket.getInstance();
							controlTcpSocket.setHandler(handler);

							if (checkIsNet()) {
								if (GlobalData.device.netinfo != null)
									controlTcpSocket
											.setHost(GlobalData.device.netinfo.devip);
							}
						}
						Util.cancelProgressDialog();
						deviceAdapter.notifyDataSetChanged();
						if (changeListener != null) {
							changeListener.refreshView(0);
						}
					break;
				}
				// Status reply: re-point GlobalData.device to the list object with the same id,
				// since the list may hold a newer object than the one selected earlier.
				case MessageElementSet.ARG1_9: {
					isQuerySuccess = true;
					if (GlobalData.device != null) {
						for (int i = 0; i < GlobalData.getInfos().size(); i++) {
							if (GlobalData.getInfos().get(i).id
									.equals(GlobalData.device.id)) {
								GlobalData.device = GlobalData.get(i);
								break;
							}
						}
						if (GlobalData.device != null) {
							if (controlTcpSocket == null)
								controlTcpSocket = ControlTcpSocket.getInstance();
							controlTcpSocket.setHandler(handler);

							if (checkIsNet()) {
								if (GlobalData.device.netinfo != null)
									controlTcpSocket
											.setHost(GlobalData.device.netinfo.devip);
							}
						}
						if (changeListener != null) {
							changeListener.refreshView(0);
						}
					}
					break;
				}
				// Internal code posted by BROADCAST_SUCCESS when the screen is not yet shown; e.g.
				// a broadcast before onResume is retried 500 ms later, then marks the screen shown
				// and runs updateAdapter.
				case 10002:
					isActivityShow = true;
					updateAdapter();
					break;
				// LAN key accepted, so the TCP path is usable again and the state is queried at
				// once.
				case MessageElementSet.RECEIVE_KEY_SUCCESS:
					isLanError = false;
					sendQueryData();
					break;
				// After the flag is set, a retried sendQueryData goes through the server; the
				// retry happens only while no query has ever succeeded.
				case MessageElementSet.LAN_CONTROL_FAILED_ERROR:
					isLanError = true;
					if (!isQuerySuccess) {
						sendQueryData();
					} else {
						if (changeListener != null) {
							changeListener.refreshView(3);
						}
					}
					break;
				// Unlike the other branches this sets the host without checking checkIsNet,
				// relying on the UDP broadcast having found the device.
				case MessageElementSet.BROADCAST_SUCCESS: {
					if (GlobalData.device != null) {
						if (controlTcpSocket == null)
							controlTcpSocket = ControlTcpSocket.getInstance();
						for (int i = 0; i < GlobalData.getInfos().size(); i++) {
							if (GlobalData.get(i).id.equals(GlobalData.device.id)) {
								GlobalData.device = GlobalData.get(i);
								break;
							}
						}
						controlTcpSocket.setHandler(handler);
						if (GlobalData.device.netinfo != null)
							controlTcpSocket
									.setHost(GlobalData.device.netinfo.devip);
						if (isActivityShow) {
							if (changeListener != null) {
								changeListener.refreshView(0);
							}
							deviceAdapter.notifyDataSetChanged();
						} else {
							Message message = new Message();
							message.arg1 = 10002;
							handler.sendMessageDelayed(message, 500);
						}
					}
					break;
				}
				// msg.obj carries the new device data string and is stored on the selected device
				// before view 4 is refreshed.
				case MessageElementSet.CONTROL_SUCCESS: {
					isQuerySuccess = true;
					isLanError = false;
					if (GlobalData.device != null) {
						GlobalData.device.devdata = (String) msg.obj;
						if (changeListener != null) {
							changeListener.refreshView(4);
						}
					}
					break;
				}
				case MessageElementSet.ARG1_0D: {
					receive0d_addDeviceSuccessSend04();
					break;
				}
				case MessageElementSet.ARG1_3: {
					receive03_userLoginSuccessSend04();
					break;
				}
				case MessageElementSet.ARG1_E1: {
					receiveE1_connectFail();
					break;
				}
				// If the phone is on the device's Wi-Fi and the device is marked offline while the
				// TCP socket is connected, it is marked online and put back at the same index, so
				// list order is kept.
				case MessageElementSet.ARG1_FC: {
					Util.cancelProgressDialog();
					if (GlobalData.device != null) {
						for (int i = 0; i < GlobalData.getInfos().size(); i++) {
							if (GlobalData.getInfos().get(i).id
									.equals(GlobalData.device.id)) {
								GlobalData.device = GlobalData.get(i);
								if (checkIsNet()) {
									if (!GlobalData.device.online
											&& isLanOnLine()) {
										GlobalData.device.online = true;
										GlobalData.removeInfos(i);
										GlobalData.addInfoAtIndex(i,
												GlobalData.device);
									}
									if (controlTcpSocket == null) {
										controlTcpSocket = ControlTcpSocket
												.getInstance();
										controlTcpSocket.setHandler(handler);
										if (GlobalData.device.netinfo != null)
											controlTcpSocket
													.setHost(GlobalData.device.netinfo.devip);
									} else {
										controlTcpSocket.setHandler(handler);
										controlTcpSocket
												.setHost(GlobalData.device.netinfo.devip);
									}
								}
								// Stops at the first matching id; the adapter and listener are
								// refreshed whether or not a match was found.
								break;
							}
						}
						deviceAdapter.notifyDataSetChanged();
						if (changeListener != null) {
							changeListener.refreshView(0);
						}
					}
					break;
				}
				default:
					break;
				}
				return false;
			}

		});
	}

	/**
	 * True only when a socket exists and reports itself connected.
	 */
	private boolean isLanOnLine() {
		if (controlTcpSocket != null) {
			if (controlTcpSocket.isSocketConnected()) {
				return true;
			}
		}
		return false;
	}

	/**
	 * Posted through runOnUiThread, which runs at once when already on the UI thread, as it is
	 * when called from the handler.
	 */
	private void updateAdapter() {
		runOnUiThread(new Runnable() {
			@Override
			public void run() {
				initDevice();
				sendQueryData();
				deviceAdapter.notifyDataSetChanged();
				if (changeListener != null) {
					changeListener.refreshView(0);
				}
			}
		});
	}

	/**
	 * LAN test: true only when a device is selected, Wi-Fi reports a BSSID, the device has
	 * netinfo, and the normalised BSSID equals its stored apmac; e.g. "a4:5e:60:1:2:3" becomes
	 * "A45E60010203" and must equal apmac exactly.
	 */
	protected boolean checkIsNet() {
		mWifiManager = (WifiManager) context
				.getSystemService(Context.WIFI_SERVICE);

//		得到此wifi连接热点的MAC地址
		String apmac = mWifiManager.getConnectionInfo().getBSSID();
		if (GlobalData.device == null) {
			return false;
		} else {
			if (apmac == null || apmac.equals("")) {
				return false;
			} else {
//				将mac中的":"去掉
				apmac = getWIFIMac(apmac);
//				判断连接的热点的mac是否与绑定的是一样的，是返回true
				if (GlobalData.device.netinfo != null
						&& apmac.equals(GlobalData.device.netinfo.apmac)) {
					return true;
				} else {
					return false;
				}
			}
		}

	}

	@SuppressLint("DefaultLocale")
	private String getWIFIMac(String apmac) {
		String tmp = "";
//		去掉":"
		String[] macStringArray = apmac.split(":");
		for (int i = 0; i < macStringArray.length; i++) {
			if (macStringArray[i].length() != 2) {
				macStringArray[i] = ("0" + macStringArray[i]); // 不满两位前面加0操作
			}

			tmp = tmp + macStringArray[i];
		}
		return tmp.toUpperCase();
	}

	/**
	 * Sets GlobalData.isLAN to true when no active network is available and false otherwise;
	 * onItemClick and receiveE1_connectFail read that flag.
	 */
	private BroadcastReceiver mReceiver=new BroadcastReceiver() {

		@Override
		public void onReceive(Context context, Intent intent) {
			String action=intent.getAction();
			// 监听网络连接，包括wifi和移动数据的打开和关闭,以及连接上可用的连接都会接到监听
			if(action.equals(ConnectivityManager.CONNECTIVITY_ACTION)){
							if(!isNetworkConnected(context)){
								GlobalData.isLAN = true;
								
							}else{
								GlobalData.isLAN = false;
							}
								Log.d("mark", "网络状态已经改变");
			}
		}
	};

	/**
	 * 判断网络链接状态
	 */
	public boolean isNetworkConnected(Context context){
		// Returns the availability of the active network, and false when the context is null or
		// there is no active network.
		if(context != null){
			ConnectivityManager mConnectivityManager = (ConnectivityManager)context.getSystemService(Context.CONNECTIVITY_SERVICE);
			NetworkInfo mNetworkInfo = mConnectivityManager.getActiveNetworkInfo();
			if(mNetworkInfo != null){
				return mNetworkInfo.isAvailable();
			}
		}
		return false;
	}

	@Override
	public void onCreate(Bundle savedInstanceState) {
		// A window feature must be requested before setContentView adds content, so this call
		// comes first.
		requestWindowFeature(Window.FEATURE_NO_TITLE);
		super.onCreate(savedInstanceState);
		setContentView(R.layout.activity_main);
		getWindow().addFlags(WindowManager.LayoutParams.FLAG_TRANSLUCENT_STATUS);
		context = this;
		if (myApplication == null) {
			myApplication = (MyApplication) getApplication();
			// Preferences must be loaded before initDevice, which reads the remembered device id.
			sPreferenceUtil = myApplication.sPreferenceUtil;
		}
		sPreferenceUtil.setIsLogin(true);
		dbHelper = DBHelper.getInstance(context);
		// Views and the handler depend on this order: initViews finds the list and drawer that
		// initData and initFragments use, and the handler exists before the UDP thread below
		// receives it.
		initDevice();
		initHandler();
		initViews();
		initData();
		initFragments();
		//注册网络状态接收器
		IntentFilter mFilter=new IntentFilter();
		mFilter.addAction(ConnectivityManager.CONNECTIVITY_ACTION);
		registerReceiver(mReceiver, mFilter);
		GlobalData.activities.add(this);
		// The UDP server is fetched and restarted off the UI thread; stopping first means a
		// previous run of the singleton is not left running alongside.
		new Thread(new Runnable() {
			@Override
			public void run() {
				WifiManager mWifi = (WifiManager) getSystemService(Context.WIFI_SERVICE);
				udpServer = UdpServer.getInstance(mWifi);
				udpServer.stopUpd();
				udpServer.setHandler(handler, context);
				udpServer.startUdp();
			}
		}).start();
	}

	/**
	 * Selects GlobalData.device: with an empty list it returns untouched; otherwise the entry
	 * whose id matches the remembered id wins, and only if nothing is selected yet does index 0
	 * get chosen and its id saved; e.g. list [A, B] with remembered "B" selects B.
	 */
	private void initDevice() {
		if (GlobalData.getInfos().size() < 1) {
			return;
		} else {
			for (int i = 0; i < GlobalData.getInfos().size(); i++) {
				TranDevice device = GlobalData.getInfos().get(i);
				if (sPreferenceUtil == null) {
					break;
				}
				if (device.id.equals(sPreferenceUtil.getDeviceId())) {
					GlobalData.device = device;
					break;
				}
			}
			if (GlobalData.device == null) {
				GlobalData.device = GlobalData.get(0);
				sPreferenceUtil.setDeviceId(GlobalData.device.id);
			}
		}
	}

	private void initData() {
		deviceAdapter = new DeviceListAdapter(context);
		listView.setAdapter(deviceAdapter);
		// The activity itself listens to the drawer, which drives refreshView codes 1 and 2.
		drawerLayout.setDrawerListener(this);
	}

	private void initViews() {
		drawerLayout = (DrawerLayout) findViewById(R.id.main_layout);
		leftDrawer = (LinearLayout) findViewById(R.id.left_drawer);
		listView = (ListView) findViewById(R.id.list);
		setB = (ImageButton) findViewById(R.id.setb);
		setB.setOnClickListener(this);
		listView.setOnItemClickListener(this);
	}

	/**
	 * Needs a selected device whose hex id decodes to at least 7 bytes; the 9-byte payload is
	 * those 7 bytes followed by 1 and 7, sent as a type 9 frame over TCP on the device's LAN,
	 * otherwise a CMD08 control command with devdata built from the single byte 7 goes through the
	 * server.
	 */
	private void sendQueryData() {
		byte[] deviceIdBytes = Util.hexStringToBytes(GlobalData.device.id);
		byte[] sendByte = new byte[9];
		sendByte[0] = deviceIdBytes[0];
		sendByte[1] = deviceIdBytes[1];
		sendByte[2] = deviceIdBytes[2];
		sendByte[3] = deviceIdBytes[3];
		sendByte[4] = deviceIdBytes[4];
		sendByte[5] = deviceIdBytes[5];
		sendByte[6] = deviceIdBytes[6];
		sendByte[7] = 1;
		sendByte[8] = 7;
		CMDFactory cmdFactory = CMDFactory.getInstance();
		// 局域网可用时走TCP查询，否则通过服务器查询
		if (checkIsNet() && !isLanError) {
			if (GlobalData.device != null && GlobalData.device.netinfo != null) {
				// A socket created here gets handler and host at once; an existing one keeps its
				// host and only has its handler re-set.
				if (controlTcpSocket == null) {
					controlTcpSocket = ControlTcpSocket.getInstance();
					controlTcpSocket.setHandler(handler);
					if (GlobalData.device != null
							&& GlobalData.device.netinfo != null) {
						controlTcpSocket
								.setHost(GlobalData.device.netinfo.devip);
					}
				}
				controlTcpSocket.setHandler(handler);
				controlTcpSocket.sendMessage(cmdFactory.getBytes(9, sendByte));
			}
		} else {
			if (PublicCmdHelper.getInstance().isConnected()) {
				GlobalData.device.devdata = Util
						.bytesToHexString(new byte[] { 7 });
				CMD08_ControlDevice cmd = new CMD08_ControlDevice(
						GlobalData.device);
				PublicCmdHelper.getInstance().sendCmd(cmd);
			} else {
				// Neither path is available, so the user only sees a toast and no query is sent.
				Util.showToast(context, "网络异常,请检查网络连接!");
			}
		}
	}

	/**
	 * Clears then adds the handler so this activity is the only receiver of notifications while
	 * shown; onPause removes it again.
	 */
	@Override
	protected void onResume() {
		super.onResume();
		isActivityShow = true;
		isLanError = false;
		//加载设备
		initDevice();
		if (Notification.callbackHandlers.size() != 0)
			Notification.callbackHandlers.clear();
		Notification.callbackHandlers.add(handler);
		//处于绑定设备的局域网内时建立TCP连接
		if (checkIsNet() && GlobalData.device != null) {
			controlTcpSocket = ControlTcpSocket.getInstance();
			controlTcpSocket.setHandler(handler);
			controlTcpSocket.setHost(GlobalData.device.netinfo.devip);
		}
		// Querying is skipped for offline devices; their state comes in later through the handler.
		if ((GlobalData.device != null) && (GlobalData.device.online)) {
			sendQueryData();
		}

		deviceAdapter.notifyDataSetChanged();
	}

	@Override
	protected void onPause() {
		System.out.println("ParActivity::Remove handler");
		Notification.callbackHandlers.remove(handler);
		isLanError = false;
		super.onPause();
	}

	/**
	 * Matches the registerReceiver call in onCreate.
	 */
	@Override
	protected void onDestroy() {
		unregisterReceiver(mReceiver);
		super.onDestroy();
	}

	/**
	 * Implemented by the content fragment; viewType takes the codes listed at the changeListener
	 * field.
	 */
	public interface MainChangeListener {
		void refreshView(int viewType);
	}

	public void setChangeListener(MainChangeListener changeListener) {
		this.changeListener = changeListener;
	}

	/**
	 * ControlFragment gets the drawer and its left pane so it can open and close them; it
	 * registers itself through setChangeListener to get refresh codes.
	 */
	private void initFragments() {
		FragmentManager fm = getSupportFragmentManager();
		FragmentTransaction ft = fm.beginTransaction();
		ControlFragment controlFragment = new ControlFragment();
		controlFragment.setDrawerLayout(drawerLayout, leftDrawer);
		ft.add(R.id.main_content, controlFragment);
		ft.commit();
		mode = 0;
	}

	/**
	 * Time of the last back press that showed the exit toast, 0 until the first one.
	 */
	private long mBackKeyPressedTimes = 0;// 退出程序的时间缓存

	/**
	 * An open drawer is closed first; otherwise two presses within 2000 ms exit, e.g. a press at
	 * 10,000 ms shows the toast, one at 11,500 ms exits, and one at 12,500 ms shows it again.
	 */
	@Override
	public void onBackPressed() {
		if (drawerLayout.isDrawerOpen(leftDrawer)) {
			drawerLayout.closeDrawer(leftDrawer);
		} else if ((System.currentTimeMillis() - mBackKeyPressedTimes) > 2000) {
			Toast.makeText(context, getRes(R.string.moretoexist),
					Toast.LENGTH_SHORT).show();
			mBackKeyPressedTimes = System.currentTimeMillis();
			return;
		} else {
			// Every connection is torn down before finish and System.exit end the process.
			PublicCmdHelper.getInstance().setCloseSocketTag(0);// 关闭socket
			PublicCmdHelper.getInstance().closeSocket();
			if (udpServer != null) {
				udpServer.stopUpd();
			}
			if (controlTcpSocket != null)
				controlTcpSocket.stopSocket(true);
			finish();
			System.exit(0);
		}
	}

	/**
	 * Shows the connection toast only while the screen is visible, not on the device's Wi-Fi, and
	 * a network is available by the isLAN flag.
	 */
	void receiveE1_connectFail() {
		if (isActivityShow) {
			Util.cancelProgressDialog();
			if (!checkIsNet() && !GlobalData.isLAN) {
				Toast.makeText(context, "网络异常,请检查网络连接!", Toast.LENGTH_SHORT).show();
			}
		}
	}

	public void initServerConnect() {
		PublicCmdHelper.getInstance().starToConnectServer();
	}

	void receive0d_addDeviceSuccessSend04() {
		PublicCmdHelper.getInstance().sendCmd(
				new CMD04_GetAllDeviceList());
	}

	/**
	 * The list is requested only on the first login reply, so a repeated reply does not fetch it
	 * twice; the flag is set afterwards in either case.
	 */
	void receive03_userLoginSuccessSend04() {
		if (!PublicCmdHelper.getInstance().getIsLogined()) {
			PublicCmdHelper.getInstance()
					.sendCmd(new CMD04_GetAllDeviceList());
		}
		PublicCmdHelper.getInstance().setIsLogin(true);
	}

	/**
	 * Maps each server error code to its string resource; codes not listed fall to the generic
	 * message.
	 */
	void receiveCMDFF(Message msg) {
		CMDFF_ServerException e = (CMDFF_ServerException) msg.obj;
		if (e.code == 1) {
			Util.showToast(context, getRes(R.string.er1));
		} else if (e.code == 2) {
			Util.showToast(context, getRes(R.string.er2));
		} else if (e.code == 5) {
			Util.showToast(context, getRes(R.string.er5));
		} else if (e.code == 6) {
			Util.showToast(context, getRes(R.string.er6));
		} else if (e.code == 7) {
			Util.showToast(context, getRes(R.string.er7));
		} else if (e.code == 8) {
			Util.showToast(context, getRes(R.string.er8));
		} else if (e.code == 10) {
			Util.showToast(context, getRes(R.string.er10));
		} else if (e.code == 101) {
			Util.showToast(context, getRes(R.string.er101));
		} else if (e.code == 102) {
			Util.showToast(context, getRes(R.string.er102));
		} else if (e.code == 104) {
			Util.showToast(context, getRes(R.string.er104));
		} else if (e.code == 105) {
			Util.showToast(context, getRes(R.string.er105));
		} else if (e.code == 106) {
			Util.showToast(context, getRes(R.string.er106));
		} else if (e.code == 107) {
			if (sPreferenceUtil != null) {
				sPreferenceUtil.setDeviceId("");
			}
			GlobalData.device = null;
			if (controlTcpSocket != null) {
				controlTcpSocket.stopSocket(true);
			}
			if (PublicCmdHelper.getInstance().isConnected()) {
				PublicCmdHelper.getInstance()
						.sendCmd(new CMD04_GetAllDeviceList());
			}
		} else if (e.code == 108) {
			Util.showToast(context, getRes(R.string.er108));
		} else if (e.code == 109) {
			Util.showToast(context, getRes(R.string.er109));
		} else if (e.code == 110) {
			Util.showToast(context, getRes(R.string.er110));
		} else if (e.code == 111) {
			Util.showToast(context, getRes(R.string.er111));
		} else if (e.code == 112) {
			Util.showToast(context, getRes(R.string.er112));
		} else if (e.code == 516) {
			Util.showToast(context, getRes(R.string.er516));
		} else if (e.code == 601) {
			Util.showToast(context, getRes(R.string.er601));
		} else if (e.code == 602) {
			Util.showToast(context, getRes(R.string.er602));
		} else if (e.code == 603) {
			Util.showToast(context, getRes(R.string.er603));
		} else if (e.code == 604) {
			Util.showToast(context, getRes(R.string.er604));
		} else if (e.code == 605) {
			Util.showToast(context, getRes(R.string.er605));
		} else if (e.code == 606) {
			Util.showToast(context, getRes(R.string.er606));
		} else if (e.code == 607) {
			Util.showToast(context, getRes(R.string.er607));
		} else if (e.code == 608) {
			Util.showToast(context, getRes(R.string.er608));
		} else if (e.code == 609) {
			Util.showToast(context, getRes(R.string.er609));
		} else if (e.code == 610) {
			Util.showToast(context, getRes(R.string.er610));
		} else if (e.code == 611) {
			Util.showToast(context, getRes(R.string.er611));
		} else if (e.code == 612) {
			Util.showToast(context, getRes(R.string.er612));
		} else if (e.code == 613) {
			Util.showToast(context, getRes(R.string.er613));
		} else if (e.code == 614) {
			Util.showToast(context, getRes(R.string.er614));
		} else if (e.code == 615) {
			Util.showToast(context, getRes(R.string.er615));
		} else if (e.code == 616) {
			Util.showToast(context, getRes(R.string.er616));
		} else if (e.code == 620) {
			Util.showToast(context, getRes(R.string.er620));
		} else if (e.code == 621) {
			Util.showToast(context, getRes(R.string.er621));
		} else if (e.code == 622) {
			Util.showToast(context, getRes(R.string.er622));
		} else if (e.code == 623) {
			Util.showToast(context, getRes(R.string.er623));
		} else if (e.code == 624) {
			Util.showToast(context, getRes(R.string.er624));
		} else if (e.code == 999) {
			Toast.makeText(context, getRes(R.string.er999), Toast.LENGTH_SHORT)
					.show();
		} else if (e.code == 701) {
			Toast.makeText(context, getRes(R.string.er701), Toast.LENGTH_SHORT)
					.show();
		} else {
			Util.showToast(context, getRes(R.string.othererror));
		}
	}

	String getRes(int id) {
		return getResString(context, id);
	}

	/**
	 * Static so other classes can resolve a string from any context.
	 */
	public static String getResString(Context context, int id) {
		return context.getResources().getString(id);
	}

	/**
	 * Positions at or past the end of GlobalData's list open ConfigActivity, or show a toast when
	 * isLAN marks no network; choosing the current device only closes the drawer.
	 */
	@Override
	public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
		if (position >= GlobalData.getInfos().size()) {
			if (GlobalData.isLAN) {
				Toast.makeText(context, "网络异常,请检查网络连接!", Toast.LENGTH_SHORT).show();
			} else {
				startActivity(new Intent(context, ConfigActivity.class));
			}
		} else {
			TranDevice device = GlobalData.getInfos().get(position);
			if (GlobalData.device == null || !device.id.equals(GlobalData.device.id)) {
				GlobalData.device = device;
				sPreferenceUtil.setDeviceId(GlobalData.device.id);
				if (controlTcpSocket != null) {
					controlTcpSocket.stopSocket(true);
				}
				// Assumes the server path until checkIsNet confirms the new device's Wi-Fi, so a
				// query right after a switch never goes to the old host.
				isLanError = true;
				if (checkIsNet()) {
					isLanError = false;
					controlTcpSocket = ControlTcpSocket.getInstance();
					controlTcpSocket.setHandler(handler);
					controlTcpSocket.setHost(GlobalData.device.netinfo.devip);
				}
				if (GlobalData.device != null && GlobalData.device.online) {
					sendQueryData();
				}
				deviceAdapter.notifyDataSetChanged();
				drawerLayout.closeDrawer(leftDrawer);
			} else {
				drawerLayout.closeDrawer(leftDrawer);
			}
		}
	}

	/**
	 * Only the settings button is handled; other ids are ignored.
	 */
	@Override
	public void onClick(View v) {
		switch (v.getId()) {
		case R.id.setb:
			startActivity(new Intent(context, SetActivity.class));
			break;
		default:
			break;
		}
	}



	/**
	 * Tells the fragment the drawer closed (code 1); onDrawerOpened sends code 2.
	 */
	@Override
	public void onDrawerClosed(View arg0) {
		System.out.println("Drawerclose");
		if (changeListener != null) {
			changeListener.refreshView(1);
		}
	}

	@Override
	public void onDrawerOpened(View arg0) {
		System.out.println("Draweropen");
		if (changeListener != null) {
			changeListener.refreshView(2);
		}
	}

	@Override
	public void onDrawerSlide(View arg0, float arg1) {
	}

	@Override
	public void onDrawerStateChanged(int arg0) {
	}

	/**
	 * On restore the activity closes every connection, finishes and sends the user to
	 * LoginActivity instead of rebuilding this screen.
	 */
	@Override
	protected void onRestoreInstanceState(Bundle savedInstanceState) {
		PublicCmdHelper.getInstance().setCloseSocketTag(0);
		PublicCmdHelper.getInstance().closeSocket();
		// udpServer 在后台线程中创建，此时可能尚未赋值
		if (udpServer != null) {
			udpServer.stopUpd();
		}
		if (controlTcpSocket != null)
			controlTcpSocket.stopSocket(true);
		finish();
		Intent intent = new Intent(this, LoginActivity.class);
		startActivity(intent);
		super.onRestoreInstanceState(savedInstanceState);
	}
}
