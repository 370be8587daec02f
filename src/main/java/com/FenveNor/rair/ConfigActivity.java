/*
 * Drives the screen that puts a device onto the phone's Wi-Fi network and then registers it with
 * the server. Pressing the config button saves the SSID and password, drops the server connection
 * and starts two timers: one launches the set-up after 3 s, the other counts 40 one-second
 * progress ticks before giving up. The set-up runs through SmartConfig, which reports to the
 * Handler, or through ConfigHelper, which reports to result(); ConfigHelper is used when a scan
 * finds an SSID containing its marker string. On success the MAC is kept, the server connection is
 * rebuilt, login sends an add-device command, and once the device list holds id "00" plus that
 * MAC, MatchActivity opens. The isConfigActivity flag, true from onResume to onStop, makes the
 * Handler and result() ignore anything that arrives while the screen is stopped.
 */
package com.FenveNor.rair;

import android.annotation.SuppressLint;
import android.annotation.TargetApi;
import android.content.DialogInterface;
import android.content.Intent;
import android.net.Uri;
import android.net.wifi.ScanResult;
import android.net.wifi.WifiManager;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.support.v4.view.ViewPager;
import android.text.InputType;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.Window;
import android.view.WindowManager;
import android.widget.Button;
import android.widget.CheckBox;
import android.widget.CompoundButton;
import android.widget.EditText;
import android.widget.ImageButton;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.ProgressBar;
import android.widget.RelativeLayout;
import android.widget.TextView;

import com.FenveNor.netinfo.CMDFactory;
import com.FenveNor.netinfo.ControlTcpSocket;
import com.FenveNor.netinfo.UdpServer;
import com.FenveNor.network.MessageElementSet;
import com.FenveNor.network.PublicCmdHelper;
import com.FenveNor.raircontrol.R;
import com.FenveNor.tcl.adapter.MPagerAdapter;
import com.FenveNor.tcl.bean.ConfigHelper;
import com.FenveNor.tcl.bean.ConfigRunnable;
import com.FenveNor.tcl.bean.Router;
import com.FenveNor.tcl.bean.SmartConfig;
import com.FenveNor.tcl.bean.WifiHandler;
import com.FenveNor.tcl.util.EditTextUtil;
import com.FenveNor.tcl.util.GlobalData;
import com.FenveNor.tcl.util.Util;
import com.norsavan.protocol.cmd.client.CMD04_GetAllDeviceList;
import com.norsavan.protocol.cmd.client.CMD0C_AddMasterDevice;
import com.norsavan.protocol.object.device.TranDevice;

import java.util.ArrayList;
import java.util.List;
import java.util.Timer;
import java.util.TimerTask;

@TargetApi(19)
public class ConfigActivity extends ParActivity implements View.OnClickListener, ConfigHelper.ConfigHelperListerner {

	private ImageButton backB;
	private ImageButton configB;
	private TextView title;
	private CheckBox checkBox;
	private EditText deviceNameTF, wifiTF, pasTF;
	private ProgressBar process;
	private LinearLayout proL;

	/**
	 * Progress ticks counted by the one-second timer, from 0 up to maxProcessValue. A value above
	 * 0 and below the maximum means a run is active, which is also the test that onBackPressed
	 * uses.
	 */
	private int processValue;

	private Timer timer;

	private TextView configingT;

	/**
	 * With one tick per second, a run times out after about 40 seconds. Shown progress is
	 * processValue * 100 / 40, so 10 ticks display as 25%.
	 */
	private final int maxProcessValue = 40;

	private Timer scanTimer;

	/**
	 * True while a run is active. The config button then cancels instead of starting, and every
	 * success, failure or timeout path resets it to false.
	 */
	private boolean isCancleConfig = false;

	/**
	 * Records which engine startConfiWIFI picked, so that cancelling stops SmartConfig or
	 * ConfigHelper to match.
	 */
	private boolean isSmartConfig = true;

	private ConfigHelper mHelper;

	private TextView configDeviceT;

	private boolean isConfigSuccess;

	/**
	 * MAC of the configured device. It comes from smartConfig.getMac() or from the message passed
	 * to result(), and is cleared at the start and on cancel. Login uses it in the add command,
	 * and receiveCMD05 uses it to find the device.
	 */
	private String mac;

	private SmartConfig smartConfig;

	private ViewPager viewPager;

	private ImageView[] imageViews;
	private ViewGroup group;

	private ArrayList<View> pageViews;

	MPagerAdapter mPagerAdapter;

	private Button configDescriptionB;

	/**
	 * Number of times this screen has been created, kept in preferences and raised by one in each
	 * onCreate.
	 */
	private int configCount;

	private RelativeLayout re_title;

	private Router router;

	private WifiHandler mWifiHandler;

	/**
	 * Gate for the Handler and result(): callbacks from the config engines or timers that arrive
	 * after onStop are dropped.
	 */
	private boolean isConfigActivity = false;

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		requestWindowFeature(Window.FEATURE_NO_TITLE);
		super.onCreate(savedInstanceState);
		getWindow().setFlags(
				WindowManager.LayoutParams.FLAG_KEEP_SCREEN_ON,
				WindowManager.LayoutParams.FLAG_KEEP_SCREEN_ON);// 屏幕常亮
		setContentView(R.layout.config_activity);
		// 透明状态栏
		getWindow().addFlags(
				WindowManager.LayoutParams.FLAG_TRANSLUCENT_STATUS);
		context = this;
		findViews();
		// The stored count is read, raised and written back, so after an opening's increment the
		// value includes that opening.
		configCount = sPreferenceUtil.getConfigCount();
		configCount++;
		sPreferenceUtil.setConfigCount(configCount);
		// SmartConfig gets this activity's Handler, so its MSG_SUCCESS and MSG_FAILED messages
		// reach the switch at the end of the class.
		if (smartConfig == null) {
			WifiManager wifiManager = (WifiManager) this.getSystemService(this.WIFI_SERVICE);
			smartConfig = new SmartConfig(context, handler, wifiManager);
		}

		// ARG1_0D means the device was added; the device list is then asked for again.
		this.setCallbackListerner(new OnHandlerCallbackListerner() {
			@Override
			public void viewOperator(Message msg) {
				switch (msg.arg1) {
				case MessageElementSet.ARG1_0D:// 添加设备成功
					Util.showToast(context, "添加成功");
					CMD04_GetAllDeviceList cmd04 = new CMD04_GetAllDeviceList();
					PublicCmdHelper.getInstance().sendCmd(cmd04);
					break;
				default:
					break;
				}
			}
		});
	}

	@Override
	protected void onResume() {
		this.isConfigActivity = true;
		// Asks the user to turn Wi-Fi on only when WifiHandler reports it disabled or disabling.
		// Otherwise any dialog still open is closed.
		if (mWifiHandler != null && (mWifiHandler.checkState() == WifiManager.WIFI_STATE_DISABLED || mWifiHandler.checkState() == WifiManager.WIFI_STATE_DISABLING)) {
			Util.showAlertDialog(context, null, "WIFI尚未打开,是否打开?", "是", new DialogInterface.OnClickListener() {
				
				@Override
				public void onClick(DialogInterface dialog, int which) {
					mWifiHandler.openWifi();
				}
			}, "否", new DialogInterface.OnClickListener() {
				
				@Override
				public void onClick(DialogInterface dialog, int which) {
					dialog.dismiss();
				}
			});
		} else {
			Util.cancelAllDialog();
		}
		// The delayed message 1002 is posted only while configCount is below 6, that is, during
		// the first openings counted by onCreate.
		if (configCount < 6) {
			handler.sendEmptyMessageDelayed(1002, 500);
		}
		super.onResume();
	}

	@SuppressLint("InflateParams")
	private void findViews() {
		re_title = (RelativeLayout) findViewById(R.id.re_title);
		re_title.getBackground().setAlpha(0);
		backB = (ImageButton) findViewById(R.id.back);
		backB.setImageResource(R.drawable.timer_back);
		configB = (ImageButton) findViewById(R.id.configB);
		title = (TextView) findViewById(R.id.title);
		title.setText(this.getResources().getString(R.string.addddevice));
		checkBox = (CheckBox) findViewById(R.id.cshowPass);
		deviceNameTF = (EditText) findViewById(R.id.cphoneTF);
		deviceNameTF.setText("空调");
		wifiTF = (EditText) findViewById(R.id.cwifiTF);
		pasTF = (EditText) findViewById(R.id.cpasTF);
		process = (ProgressBar) findViewById(R.id.pro);
		proL = (LinearLayout) findViewById(R.id.proce);
		configingT = (TextView) findViewById(R.id.configing);
		configDeviceT = (TextView) findViewById(R.id.configDeviceT);

		viewPager = (ViewPager) findViewById(R.id.viewPager);
		group = (ViewGroup) findViewById(R.id.viewGroup);

		LayoutInflater inflater = getLayoutInflater();

		View view1 = inflater.inflate(R.layout.config_item1, null);
		View view2 = inflater.inflate(R.layout.config_item2, null);
		View view3 = inflater.inflate(R.layout.config_item3, null);

		pageViews = new ArrayList<View>();
		pageViews.add(view1);
		pageViews.add(view2);
		pageViews.add(view3);

		imageViews = new ImageView[pageViews.size()];

		// The three indicator dots match the three inflated guide pages one to one, and the fourth
		// dot in the layout is hidden.
		imageViews[0] = (ImageView) findViewById(R.id.page1);
		imageViews[1] = (ImageView) findViewById(R.id.page2);
		imageViews[2] = (ImageView) findViewById(R.id.page3);
		((ImageView)findViewById(R.id.page4)).setVisibility(View.GONE);

		group.removeAllViews();
		group.addView(imageViews[0]);
		group.addView(imageViews[1]);
		group.addView(imageViews[2]);
		mPagerAdapter = new MPagerAdapter(pageViews);
		viewPager.setAdapter(mPagerAdapter);

		viewPager.setOnPageChangeListener(new GuidePageChangeListener());

		configDescriptionB = (Button) findViewById(R.id.configDescriptionB);
		configDescriptionB.setOnClickListener(this);

		checkBox.setOnCheckedChangeListener(new CompoundButton.OnCheckedChangeListener() {

			@Override
			public void onCheckedChanged(CompoundButton buttonView,
					boolean isChecked) {
				if (isChecked) {
					// Turning the box on shows the password as plain text. Turning it off brings
					// back masked text input.
					pasTF.setInputType(InputType.TYPE_TEXT_VARIATION_VISIBLE_PASSWORD);
				} else {
					pasTF.setInputType(InputType.TYPE_CLASS_TEXT
							| InputType.TYPE_TEXT_VARIATION_PASSWORD);
				}
			}
		});
		backB.setOnClickListener(this);
		configB.setOnClickListener(this);

		wifiTF.setText(getSSid());

		// Pre-fills the password saved for the current SSID. When none is stored, a new Router
		// with Id -1 and the current SSID stands in, so later code can always write to router.
		router = dbHelper.getRouterPas(getSSid());
		if(router == null){
			router = new Router();
			router.Id = -1;
			router.routerName = getSSid();
		}
		pasTF.setText(router.routerPas);
		if (mWifiHandler == null) {
			mWifiHandler = new WifiHandler(context);
		}
		 
	}

	@Override
	void receiveCMDFF(Message msg) {
		super.receiveCMDFF(msg);
		Util.cancelAllDialog();
		// Cancels the progress timer and zeroes the counter, which lets back press leave again.
		// The bar itself is not redrawn here.
		if (timer != null) {
			timer.cancel();
		}
		processValue = 0;
	}

	@Override
	void receiveCMD05(Message msg) {
		super.receiveCMD05(msg);
		if (timer != null) {
			timer.cancel();
		}
		if (controlTcpSocket != null) {
			controlTcpSocket.isConfig = false;
		}

		Util.cancelAllDialog();

		// Only after a successful configuration does the device list matter here. The first entry
		// whose id is "00" followed by the configured MAC becomes the current device, and
		// MatchActivity is opened. When no entry matches, the screen stays.
		if (isConfigSuccess) {
			for (int i = 0; i < GlobalData.getInfos().size(); i++) {
				TranDevice device = GlobalData.get(i);
				if (device.id.equals("00" + mac)) {
					sPreferenceUtil.setDeviceId(device.id);
					GlobalData.device = device;
					Intent intent = new Intent(ConfigActivity.this,
							MatchActivity.class);
					startActivity(intent);
					finish();
					overridePendingTransition(R.anim.left_in, R.anim.left_out);
					break;
				}
			}
			return;
		}
	}

	@Override
	void receiveE1_connectFail() {
		super.receiveE1_connectFail();
		Util.cancelAllDialog();
	}

	@Override
	void receive03_userLoginSuccessSend04() {
		// Without a finished configuration, logging in only asks for the device list. After one,
		// it adds the configured MAC with the name from deviceNameTF.
		if (!isConfigSuccess) {
			CMD04_GetAllDeviceList cmd04 = new CMD04_GetAllDeviceList();
			PublicCmdHelper.getInstance().sendCmd(cmd04);
		} else {

			// The name typed into deviceNameTF goes with the MAC, so renaming needs no separate
			// step.
			CMD0C_AddMasterDevice cmd0c = new CMD0C_AddMasterDevice("123", mac, deviceNameTF.getText().toString(), "");
			PublicCmdHelper.getInstance().sendCmd(cmd0c);

		}
		// Marked as logged in whichever command was sent.
		PublicCmdHelper.getInstance().setIsLogin(true);
	}

	@Override
	public void onClick(View v) {
		switch (v.getId()) {
		case R.id.configDescriptionB:// 视频跳转
			Uri uri = Uri.parse("http://v.youku.com/v_show/id_XMTI4NTE0NDgyMA==.html?from=s1.8-1-1.2");
			Intent it = new Intent(Intent.ACTION_VIEW, uri);
			startActivity(it);
			break;
		case R.id.back:// 返回
			onBackPressed();
			break;
		case R.id.configB:// 配置
			isConfigSuccess = false;
			// A second press during a run cancels it. Both timers stop, the progress resets, and
			// the engine chosen in startConfiWIFI is stopped.
			if (isCancleConfig) {// 取消配置
				mac = "";
				if (timer != null) {
					timer.cancel();
				}
				if (scanTimer != null) {
					scanTimer.cancel();
				}
				processValue = 0;
				process.setProgress(processValue);
				proL.setVisibility(View.INVISIBLE);
				configDeviceT.setText("配置设备");
				if (isSmartConfig) {
					smartConfig.stopConfig();
				} else {
					mHelper.stopConfig();
				}
				isCancleConfig = false;
			} else {
				if (timer != null) {
					timer.cancel();
				}
				config();
			}
			break;
		default:
			break;
		}
	}

	/**
	 * Starts a run. An empty device name or SSID stops it early with a toast and changes no state.
	 */
	private void config() {// 配置
		mWifiHandler.startScan();
		if (EditTextUtil.isEditEmpt(deviceNameTF)) {// 判断输入框是否为空
			Util.showToast(context, this.getRes(R.string.usernamenotnull));
			return;
		}
		if (EditTextUtil.isEditEmpt(wifiTF)) {
			Util.showToast(context, this.getRes(R.string.wifinamenotnull));
			return;
		}
		mac = "";
		router.routerName = wifiTF.getText().toString();
		router.routerPas = pasTF.getText().toString();
		// The device connection and the server connection are both closed before set-up, and login
		// is cleared. After success, initServerConnect rebuilds the server link with close tag 1.
		if (controlTcpSocket != null) {
			controlTcpSocket.setHost("");
			controlTcpSocket.stopSocket(true);
		}
		// The SSID and password are saved before the run, so they are stored even when
		// configuration fails.
		dbHelper.saveRouter(router);
		PublicCmdHelper.getInstance().setCloseSocketTag(0);
		PublicCmdHelper.getInstance().closeSocket();
		PublicCmdHelper.getInstance().setIsLogin(false);
		proL.setVisibility(View.VISIBLE);
		configDeviceT.setText("取消配置");

		isCancleConfig = true;
		processValue = 0;
		process.setProgress(processValue);
		if (timer != null) {
			timer.cancel();
		}
		if (scanTimer != null) {
			scanTimer.cancel();
		}
		timer = new Timer();
		scanTimer = new Timer();
		// Runs once, 3 s later, on the Timer thread. It refreshes the scan and then chooses and
		// starts an engine.
		TimerTask task = new TimerTask() {
			@Override
			public void run() {
				mWifiHandler.startScan();
				startConfiWIFI();
			}
		};
		scanTimer.schedule(task, 3000);
		// Fires every second from time zero. It counts a tick, asks the Handler to redraw (10010),
		// and at 40 ticks stops itself and reports a timeout.
		TimerTask task2 = new TimerTask() {
			@Override
			public void run() {
				processValue += 1;
				handler.sendEmptyMessage(10010);
				if (processValue >= maxProcessValue) {
					if (timer != null) {
						timer.cancel();
					}
					configTimerOut();
				}
			}
		};
		timer.schedule(task2, 0, 1000);
	}

	/**
	 * Called from the Timer thread, so all widget and state changes are posted to the UI thread.
	 * SmartConfig is always stopped; ConfigHelper only if one was created.
	 */
	private void configTimerOut() {// 配置超时
		runOnUiThread(new Runnable() {

			@Override
			public void run() {
				configDeviceT.setText("配置设备");
				isConfigSuccess = false;
				isCancleConfig = false;
				processValue = 0;
				proL.setVisibility(View.INVISIBLE);
				process.setProgress(processValue);
				smartConfig.stopConfig();
				if (mHelper != null) {
					// The set-up stops, and the phone goes back to the router's network it left
					mHelper.stopConfig();
					mWifiHandler.setEnnable(wifiTF.getText().toString());
				}
				Util.showToast(context, getRes(R.string.configfailed));
			}
		});

	}

	/**
	 * Looks through the latest scan list for any SSID containing the marker string. If one is
	 * found, a new ConfigHelper runs over TCP and reports to result(); otherwise SmartConfig runs
	 * with the typed SSID and password.
	 */
	private void startConfiWIFI() {// 开始配置
		boolean hasIremote = false;
		String pswd = pasTF.getText().toString();
		List<ScanResult> scanResults = mWifiHandler.getWifiList();
		for (int i = 0; i < scanResults.size(); i++) {
			ScanResult result = scanResults.get(i);
			if (result.SSID.contains("iRemote")) {
				hasIremote = true;
				break;
			}
		}
		if (!hasIremote) {
			isSmartConfig = true;
			smartConfig.startConfig(wifiTF.getText().toString(), pswd);
		} else {
			mHelper = new ConfigHelper();
			isSmartConfig = false;
			mHelper.setListerner(ConfigActivity.this);
			mHelper.startConfig(context, wifiTF.getText().toString(), pswd, ConfigRunnable.TYPE_CLIENT.TCP_CLIENT, "iRemote");
		}

	}

	@Override
	protected void onStop() {
		this.isConfigActivity = false;
		if (controlTcpSocket != null) {
			controlTcpSocket.isConfig = false;
		}
		// Drops queued messages of every kind the Handler uses here, so none is handled after the
		// screen comes back.
		handler.removeMessages(SmartConfig.MSG_FAILED);
		handler.removeMessages(SmartConfig.MSG_SUCCESS);
		handler.removeMessages(MessageElementSet.CONTROL_SUCCESS);
		handler.removeMessages(MessageElementSet.RECEIVE_KEY_SUCCESS);
		handler.removeMessages(1002);
		handler.removeMessages(10010);
		super.onStop();
	}

	@SuppressWarnings("deprecation")
	@Override
	public void onBackPressed() {
		// Back only works when no run is active: processValue of 0, or 40 and above after a
		// timeout. At 12 ticks, for example, the press is ignored. Before leaving, the server link
		// is rebuilt if it is down.
		if (processValue <= 0 || processValue >= maxProcessValue) {
			if (controlTcpSocket != null) {
				controlTcpSocket.isConfig = false;
			}
			if(!PublicCmdHelper.getInstance().isConnected()){
				PublicCmdHelper.getInstance().setCloseSocketTag(1);
				initServerConnect();
			} 
			finish();
		}

	}

	@Override
	public void result(final int code, final String msg) {
		if (isConfigActivity) {
			runOnUiThread(new Runnable() {

				@Override
				public void run() {
					if (timer != null) {
						timer.cancel();
					}
					if (code == 0) {// 配置成功
						isConfigSuccess = true;
						isCancleConfig = false;
						mac = msg;
						configDeviceT.setText("配置设备");
						proL.setVisibility(View.INVISIBLE);
						processValue = 0;
						Util.showToast(context, getRes(R.string.configsuccess));
						Util.showProgressDialog(context, null, "添加...");
						PublicCmdHelper.getInstance().setCloseSocketTag(1);
						initServerConnect();
					} else {// 配置失败
						configDeviceT.setText("配置设备");
						isConfigSuccess = false;
						isCancleConfig = false;
						processValue = 0;
						proL.setVisibility(View.INVISIBLE);
						process.setProgress(processValue);
						Util.showToast(context, getRes(R.string.configfailed));
					}
				}
			});
		}

	}

	@Override
	protected void onRestoreInstanceState(Bundle savedInstanceState) {
		PublicCmdHelper.getInstance().setCloseSocketTag(0);
		PublicCmdHelper.getInstance().closeSocket();
		if (controlTcpSocket != null) {
			controlTcpSocket.stopSocket(true);
		}
		@SuppressWarnings("static-access")
		WifiManager wifiManager = (WifiManager) getSystemService(this.WIFI_SERVICE);
		UdpServer udpServer = UdpServer.getInstance(wifiManager);
		udpServer.stopUpd();
		finish();
		Intent intent = new Intent(this, LoginActivity.class);
		startActivity(intent);

		super.onRestoreInstanceState(savedInstanceState);
	}

	class GuidePageChangeListener implements ViewPager.OnPageChangeListener {

		@Override
		public void onPageScrollStateChanged(int state) {

		}

		@Override
		public void onPageScrolled(int arg0, float arg1, int arg2) {

		}

		/**
		 * Each pass sets the selected dot to focused and every other dot to unfocused, so exactly
		 * one dot is highlighted.
		 */
		@Override
		public void onPageSelected(int position) {
			for (int i = 0; i < imageViews.length; i++) {
				imageViews[position]
						.setImageResource(R.drawable.page_indicator_focused);
				if (position != i) {
					imageViews[i]
							.setImageResource(R.drawable.page_indicator_unfocused);
				}
			}

		}

	}

	private void sendServerData() {
		// The server host must be a dotted four-part number; each part becomes one byte.
		String[] hosts = PublicCmdHelper.getInstance().host.split("\\.");
		byte[] host = {(byte) Integer.parseInt(hosts[0]),
				(byte) Integer.parseInt(hosts[1]),
				(byte) Integer.parseInt(hosts[2]), 
				(byte) Integer.parseInt(hosts[3])};
		int len = host.length + 3;
		byte[] bytes = new byte[len];
		bytes[0] = (byte) (len - 3);
		for (int i = 0; i < host.length; i++) {
			bytes[i + 1] = host[i];
		}
		bytes[len - 2] = (byte) 221;
		bytes[len - 1] = 0;

		// The payload is wrapped as command 15 by CMDFactory and sent to the device.
		byte[] sendBytes = CMDFactory.getInstance().getBytes(15, bytes);
		// controlTcpSocket must already be set, as SmartConfig.MSG_SUCCESS does.
		controlTcpSocket.sendMessage(sendBytes);
	}

	@SuppressLint("HandlerLeak")
	Handler handler = new Handler() {
		@Override
		public void handleMessage(Message msg) {
			// Messages that arrive between onStop and the next onResume are ignored.
			if (!isConfigActivity) {
				return;
			}
			switch (msg.what) {
			case MessageElementSet.CONTROL_SUCCESS:// 设备配置结果，arg1 为 1 表示成功
				if (msg.arg1 == 1) {
					isConfigSuccess = true;
					isCancleConfig = false;
					if (timer != null) {
						timer.cancel();
					}
					Util.showToast(context, getRes(R.string.configsuccess));
					configDeviceT.setText("配置设备");
					proL.setVisibility(View.INVISIBLE);
					processValue = 0;
					process.setProgress(processValue);
					Util.showProgressDialog(context, null, "添加...");
					PublicCmdHelper.getInstance().setCloseSocketTag(1);
					initServerConnect();
					break;
				}
				isConfigSuccess = false;
				isCancleConfig = false;
				if (timer != null) {
					timer.cancel();
				}
				proL.setVisibility(View.INVISIBLE);
				configDeviceT.setText("配置设备");
				processValue = 0;
				process.setProgress(processValue);
				Util.showToast(context, getRes(R.string.configfailed));
				break;
			case MessageElementSet.RECEIVE_KEY_SUCCESS:// 发送服务器地址
				sendServerData();
				break;
			// SmartConfig found the device. Its MAC is kept, and the device socket is pointed at
			// the device's IP with this Handler, so the device's reply comes back here as
			// RECEIVE_KEY_SUCCESS and then CONTROL_SUCCESS. Clearing the host first comes before
			// setting the new one.
			case SmartConfig.MSG_SUCCESS:
				mac = smartConfig.getMac();
				System.out.println("通知");

				if (controlTcpSocket == null) {
					controlTcpSocket = ControlTcpSocket.getInstance();
				}
				controlTcpSocket.isConfig = true;
				controlTcpSocket.setHost("");
				controlTcpSocket.setHandler(handler);
				controlTcpSocket.setHost(smartConfig.getIp());
				break;
			case SmartConfig.MSG_FAILED:// 配置失败
				if (timer != null) {
					timer.cancel();
				}
				isConfigSuccess = false;
				isCancleConfig = false;
				proL.setVisibility(View.INVISIBLE);
				configDeviceT.setText("配置设备");
				processValue = 0;
				process.setProgress(processValue);
				Util.showToast(context, getRes(R.string.configfailed));
				break;
			// Redraws the bar and the percent text from processValue; for example, 30 ticks show
			// 75%.
			case 10010:// 配置进度
				int value = processValue * 100 / maxProcessValue;
				configingT.setText("配置" + value + "%");
				process.setProgress(processValue);
				break;
			default:
				break;
			}
		}
	};

}
