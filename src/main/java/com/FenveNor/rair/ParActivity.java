/*
 * Base Activity holding the networking and lifecycle plumbing its subclasses share. onCreate
 * builds a main-looper Handler and registers a connectivity receiver. onResume makes that Handler
 * the only entry in Notification.callbackHandlers and, when the phone is on the selected device's
 * access point, points the shared ControlTcpSocket at the device IP; onPause removes the Handler.
 * The Handler routes incoming messages by arg1 to overridable receive methods, which update
 * GlobalData, the database and preferences; ARG1_11 and unlisted messages then go to an optional
 * listener. Other helpers check Wi-Fi, reach the internet and fetch the server's app version, the
 * last two blocking the caller for up to 5 s.
 */
package com.FenveNor.rair;

import android.annotation.SuppressLint;
import android.app.Activity;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.net.ConnectivityManager;
import android.net.wifi.WifiInfo;
import android.net.wifi.WifiManager;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.util.Log;
import android.widget.EditText;
import android.widget.Toast;

import com.FenveNor.dbhelper.DBHelper;
import com.FenveNor.netinfo.ControlTcpSocket;
import com.FenveNor.network.Notification;
import com.FenveNor.network.MessageElementSet;
import com.FenveNor.network.PublicCmdHelper;
import com.FenveNor.raircontrol.R;
import com.FenveNor.tcl.bean.AppVersion;
import com.FenveNor.tcl.util.GlobalData;
import com.FenveNor.tcl.util.MyApplication;
import com.FenveNor.tcl.util.SharePreferenceUtil;
import com.FenveNor.tcl.util.Util;
import com.norsavan.protocol.cmd.client.CMD04_GetAllDeviceList;
import com.norsavan.protocol.cmd.server.CMD11_ServerDelDeviceResult;
import com.norsavan.protocol.cmd.server.CMDFF_ServerException;
import com.norsavan.protocol.object.NetInfo;
import com.norsavan.protocol.object.device.TranDevice;
import com.norsavan.protocol.other.ProtocolUtil;
import com.google.gson.Gson;

import java.io.BufferedReader;
import java.io.IOException;
import java.io.InputStreamReader;
import java.net.HttpURLConnection;
import java.net.MalformedURLException;
import java.net.URL;

/**
 * 所有 Activity 的父类
 */
public abstract class ParActivity extends Activity
{
	/**
	 * Set to this Activity in onCreate; null before that, so helpers that use it (checkIsNet, the
	 * toasts) must not run earlier.
	 */
	protected Context context;

	/**
	 * Intent extra keys and values that subclasses use to pass data between screens; they hold no
	 * logic here.
	 */
	public final String EXTRA_KEY_PAR = "parent";
	public final String PAR_SOCKET = "socket";
	public final String PAR_SWTICH = "switch";
	public final String EXTRA_KEY_DEVICE_ID = "device_id";
	public final String EXTRA_KEY_TIMER_INFO_ON = "timerInfo_on";
	public final String EXTRA_KEY_TIMER_INFO_OFF = "timerInfo_off";
	public final String KEY_CURRENCY_POSITION = "currency_position";

	/** -----------------------  控制相关  ---------------------------------*/
	protected ControlTcpSocket controlTcpSocket;// TCP连接器


	/** ----------------------  数据传输相关 -----------------------------*/
	DBHelper dbHelper;// 数据库的辅助类

	/**
	 * Both are filled once in onCreate from the Application object; receiveCMD05 and receiveCMDFF
	 * use sPreferenceUtil for the phone number and the saved device id.
	 */
	MyApplication myApplication;
	SharePreferenceUtil sPreferenceUtil;

	/** -------------------  回调相关   --------------------*/
	private OnHandlerCallbackListerner callbackListerner;
	/**
	 * Lets a subclass receive Handler messages after this class's dispatch, namely ARG1_11 and any
	 * arg1 the switch does not list.
	 */
	public interface OnHandlerCallbackListerner{

		/**
		 * Called on the main looper, because the Handler is built on getMainLooper().
		 */
		public void viewOperator(Message msg);

	}

	/**
	 * Only one listener is kept; a second call replaces the first, and null stops forwarding.
	 */
	public void setCallbackListerner(OnHandlerCallbackListerner callbackListerner) {
		this.callbackListerner = callbackListerner;
	}

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		// Stored before initHandler and the rest of setup so the message handlers and checkIsNet
		// have a Context.
		this.context=this;
		// The Handler must exist before onResume, which registers it with Notification and
		// ControlTcpSocket.
		initHandler();

		dbHelper=DBHelper.getInstance(context);

		// 监听网络改变
		IntentFilter mFilter = new IntentFilter();
		// The receiver is registered here and unregistered in onDestroy; the two must stay paired,
		// because unregistering a receiver that was never registered throws.
		mFilter.addAction(ConnectivityManager.CONNECTIVITY_ACTION);
		registerReceiver(mReceiver, mFilter);

		// Fetched once per Activity instance; sPreferenceUtil is read through the Application so
		// all screens share one preference store.
		if(myApplication==null){
			myApplication=(MyApplication)getApplication();
			sPreferenceUtil=myApplication.sPreferenceUtil;
		}
	}

	/**
	 * Only logs connectivity changes; it changes no state.
	 */
	private BroadcastReceiver mReceiver = new BroadcastReceiver()
	{
		@Override
		public void onReceive(Context context, Intent intent)
		{
			if (intent.getAction().equals(ConnectivityManager.CONNECTIVITY_ACTION))
			{
				Log.d("mark", "网络状态已经改变");
			}
		}

	};

	/**
	 * Returns true only when a device is selected, the phone reports a BSSID, the device has
	 * netinfo, and the BSSID normalized by getWIFIMac equals netinfo.apmac. A true result
	 * therefore implies GlobalData.device.netinfo is non-null, which onResume depends on.
	 */
	protected boolean checkIsNet(){
		WifiManager wifiManager = (WifiManager) context.getSystemService(Context.WIFI_SERVICE);
		WifiInfo wifiInfo = wifiManager.getConnectionInfo();//获取当前连接网络
		String strBSSID = wifiInfo.getBSSID();
		boolean wifi=true;

		if(GlobalData.device==null){
			wifi=false;
		}else if(strBSSID!=null && !strBSSID.equals("")){
			// The BSSID is colon-separated, while apmac is compared as a colon-free uppercase
			// string.
			String strBSSID1=getWIFIMac(strBSSID);
			if(GlobalData.device.netinfo==null || !strBSSID1.equals(GlobalData.device.netinfo.apmac))
				wifi=false;
		}else wifi=false;
		
		return wifi;
	}

	/**
	 * Written by the checking thread and read by the caller, hence volatile. It starts at 0, so a
	 * failed first check never equals 200.
	 */
	private volatile int resposeCode;
	public  boolean isNetworkConnected() {

		// The check runs on a separate thread and writes resposeCode; once it ends (at most 5 s),
		// the code is compared with 200.
		Thread check = new Thread(new Runnable() {

			@Override
			public void run() {
				try
				{
					// 利用HttpURLConnection对象,我们可以从网络中获取网页数据.
					URL url=new URL("http://www.baidu.com");
					// Only a connect timeout is set; a slow response is bounded solely by the
					// caller's 5 s join.
					HttpURLConnection conn = (HttpURLConnection) url.openConnection();

					// 我们可以对conn进行一些设置
					conn.setConnectTimeout(5000); // 设置超时为5秒
					conn.connect(); // 和远程资源建立真正的连接,但尚无返回的数据流

					// 返回的响应码
					resposeCode=conn.getResponseCode();
					conn.disconnect();

				}
				catch (MalformedURLException e)
				{
					e.printStackTrace();
				}
				catch (IOException e)
				{
					e.printStackTrace();
				}
			}
		});
		check.start();
		try {
			check.join(5000);
		} catch (InterruptedException e) {
			e.printStackTrace();
		}
		// Any other code, such as a redirect status or an error status, counts as offline.
		if(resposeCode == 200) {
			return true;
		}
		else {
			return false;
		}
	}

	/**
	 * Joins the colon-separated octets into one uppercase string, left-padding each part whose
	 * length is not 2 with a "0". Example: "a:b:cc:dd:ee:ff" becomes "0A0BCCDDEEFF".
	 */
	@SuppressLint("DefaultLocale")
	private String getWIFIMac(String WIFIAddress)
	{
		String sWIFIAddress="";
		String[] sWIFIAddresss=WIFIAddress.split(":");
		for(int i=0;i<sWIFIAddresss.length;i++)
		{
			if(sWIFIAddresss[i].length()!=2)sWIFIAddresss[i]="0"+sWIFIAddresss[i];
			sWIFIAddress=sWIFIAddress+sWIFIAddresss[i];
		}
		return sWIFIAddress.toUpperCase();
	}

	protected void onRestart() {
		super.onRestart();
		Log.v(" par--onRestart", "onrestart");
	}

	@Override
	protected void onStart()
	{
		super.onStart();
	}

	@Override
	protected void onResume()
	{
		// Clearing before adding leaves exactly one handler in the shared list, the one from the
		// Activity now in front, so a screen left behind stops receiving server messages.
		System.out.println("ParActivity::Add handler");
		if (Notification.callbackHandlers.size() != 0)
		{
			Notification.callbackHandlers.clear();
		}
		Notification.callbackHandlers.add(handler);

		// checkIsNet guarantees netinfo is non-null here, so reading devip cannot fail. When the
		// phone is not on the device's access point, the socket is not retargeted.
		if (null != GlobalData.device && checkIsNet())
		{
			// ControlTcpSocket is a shared instance; setting the handler redirects its replies to
			// the Activity now in front.
			controlTcpSocket = ControlTcpSocket.getInstance();
			controlTcpSocket.setHost(GlobalData.device.netinfo.devip);
			controlTcpSocket.setHandler(handler);
		}

		super.onResume();

	}

	@Override
	protected void onStop()
	{
		super.onStop();
	}

	@Override
	protected void onPause()
	{
		System.out.println("ParActivity::Remove handler");
		// Pairs with the add in onResume, so a paused Activity no longer gets Notification
		// callbacks.
		Notification.callbackHandlers.remove(handler);
		super.onPause();
	}

	@Override
	protected void onDestroy()
	{
		// Pairs with registerReceiver in onCreate.
		unregisterReceiver(mReceiver);
		super.onDestroy();
	}

	/** 将 EditText 的内容转为 String */
	String et2String(EditText et)
	{
		return et.getText().toString();
	}

	/** -------------  网络相关数据 ----------------*/

	void receive0D_Send04_GetAllDevice(){
		// Sends the device-list request through the shared server connection; the reply comes back
		// as ARG1_5 and is handled by receiveCMD05.
		PublicCmdHelper.getInstance().sendCmd(new CMD04_GetAllDeviceList());
	}

	/**
	 * Connecting runs off the main thread because it does network I/O; replies come back through
	 * the Handler.
	 */
	void initServerConnect()
	{
		/** 先连接公网 server */
		new Thread(new Runnable()
		{
			@Override
			public void run()
			{
				PublicCmdHelper.getInstance().starToConnectServer();
			}
		}).start();
	}

	/** 初始化Handler对象 */
	private void initHandler()
	{
		// Built on the main looper so every receive method can touch views and show toasts
		// directly.
		handler=new Handler(getMainLooper(), new Handler.Callback()
		{
			// Returning false from this callback lets the Handler's own handleMessage run as well.
			// Messages handled here are not passed to callbackListerner; only ARG1_11 (device
			// deletion result) and any unlisted arg1 reach it.
			@Override
			public boolean handleMessage(Message msg) {
				// 已在此处理的消息不再转给回调，只有删除设备结果和未知消息会转给回调
				switch (msg.arg1)
				{
				case MessageElementSet.ARG1_1:
					receive01_setLoginParam();
					return false;

				case MessageElementSet.ARG1_3:
					receive03_userLoginSuccessSend04();
					return false;

				case MessageElementSet.ARG1_5:
					receiveCMD05(msg);
					return false;

				case MessageElementSet.ARG1_0D:		//登录成功即获取设备列表
					receive0D_Send04_GetAllDevice();
					return false;

				case MessageElementSet.ARG1_11:
					// Assumes msg.obj is a CMD11_ServerDelDeviceResult; any other type throws
					// ClassCastException.
					CMD11_ServerDelDeviceResult cmd11 = (CMD11_ServerDelDeviceResult) msg.obj;

					if (cmd11.result)
					{
						// Removes the first list entry whose id matches, both from the database
						// and from GlobalData. The loop stops at once after the removal, so
						// shifting indexes cannot skip or repeat an entry.
						for (int i = 0; i < GlobalData.getInfos().size(); i++)
						{
							if (GlobalData.getInfos().get(i).id.equals(cmd11.status.id))
							{
								if(dbHelper!=null) dbHelper.delDevice(cmd11.status.id);
								GlobalData.removeInfos(i);
								break;
							}
						}
					}
					// Leaves the switch, so this message also reaches callbackListerner below,
					// after the lists are updated.
					break;


				case MessageElementSet.ARG1_FC:
					receiveCMDFC();
					return false;

				case MessageElementSet.ARG1_25:
					receiveCMD25();
					return false;

				case MessageElementSet.ARG1_FF:
					receiveCMDFF(msg);
					return false;

				case MessageElementSet.ARG1_E1:
					receiveE1_connectFail();
					return false;

				case MessageElementSet.ARG1_LOAD_PHOTO_SUCCESS:
					receiveLoadPhotoSuccess(msg);
					return false;

				case MessageElementSet.ARG1_LOAD_PHOTO_FAIL:
					receiveLoadPhotoFail(msg);
					return false;

				case MessageElementSet.ARG1_UPLOAD_PHOTO_SUCCESS:
					receiveUploadPhotoSuccess(msg);
					return false;

				case MessageElementSet.ARG1_UPLOAD_PHOTO_FAIL:
					receiveUploadPhotoFail(msg);
					return false;

				}
				if(callbackListerner!=null)
					callbackListerner.viewOperator(msg);
				return false;
			}
		});
	}

	/**
	 * Hides the progress dialog and nothing more; subclasses can override to add handling.
	 */
	void receiveCMD25(){
		Util.cancelProgressDialog();

	}

	/**
	 * Closes any progress dialog, then shows a message chosen by the server's error code; most
	 * codes map to an erN string resource.
	 */
	void receiveCMDFF(Message msg){
		Util.cancelProgressDialog();
		// 发生了错误
		CMDFF_ServerException ff = (CMDFF_ServerException) msg.obj;

		// Codes not listed fall through to the generic error text at the end.
		if (ff.code == 1)
		{
			Toast.makeText(context, getRes(R.string.er1), Toast.LENGTH_SHORT).show();
		}
		else if (ff.code == 2)
		{
			Toast.makeText(context, getRes(R.string.er2), Toast.LENGTH_SHORT).show();
		}
		else if (ff.code == 5)
		{
			Toast.makeText(context, getRes(R.string.er5), Toast.LENGTH_SHORT).show();
		}
		else if (ff.code == 6)
		{
			// For code 6 the server's own text is shown when present, else the local string.
			if(ff.info!=null)
				Toast.makeText(context, ff.info, Toast.LENGTH_SHORT).show();
			else
				Toast.makeText(context, getRes(R.string.er6), Toast.LENGTH_SHORT).show();
		}
		else if (ff.code == 7)
		{
			Toast.makeText(context, getRes(R.string.er7), Toast.LENGTH_SHORT).show();
		}
		else if (ff.code == 8)
		{
			Toast.makeText(context, getRes(R.string.er8), Toast.LENGTH_SHORT).show();
		}
		else if (ff.code == 10)
		{
			Toast.makeText(context, getRes(R.string.er10), Toast.LENGTH_SHORT).show();

		}
		else if (ff.code == 101)
		{
			Toast.makeText(context, getRes(R.string.er101), Toast.LENGTH_SHORT).show();

		}
		else if (ff.code == 102)
		{
			Toast.makeText(context, getRes(R.string.er102), Toast.LENGTH_SHORT).show();

		}
		else if (ff.code == 104)
		{
			Toast.makeText(context, getRes(R.string.er104), Toast.LENGTH_SHORT).show();

		}
		else if (ff.code == 105)
		{
			Toast.makeText(context, getRes(R.string.er105), Toast.LENGTH_SHORT).show();

		}
		else if (ff.code == 106)
		{
			Toast.makeText(context, getRes(R.string.er106), Toast.LENGTH_SHORT).show();

		}
		else if (ff.code == 107)
		{
			// Code 107 shows no toast; it forgets the selected device in preferences and memory,
			// closes the device socket, and asks the server for the device list again when
			// connected. receiveCMD05 then picks a device.
			if(sPreferenceUtil!=null) sPreferenceUtil.setDeviceId("");
			GlobalData.device=null;

			if (null != controlTcpSocket)
			{
				controlTcpSocket.stopSocket(true);
			}

			if (PublicCmdHelper.getInstance().isConnected())
			{
				PublicCmdHelper.getInstance().sendCmd(new CMD04_GetAllDeviceList());
			}

		}
		else if (ff.code == 108)
		{
			Toast.makeText(context, getRes(R.string.er108), Toast.LENGTH_SHORT).show();

		}
		else if (ff.code == 109)
		{
			Toast.makeText(context, getRes(R.string.er109), Toast.LENGTH_SHORT).show();

		}
		else if (ff.code == 110)
		{
			Toast.makeText(context, getRes(R.string.er110), Toast.LENGTH_SHORT).show();

		}
		else if (ff.code == 111)
		{
			Toast.makeText(context, getRes(R.string.er111), Toast.LENGTH_SHORT).show();

		}
		else if (ff.code == 112)
		{
			Toast.makeText(context, getRes(R.string.er112), Toast.LENGTH_SHORT).show();

		}
		else if (ff.code == 408)
		{
			Toast.makeText(context, getRes(R.string.er408), Toast.LENGTH_SHORT).show();

		}
		else if (ff.code == 409)
		{
			Toast.makeText(context, getRes(R.string.er409), Toast.LENGTH_SHORT).show();

		}
		else if (ff.code == 410)
		{
			Toast.makeText(context, getRes(R.string.er410), Toast.LENGTH_SHORT).show();

		}
		else if (ff.code == 411)
		{
			Toast.makeText(context, getRes(R.string.er411), Toast.LENGTH_SHORT).show();

		}
		else if (ff.code == 412)
		{
			Toast.makeText(context, getRes(R.string.er412), Toast.LENGTH_SHORT).show();

		}
		else if (ff.code == 413)
		{
			Toast.makeText(context, getRes(R.string.er413), Toast.LENGTH_SHORT).show();

		}
		else if (ff.code == 516)
		{
			Toast.makeText(context, getRes(R.string.er516), Toast.LENGTH_SHORT).show();

		}
		else if (ff.code == 601)
		{
			Toast.makeText(context, getRes(R.string.er601), Toast.LENGTH_SHORT).show();

		}
		else if (ff.code == 602)
		{
			Toast.makeText(context, getRes(R.string.er602), Toast.LENGTH_SHORT).show();

		}
		else if (ff.code == 603)
		{
			Toast.makeText(context, getRes(R.string.er603), Toast.LENGTH_SHORT).show();

		}
		else if (ff.code == 604)
		{
			Toast.makeText(context, getRes(R.string.er604), Toast.LENGTH_SHORT).show();

		}
		else if (ff.code == 605)
		{
			Toast.makeText(context, getRes(R.string.er605), Toast.LENGTH_SHORT).show();

		}
		else if (ff.code == 606)
		{
			Toast.makeText(context, getRes(R.string.er606), Toast.LENGTH_SHORT).show();

		}
		else if (ff.code == 607)
		{
			Toast.makeText(context, getRes(R.string.er607), Toast.LENGTH_SHORT).show();

		}
		else if (ff.code == 608)
		{
			Toast.makeText(context, getRes(R.string.er608), Toast.LENGTH_SHORT).show();

		}
		else if (ff.code == 609)
		{
			Toast.makeText(context, getRes(R.string.er609), Toast.LENGTH_SHORT).show();

		}
		else if (ff.code == 610)
		{
			Toast.makeText(context, getRes(R.string.er610), Toast.LENGTH_SHORT).show();

		}
		else if (ff.code == 611)
		{
			Toast.makeText(context, getRes(R.string.er611), Toast.LENGTH_SHORT).show();

		}
		else if (ff.code == 612)
		{
			Toast.makeText(context, getRes(R.string.er612), Toast.LENGTH_SHORT).show();

		}
		else if (ff.code == 613)
		{
			Toast.makeText(context, getRes(R.string.er613), Toast.LENGTH_SHORT).show();

		}
		else if (ff.code == 614)
		{
			Toast.makeText(context, getRes(R.string.er614), Toast.LENGTH_SHORT).show();

		}
		else if (ff.code == 615)
		{
			Toast.makeText(context, getRes(R.string.er615), Toast.LENGTH_SHORT).show();

		}
		else if (ff.code == 616)
		{
			Toast.makeText(context, getRes(R.string.er616), Toast.LENGTH_SHORT).show();

		}
		else if (ff.code == 620)
		{
			Toast.makeText(context, getRes(R.string.er620), Toast.LENGTH_SHORT).show();

		}
		else if (ff.code == 621)
		{
			Toast.makeText(context, getRes(R.string.er621), Toast.LENGTH_SHORT).show();

		}
		else if (ff.code == 622)
		{
			Toast.makeText(context, getRes(R.string.er622), Toast.LENGTH_SHORT).show();

		}
		else if (ff.code == 623)
		{
			Toast.makeText(context, getRes(R.string.er623), Toast.LENGTH_SHORT).show();

		}
		else if (ff.code == 624)
		{
			Toast.makeText(context, getRes(R.string.er624), Toast.LENGTH_SHORT).show();

		}
		else if (ff.code == 701)
		{
			Toast.makeText(context, getRes(R.string.er701), Toast.LENGTH_SHORT).show();

		}
		else if (ff.code == 999)
		{
			Toast.makeText(context, getRes(R.string.er999), Toast.LENGTH_SHORT).show();

		}else{
			// Any code not listed above shows one generic message.
			Toast.makeText(context, getRes(R.string.othererror), Toast.LENGTH_SHORT).show();
		}
	}

	/**
	 * Shows the network warning only when the phone is not on the device's access point and LAN
	 * mode is off.
	 */
	void receiveE1_connectFail(){
		Util.cancelAllDialog();

		if (!checkIsNet() && !GlobalData.isLAN)
		{
			Toast.makeText(context,"网络异常,请检查网络连接!", Toast.LENGTH_SHORT).show();
		}

	}


	/**
	 * Swaps GlobalData.device for the matching entry in the refreshed list, so fields such as
	 * netinfo take their new values. When on the device's access point, the socket is then pointed
	 * at the new IP.
	 */
	void receiveCMDFC(){
		/** 在设备列表中找到当前设备并更新 */
		if (GlobalData.device != null)
		{
			for (int i = 0; i < GlobalData.getInfos().size(); i++)
			{
				if (GlobalData.getInfos().get(i).id.equals(GlobalData.device.id))
				{
					GlobalData.device = GlobalData.getInfos().get(i);
					if (checkIsNet())
					{
						// Both branches end with this Activity's Handler on the socket; the first
						// also obtains the shared instance.
						if (controlTcpSocket == null)
						{
							controlTcpSocket = ControlTcpSocket.getInstance();
							if(GlobalData.device.netinfo!=null){
								controlTcpSocket.setHost(GlobalData.device.netinfo.devip);
							}
							controlTcpSocket.setHandler(handler);
						}
						else
						{
							if(GlobalData.device.netinfo!=null)
								controlTcpSocket.setHost(GlobalData.device.netinfo.devip);
							controlTcpSocket.setHandler(handler);
						}

					}
					break;
				}
			}
		}

	}

	/**
	 * Created in initHandler and shared with Notification and ControlTcpSocket, so it must exist
	 * before onResume.
	 */
	private Handler handler;

	/**
	 * The four photo callbacks are empty hooks for subclasses to override.
	 */
	void receiveUploadPhotoSuccess(Message msg){
	}

	void receiveUploadPhotoFail(Message msg){
	}

	void receiveLoadPhotoSuccess(Message msg){
	}

	void receiveLoadPhotoFail(Message msg){
	}

	/**
	 * Merges each listed device into the database and selects the current device. Example: saved
	 * id "B", list [A, B] selects B; saved id "C" with nothing selected selects A and saves "A" as
	 * the id.
	 */
	void receiveCMD05(Message msg){
		Util.cancelAllDialog();
		if (GlobalData.getInfos().size() > 0)
		{

			/** 如果手机保存的设备id 与 收到的id 不一致则选中自动收到所返回的中的第一个 */
			for (int i = 0; i < GlobalData.getInfos().size(); i++)
			{
				TranDevice device = GlobalData.get(i);
				// A device missing from the database gets a new record with the listed id, name
				// and netinfo; an existing record keeps its stored netinfo and takes only the new
				// name.
				TranDevice devicedb = dbHelper.getDevice(device.id);
				if (devicedb == null)
				{
					// 空调列表信息
					devicedb = new TranDevice();
					devicedb.id = device.id;
					devicedb.name = device.name;

					if(device.netinfo!=null){
						// The record's own netinfo is built only when the listed device has one;
						// otherwise it stays unset.
						devicedb.netinfo = new NetInfo(device.id, device.netinfo.apmac, device.netinfo.devip, false);
					}
				}
				else
				{
					// 空调列表信息
					devicedb.name = device.name;
				}

				// devdata is taken from the server in both cases before saving under the current
				// phone number.
				devicedb.devdata = device.devdata;
				dbHelper.saveDevice(devicedb, sPreferenceUtil.getPhone());

				if (device.id.equals(sPreferenceUtil.getDeviceId()))
				{
					GlobalData.device = device;
				}
			}

			// Falls back to the first listed device only when nothing is selected after the loop,
			// and saves its id for next time.
			if (GlobalData.device == null)
			{
				GlobalData.device = GlobalData.get(0);
				sPreferenceUtil.setDeviceId(GlobalData.device.id);
			}
		}
	}

	/**
	 * The list is requested only on the first login success; the flag set after it stops repeat 03
	 * messages from asking again.
	 */
	void receive03_userLoginSuccessSend04(){
		if (!PublicCmdHelper.getInstance().getIsLogined())
		{
			PublicCmdHelper.getInstance().sendCmd(new CMD04_GetAllDeviceList());
		}

		PublicCmdHelper.getInstance().setIsLogin(true);

	}

	/**
	 * Only logs; subclasses can override.
	 */
	void receive01_setLoginParam(){
		System.out.println("NetWorkHelper::CMD01_ServerLoginPermit");

	}

	/**
	 *  获取当前连接的 SSid
	 * @return SSid
	 */
	String getSSid()
	{
		// Returns "" when the Wi-Fi service or the connection info is missing.
		WifiManager wm = (WifiManager) getSystemService(WIFI_SERVICE);
		if (null == wm)
		{
			return "";
		}

		WifiInfo wi = wm.getConnectionInfo();
		if (null == wi)
		{
			return "";
		}

		String s = wi.getSSID();
		// Android reports a named SSID in double quotes; they are stripped, so "\"Home\"" gives
		// Home. An unquoted or empty quoted value gives "".
		if (s != null && s.length() > 2 && s.charAt(0) == '"' && s.charAt(s.length() - 1) == '"')
		{
			return s.substring(1, s.length() - 1);
		}

		return "";
	}

	/**
	 * Converts a string resource id to a String for toasts.
	 */
	protected String getRes(int res){
		return getText(res).toString();
	}

	/**
	 * Written by the fetch thread and read by the caller, hence volatile.
	 */
	private volatile int version;

	protected int getCurrentVersion(){

		// The request runs on a background thread because network access on the main thread is not
		// allowed on Android; the caller waits up to 5 s for it to end.
		Thread fetch = new Thread(new Runnable() {
			HttpURLConnection connection = null;
			InputStreamReader isr = null;
			@Override
			public void run() {
				try {
					// Uses the host of the shared server connection, so that host must be set
					// before this call.
					URL url = new URL("http://" + PublicCmdHelper.getInstance().host + ":223/app/air/version.json");
					connection = (HttpURLConnection)url.openConnection();
					isr = new InputStreamReader(connection.getInputStream());
					BufferedReader reader = new BufferedReader(isr);
					String tmp;
					StringBuffer sb = new StringBuffer();
					// Lines are joined without separators, which JSON parsing allows.
					while((tmp = reader.readLine())!= null){
						sb.append(tmp);
					}
					String responseData = sb.toString();
					Gson gson = ProtocolUtil.getGsonInstance();
					AppVersion entity = gson.fromJson(responseData, AppVersion.class);
					version = entity.version;
				}catch(Exception e) {
					// Any failure, including a bad URL, an I/O error or a null parse result,
					// leaves this fixed fallback value.
					version=10013;
				}
				finally {
					// Runs whether the request worked or not, releasing the connection and the
					// reader.
					if(connection != null){
						connection.disconnect();
					}
					if(isr != null){
						try {
							isr.close();
						} catch (IOException e) {
							e.printStackTrace();
						}
					}
				}
			}
		});
		fetch.start();
		try {
			fetch.join(5000);
		} catch (InterruptedException e) {
			e.printStackTrace();
		}
		// If the thread has not finished in 5 s, the value already in the field is returned.
		return version;
	}


}
