/*
 * Shows and changes a device's fan speed, vane swing, backlight and mode switches. refreshView
 * turns the device's hex devdata into GlobalData.set_air and local fields, then marks the buttons.
 * onClick edits set_air and otherON, then calls sendData or sendLightData. Each sender goes over
 * the LAN TCP socket when checkIsNet() is true and isLanError is false. Otherwise it goes as CMD08
 * through PublicCmdHelper. viewListerner handles replies: a LAN failure resends through the
 * server, and a success or server update refreshes the view.
 */
package com.FenveNor.rair;

import android.annotation.TargetApi;
import android.content.Intent;
import android.net.wifi.WifiManager;
import android.os.Bundle;
import android.os.Message;
import android.view.View;
import android.view.Window;
import android.view.WindowManager;
import android.widget.ImageButton;
import android.widget.RelativeLayout;
import android.widget.TextView;

import com.FenveNor.netinfo.CMDFactory;
import com.FenveNor.netinfo.UdpServer;
import com.FenveNor.network.MessageElementSet;
import com.FenveNor.network.PublicCmdHelper;
import com.FenveNor.raircontrol.R;
import com.FenveNor.tcl.util.GlobalData;
import com.FenveNor.tcl.util.Util;
import com.norsavan.protocol.cmd.client.CMD08_ControlDevice;

@TargetApi(19)
public class MoreActivity extends ParActivity implements View.OnClickListener
{
	private ImageButton back;
	private RelativeLayout titleR;
	private TextView titleT;
	private ImageButton lrB;//左右摆叶
	private ImageButton udB;//上下摆叶
	private ImageButton autoB;
	private ImageButton lowB;
	private ImageButton mediumB;
	private ImageButton highB;
	private ImageButton devicelightB;
	private ImageButton sleepB;
	private ImageButton elecB;
	private ImageButton strongB;
	private ImageButton lightB;
	private ImageButton moneyB;
	private ImageButton airB;
	
	private TextView lightT;
	/**
	 * 设备上一次状态
	 */
	private int updown, left, wind, on, other, otherON, lightON;
	
	@Override
	protected void onCreate(Bundle savedInstanceState)
	{
		requestWindowFeature(Window.FEATURE_NO_TITLE);
		super.onCreate(savedInstanceState);
		setContentView(R.layout.more_activity);
		
		Window window = getWindow();
		window.addFlags(WindowManager.LayoutParams.FLAG_TRANSLUCENT_STATUS);
		
		// otherON starts at 0, so it becomes 1 here until refreshView replaces it.
		other = 10;//定时按键类别
		if(otherON<1){
			otherON=1;//电源开
		}
		findViews();
		setCallbackListerner(viewListerner);
		
	}
	
	@Override
	protected void onResume()
	{
		super.onResume();
	}

	private void findViews()
	{
		titleR = (RelativeLayout) findViewById(R.id.re_title);
		// Alpha 0 makes the title bar transparent, which goes with the translucent status bar set
		// in onCreate.
		titleR.getBackground().setAlpha(0);
		back = (ImageButton) findViewById(R.id.back);
		back.setImageResource(R.drawable.timer_back);
		titleT = (TextView) findViewById(R.id.title);
		
		titleT.setText(getResources().getString(R.string.more));
		lightT=(TextView) findViewById(R.id.lightL);
		lrB = (ImageButton) findViewById(R.id.lrb);
		udB = (ImageButton) findViewById(R.id.udb);
		autoB = (ImageButton) findViewById(R.id.windauto);
		lowB = (ImageButton) findViewById(R.id.lowwind);
		mediumB = (ImageButton) findViewById(R.id.windmedium);
		highB = (ImageButton) findViewById(R.id.windhigh);
		devicelightB = (ImageButton) findViewById(R.id.devicelight);
		sleepB = (ImageButton) findViewById(R.id.sleep);
		elecB=(ImageButton) findViewById(R.id.elecB);
		strongB=(ImageButton) findViewById(R.id.strong);
		lightB=(ImageButton) findViewById(R.id.lightB);
		moneyB=(ImageButton) findViewById(R.id.money);
		airB=(ImageButton) findViewById(R.id.air);
		
		back.setOnClickListener(this);
		lrB.setOnClickListener(this);
		udB.setOnClickListener(this);
		autoB.setOnClickListener(this);
		lowB.setOnClickListener(this);
		mediumB.setOnClickListener(this);
		highB.setOnClickListener(this);
		devicelightB.setOnClickListener(this);
		sleepB.setOnClickListener(this);
		elecB.setOnClickListener(this);
		strongB.setOnClickListener(this);
		lightB.setOnClickListener(this);
		moneyB.setOnClickListener(this);
		airB.setOnClickListener(this);
		// With no selected device nothing is refreshed and on stays 0. Then every button gated on
		// bit 0x01 does nothing.
		if(GlobalData.device!=null){
			 refreshView(GlobalData.device.devdata);
		}
	}

	/**
	 * 即时 FC指令 均改变
	 */
	void receiveCMDFC()
	{
		// GlobalData.device is replaced by the list entry with the same id, stopping at the first
		// match. If no entry matches, the device and the view are left as they were.
		if (GlobalData.device != null) {
			for (int i = 0; i < GlobalData.getInfos().size(); i++) {
				if (GlobalData.get(i).id.equals(GlobalData.device.id)) {
					GlobalData.device = GlobalData.get(i);
					refreshView(GlobalData.device.devdata);
					break;
				}
			}
		}
	}

	public void refreshView(String state)
	{
		//根据上次保存的数据进行显示
		byte[] stateByte = Util.hexStringToBytes(state);
		// Two layouts are accepted. In the 28-byte form set_air[k] comes from byte k. In the
		// 32-byte form it comes from byte k+4, so fan speed is at index 9 and the light at index
		// 31. Any other length returns with no change, and set_air[0] is never written here.
		if (stateByte.length == 28) {
			GlobalData.set_air[1] = stateByte[1];
			GlobalData.set_air[2] = stateByte[2];
			GlobalData.set_air[3] = stateByte[3];
			GlobalData.set_air[4] = stateByte[4];
			GlobalData.set_air[5] = stateByte[5];		//风速
			GlobalData.set_air[6] = stateByte[6];		//上下摆叶
			GlobalData.set_air[7] = stateByte[7];		//左右摆叶
			GlobalData.set_air[8] = stateByte[8];		//同步摆叶
			GlobalData.set_air[9] = stateByte[9];
			GlobalData.set_air[10] = stateByte[10];
			GlobalData.set_air[11] = stateByte[11];
			GlobalData.set_air[12] = stateByte[12];		//定时额外功能开关按键类别
			GlobalData.set_air[13] = stateByte[13];		//额外功能开关状态
			GlobalData.set_air[14] = stateByte[14];
			GlobalData.set_air[15] = stateByte[15];
			GlobalData.set_air[16] = stateByte[16];

			otherON = stateByte[13];
			wind =stateByte[5];
			lightON=stateByte[27];
		}else if (stateByte.length == 32) {
				GlobalData.set_air[1] = stateByte[5];
				GlobalData.set_air[2] = stateByte[6];
				GlobalData.set_air[3] = stateByte[7];
				GlobalData.set_air[4] = stateByte[8];
				GlobalData.set_air[5] = stateByte[9];		//风速
				GlobalData.set_air[6] = stateByte[10];		//上下摆叶
				GlobalData.set_air[7] = stateByte[11];		//左右摆叶
				GlobalData.set_air[8] = stateByte[12];		//同步摆叶
				GlobalData.set_air[9] = stateByte[13];
				GlobalData.set_air[10] = stateByte[14];
				GlobalData.set_air[11] = stateByte[15];
				GlobalData.set_air[12] = stateByte[16];		//定时额外功能开关按键类别
				GlobalData.set_air[13] = stateByte[17];		//额外功能开关状态
				GlobalData.set_air[14] = stateByte[18];
				GlobalData.set_air[15] = stateByte[19];
				GlobalData.set_air[16] = stateByte[20];

				otherON = stateByte[17];//定时 灯 节能 强力模式等
				wind =stateByte[9];
				lightON=stateByte[31];
		}else{
			return;
		}
		
		setWindSpeed();//初始化风速显示
		if(lightON==1){
			devicelightB.setSelected(true);
			lightT.setText(this.getRes(R.string.on));
		}else{
			devicelightB.setSelected(false);
			lightT.setText(this.getRes(R.string.off));
		}
		
		// The gate uses this snapshot, not the otherON that button presses change until the next
		// refresh.
		on = otherON;
		
		// Bits map to buttons: 0x02 sleep, 0x04 elec, 0x10 strong, 0x20 light, 0x40 air, 0x80
		// money. A byte of 0x82 reads as -126 but still masks to 0x80 and 0x02, so `>= 1` holds
		// for both.
		if ((otherON & 0x02) >= 1) {		//休眠
			sleepB.setSelected(true);
		}else{
			sleepB.setSelected(false);
		}
		if ((otherON & 0x04) >= 1) {		//节能
			elecB.setSelected(true);
		}else{
			elecB.setSelected(false);
		}
		if ((otherON & 0x10) >= 1) {		//强力
			strongB.setSelected(true);
		}else{
			strongB.setSelected(false);
		}
		if ((otherON & 0x20) >= 1) {	//灯光开 关灯
			lightB.setSelected(true);
		}else{
			lightB.setSelected(false);
		}
		if ((otherON & 0x40) >= 1) {
			airB.setSelected(true);
		}else{
			airB.setSelected(false);
		}
		
		if ((otherON & 0x80) >= 1) {
			moneyB.setSelected(true);
		}else{
			moneyB.setSelected(false);
		}
	}

	void receiveCMDFF(Message msg)
	{
		super.receiveCMDFF(msg);
		Util.cancelAllDialog();
	}

	/**
	 * 直连控制命令的响应
	 * 
	 * @param msg
	 */
	void receiveCMD05(Message msg)
	{
		super.receiveCMD05(msg);
	}
	
	public void onClick(View v)
	{
		switch (v.getId())
		{
		case R.id.back:
			onBackPressed();
			break;
		case R.id.lrb://左右摆叶
			// left goes 1, 2, … 8, and the press after 8 reaches 9 and wraps to 0. Up/down and
			// sync are zeroed, and set_air[12] = 5 marks this key.
			if ((on & 0x01) != 0) {
				left++;
				if (left >= 9) {
					left = 0;
				}
				GlobalData.set_air[6] =0;
				GlobalData.set_air[7] =(byte)left;
				GlobalData.set_air[8] = 0;
				GlobalData.set_air[12] = 5;
				sendData();
			}
			break;
		case R.id.udb:
			// updown goes into both set_air[6] and set_air[8], and left/right is zeroed.
			if ((on & 0x01) != 0) {
				updown ++;
				if (updown >= 9) {
					updown= 0;
				}
				GlobalData.set_air[6] = (byte)updown;
				GlobalData.set_air[7] =0;
				GlobalData.set_air[8] = (byte)updown;
				GlobalData.set_air[12] = 5;
				sendData();
			}
			break;
		case R.id.windauto:
			// Auto, low, medium and high write 0–3 into set_air[5] with key category 4. The
			// buttons update before the send.
			if ((on & 0x01) != 0) {
				wind = 0;
				GlobalData.set_air[5] = (byte) wind;
				GlobalData.set_air[12] = 4;
				setWindSpeed();
				sendData();
			}
			break;
		case R.id.lowwind:
			if ((on & 0x01) != 0) {
				wind = 1;
				GlobalData.set_air[5] =  (byte) wind;
				GlobalData.set_air[12] = 4;
				setWindSpeed();
				sendData();
			}
			break;
		case R.id.windmedium:
			if ((on & 0x01) != 0) {
				wind = 2;
				GlobalData.set_air[5] =  (byte) wind;
				GlobalData.set_air[12] = 4;
				setWindSpeed();
				sendData();
			}
			break;
		case R.id.windhigh:
			if ((on & 0x01) != 0) {
				wind = 3;
				GlobalData.set_air[5] =  (byte) wind;
				GlobalData.set_air[12] = 4;
				setWindSpeed();
				sendData();
			}
			break;
		case R.id.devicelight://背光灯
			// The backlight depends only on the device being online, not on bit 0x01. It goes out
			// as its own command rather than through set_air.
			if (GlobalData.device != null && GlobalData.device.online) {
				devicelightB.setSelected(!devicelightB.isSelected());
				if (devicelightB.isSelected()) {
					lightT.setText(this.getRes(R.string.on));
					lightON=1;
					sendLightData();
				}else{
					lightON=0;
					lightT.setText(this.getRes(R.string.off));
					sendLightData();
				}
			}
			break;
		case R.id.sleep://睡眠
			if ((on & 0x01) != 0) {
				// Each mode key follows one pattern: flip the button, set or remove its bit in
				// otherON, then write the key category (10–15) into set_air[12] and otherON into
				// set_air[13] and send.
				other = 10;
				sleepB.setSelected(!sleepB.isSelected());
				if (sleepB.isSelected()) {
					otherON = otherON | 0x02;
				} else {
					otherON = otherON - 0x02;
				}
				GlobalData.set_air[12] =  (byte)other;
				GlobalData.set_air[13] =  (byte)otherON;
				sendData();
			}
			break;
		case R.id.elecB:
			if ((on & 0x01) != 0) {
				other = 11;
				elecB.setSelected(!elecB.isSelected());
				if (elecB.isSelected()) {
					otherON = otherON | 0x04;
				} else {
					otherON = otherON - 0x04;
				}
				GlobalData.set_air[12] =  (byte)other;
				GlobalData.set_air[13] =  (byte)otherON;
				sendData();
			}
			break;
		case R.id.strong:
			if ((on & 0x01) != 0) {
				other = 12;
				strongB.setSelected(!strongB.isSelected());
				if (strongB.isSelected()) {
					// Strong and money exclude each other. With money on (0x81), pressing strong
					// clears 0x80 to get 0x01, then sets 0x10 to give 0x11. The money case below
					// does the reverse.
					if(moneyB.isSelected()){//如果节能模式已经 开启 将其关闭
						moneyB.setSelected(false);
						otherON = otherON - 0x80;
					}
					otherON = otherON | 0x10;
				} else {
					otherON = otherON - 0x10;
				}
				GlobalData.set_air[12] = (byte)other;
				GlobalData.set_air[13] = (byte)otherON;
				sendData();
			}
			break;
		case R.id.lightB:
			if ((on & 0x01) != 0) {
				other = 13;
				lightB.setSelected(!lightB.isSelected());
				if (lightB.isSelected()) {
					otherON = otherON | 0x20;
				} else {
					otherON = otherON - 0x20;
				}
				GlobalData.set_air[12] =  (byte)other;
				GlobalData.set_air[13] =  (byte)otherON;
				sendData();
			}
			break;
		case R.id.money:
			if ((on & 0x01) != 0) {
				other = 15;
				moneyB.setSelected(!moneyB.isSelected());
				if (moneyB.isSelected()) {
					if(strongB.isSelected()){//如果强劲模式已经 开启 将其关闭
						strongB.setSelected(false);
						otherON = otherON - 0x10;
					}
					otherON = otherON | 0x80;
				} else {
					otherON = otherON - 0x80;
				}
				GlobalData.set_air[12] =  (byte)other;
				GlobalData.set_air[13] =  (byte)otherON;
				sendData();
			}
			break;
		case R.id.air:
			if ((on & 0x01) != 0) {
				other = 14;
				airB.setSelected(!airB.isSelected());
				if (airB.isSelected()) {
					otherON = otherON | 0x40;
				} else {
					otherON = otherON - 0x40;
				}
				GlobalData.set_air[12] =  (byte)other;
				GlobalData.set_air[13] =  (byte)otherON;
				sendData();
			}
			break;
		default:
			break;
		}

	}
	
	/**
	 * Values outside 0–3 leave all four fan buttons as they were.
	 */
	private void setWindSpeed()
	{
		if (wind == 0) {
			autoB.setSelected(true);
			lowB.setSelected(false);
			mediumB.setSelected(false);
			highB.setSelected(false);
		}
		if (wind == 1) {
			autoB.setSelected(false);
			lowB.setSelected(true);
			mediumB.setSelected(false);
			highB.setSelected(false);
		}
		if (wind == 2) {
			autoB.setSelected(false);
			lowB.setSelected(false);
			mediumB.setSelected(true);
			highB.setSelected(false);
		}
		if (wind == 3) {
			autoB.setSelected(false);
			lowB.setSelected(false);
			mediumB.setSelected(false);
			highB.setSelected(true);
		}
	}

	
	private void sendLightData()
	{
		if(GlobalData.device==null){
			// The toast is posted with runOnUiThread so it shows whichever thread calls the
			// sender.
			runOnUiThread(new Runnable() {
				public void run() {
					Util.showToast(context, "当前设备已被删除!");
				}
			});
			
			return;
		}
		
		// Records which sender ran last, so a LAN_CONTROL_FAILED_ERROR retry resends the same kind
		// of command.
		isSendLightData = true;
		String mac = GlobalData.device.id;
		byte[] stateByte = Util.hexStringToBytes(mac);
		byte[] bs = new byte[10];
		// The frame's first seven bytes come from the device id, so that id must decode to at
		// least seven bytes.
		bs[0] = stateByte[0];
		bs[1] = stateByte[1];
		bs[2] = stateByte[2];
		bs[3] = stateByte[3];
		bs[4] = stateByte[4];
		bs[5] = stateByte[5];
		bs[6] = stateByte[6];
		bs[7] = 0x02;
		bs[8] =  0x04;
		bs[9] = (byte) lightON;
		CMDFactory cmdFactory = CMDFactory.getInstance();
		// LAN is used only while the network check passes and no LAN failure has been seen.
		// Otherwise the command goes through the server connection.
		if (checkIsNet()&& !isLanError) {
			if (controlTcpSocket != null) {
				controlTcpSocket.sendMessage(cmdFactory.getBytes(
						9, bs));
			}
		} else {
			if (PublicCmdHelper.getInstance().isConnected()) {
				byte[] disData = new byte[2];
				disData[0] = 4;
				disData[1] = (byte) lightON;
				// On the server path devdata is replaced by a two-byte value: a 4, then the light
				// state. CMD08 carries that value.
				GlobalData.device.devdata = Util.bytesToHexString(disData);
				CMD08_ControlDevice cmd08 = new CMD08_ControlDevice(
						GlobalData.device);
				PublicCmdHelper.getInstance().sendCmd(cmd08);
			} else {
				runOnUiThread(new Runnable() {
					public void run() {
						Util.showToast(context, "网络异常,请检查网络连接!");
					}
				});
			}
		}
		
	}
	
	
	private void sendData()
	{
		if(GlobalData.device==null){
			runOnUiThread(new Runnable() {
				public void run() {
					Util.showToast(context, "当前设备已被删除!");
				}
			});
			
			return;
		}
		
		isSendLightData = false;
		String mac = GlobalData.device.id;
		byte[] stateByte = Util.hexStringToBytes(mac);
		// The frame is 7 id bytes, one fixed byte, then all of set_air from index 0. set_air has
		// at least 17 entries because index 16 is written, and 17 entries give a 25-byte frame.
		byte[] bs = new byte[GlobalData.set_air.length + 7 + 1];
		bs[0] = stateByte[0];
		bs[1] = stateByte[1];
		bs[2] = stateByte[2];
		bs[3] = stateByte[3];
		bs[4] = stateByte[4];
		bs[5] = stateByte[5];
		bs[6] = stateByte[6];
		bs[7] = 0x11;

		for (int i = 0; i < GlobalData.set_air.length; i++) {
			bs[i + 8] = GlobalData.set_air[i];
		}
		CMDFactory cmdFactory = CMDFactory.getInstance();
		if (checkIsNet() && !isLanError) {

			if (controlTcpSocket != null) {
				controlTcpSocket.sendMessage(cmdFactory.getBytes(
						9, bs));
			}
		} else {
			if (PublicCmdHelper.getInstance().isConnected()) {
				// devdata takes the whole set_air as hex so that CMD08 carries the full state.
				GlobalData.device.devdata = Util.bytesToHexString(GlobalData.set_air);
				CMD08_ControlDevice cmd08 = new CMD08_ControlDevice(
						GlobalData.device);
				PublicCmdHelper.getInstance().sendCmd(cmd08);
			} else {
				runOnUiThread(new Runnable() {
					public void run() {
						Util.showToast(context, "网络异常,请检查网络连接!");
					}
				});
			}
		}
	}
	
	
	@Override
	public void onBackPressed()
	{
		finish();
		super.onBackPressed();
	}
	
	/**
	 * When Android restores this activity from saved state, it closes the server socket, LAN
	 * socket and UDP service and goes to LoginActivity instead.
	 */
	@Override
	protected void onRestoreInstanceState(Bundle savedInstanceState)
	{
		PublicCmdHelper.getInstance().setCloseSocketTag(0);
		PublicCmdHelper.getInstance().closeSocket();
		if (controlTcpSocket != null) {
			controlTcpSocket.stopSocket(true);
		}
		WifiManager wifiManager = (WifiManager) getSystemService(WIFI_SERVICE);
		UdpServer udpServer = UdpServer.getInstance(wifiManager);
		udpServer.stopUpd();
		finish();
		Intent intent = new Intent(MoreActivity.this, LoginActivity.class);
		startActivity(intent);
		super.onRestoreInstanceState(savedInstanceState);

	}
	
	
	/**
	 * lan disconnect, try to use wan
	 */
	private boolean isLanError = false;
	private boolean isSendLightData=false;
	OnHandlerCallbackListerner viewListerner = new OnHandlerCallbackListerner() {
		@Override
		public void viewOperator(Message msg) {
			Util.cancelAllDialog();
			switch (msg.arg1) {

			// Once this is set, every later send skips LAN and goes through the server until a
			// CONTROL_SUCCESS update clears the flag.
			case MessageElementSet.LAN_CONTROL_FAILED_ERROR: //直连失败 改用wan重发
				
				isLanError = true;//直连断开
				
				if (isSendLightData) {//发送灯命令
					sendLightData();	
				}else{
					sendData();
				}
				break;
				
			// msg.obj holds the new hex state string. It is stored on the device and drawn, and
			// the LAN route is enabled again.
			case MessageElementSet.CONTROL_SUCCESS:			//直连更新控制数据
				isLanError = false;
				if (GlobalData.device != null) {
					GlobalData.device.devdata = (String) msg.obj;
					refreshView(GlobalData.device.devdata);
				}
				break;
			case MessageElementSet.ARG1_9: // 服务器下发的消息

				// The device is matched by id in the list, as in receiveCMDFC. If nothing matches,
				// the current devdata is still redrawn.
				if (GlobalData.device != null) {
					for (int i = 0; i < GlobalData.getInfos()
							.size(); i++) {
						//如果当前网关中 存在 当前命令
						if (GlobalData.getInfos().get(i).id.equals(GlobalData.device.id)) {

							GlobalData.device = GlobalData.getInfos()
									.get(i);
							break;
						}
					}

					if (GlobalData.device != null) {
						refreshView(GlobalData.device.devdata);
					}
				}
				break;
			default:
				break;
			}

		}
	};
}
