/*
 * Drives an air-conditioner control screen that shows and edits the state of GlobalData.device.
 * refreshView decodes the device's hex devdata into view fields and into GlobalData.set_air, the
 * shared buffer that every command is built from. Power, mode and dial actions edit set_air, put a
 * change kind in set_air[12] and call sendData. sendData uses MainActivity.controlTcpSocket when
 * the phone's Wi-Fi BSSID matches the device's apmac and the LAN is not flagged as failed;
 * otherwise it sends a CMD08 through PublicCmdHelper. MainActivity reports changes through
 * refreshView(int), and mhandler carries the delayed follow-ups.
 */
package com.FenveNor.tcl.fragment;

import android.annotation.SuppressLint;
import android.content.Context;
import android.content.Intent;
import android.net.wifi.WifiManager;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.support.v4.app.Fragment;
import android.support.v4.widget.DrawerLayout;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageButton;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.PopupWindow;
import android.widget.TextView;

import com.FenveNor.custom.RotatView;
import com.FenveNor.netinfo.CMDFactory;
import com.FenveNor.network.PublicCmdHelper;
import com.FenveNor.popwindow.POPWindow;
import com.FenveNor.rair.ConfigActivity;
import com.FenveNor.rair.DeviceInfoActivity;
import com.FenveNor.rair.MainActivity;
import com.FenveNor.rair.MatchActivity;
import com.FenveNor.rair.MoreActivity;
import com.FenveNor.rair.TimerListActivity;
import com.FenveNor.raircontrol.R;
import com.FenveNor.tcl.util.GlobalData;
import com.FenveNor.tcl.util.Util;
import com.norsavan.protocol.cmd.client.CMD08_ControlDevice;

@SuppressLint({ "NewApi", "DefaultLocale" })
public class ControlFragment extends Fragment implements View.OnClickListener,
		RotatView.OnDegreeChangeListener, MainActivity.MainChangeListener {
	private TextView modeT, title;
	private ImageView modeIM;
	private ImageButton menuB, adMenuB, moreB, rightB, onB, leftB, addB;
	private WifiManager mWifiManager;

	// Only bit 0 of on is treated as power, mode runs from 0 to 4, and setTempN is the dial value
	// plus 16.
	private int on;
	private int mode;
	private int innerTempN, setTempN;
	public DrawerLayout layout;
	private TextView innerTemp;
	private TextView setTemp;
	private RotatView rotateView;
	private TextView statusT;
	// Timestamps used to ignore a click on moreB that arrives within 100 ms of the popup closing.
	long oldTime, newTime;
	private POPWindow popWindow;
	private LinearLayout anchor, shopB;
	// While true, refreshView defers itself through mhandler message 2 instead of redrawing.
	private boolean isRotateviewMove;

	// Forces sendData onto the server path; refreshView(3) sets it and codes 0, 1 and 4 clear it.
	private boolean isLanError = false;
	private boolean isPopShow = false;

	private View rootView;

	@Override
	public View onCreateView(LayoutInflater inflater, ViewGroup container,
			Bundle savedInstanceState) {
		rootView = inflater.inflate(R.layout.control_fragment, container, false);
		return rootView;
	}

	@Override
	public void onActivityCreated(Bundle savedInstanceState) {
		super.onActivityCreated(savedInstanceState);
		initViews();
		initData();
	}

	// Message 1 clears rotateView.isOpen, scheduled 100 ms after code 1. Message 2 clears
	// isRotateviewMove and retries a deferred redraw.
	private Handler mhandler = new Handler(new Handler.Callback() {

		@Override
		public boolean handleMessage(Message msg) {
			switch (msg.what) {
			case 1:
				rotateView.isOpen = false;
				break;
			case 2:
				isRotateviewMove = false;
				if (GlobalData.device != null) {
					refreshView();
				}
				break;

			default:
				break;
			}
			return false;
		}
	});

	@Override
	public void onResume() {
		super.onResume();
		if (GlobalData.device != null) {
			anchor.setVisibility(View.GONE);
			title.setText(GlobalData.device.name);
			refreshView();

		} else {
			anchor.setVisibility(View.VISIBLE);
		}
	}

	private void initData() {
		popWindow = new POPWindow(getActivity());
		popWindow.setOnDismissListener(new PopupWindow.OnDismissListener() {

			@Override
			public void onDismiss() {
				isPopShow = false;
				// Recording the dismiss time lets the moreB debounce skip a click that would
				// otherwise flip isPopShow right after the popup closed itself.
				oldTime = System.currentTimeMillis();
			}
		});
		popWindow.deviceInfo.setOnClickListener(this);
		popWindow.deviceTimer.setOnClickListener(this);
		popWindow.moreCor.setOnClickListener(this);
		popWindow.devicematch.setOnClickListener(this);
		// The listener is registered only when the host is MainActivity; any other host never
		// calls refreshView(int).
		if (getActivity() instanceof MainActivity) {

			MainActivity m = (MainActivity) getActivity();
			m.setChangeListener(this);
		}
	}

	private void initViews() {
		menuB = (ImageButton) rootView.findViewById(R.id.menuB);
		adMenuB = (ImageButton) rootView.findViewById(R.id.admenuB);
		moreB = (ImageButton) rootView.findViewById(R.id.moreB);
		title = (TextView) rootView.findViewById(R.id.deviceNameT);
		innerTemp = (TextView) rootView.findViewById(R.id.innerTempT);
		setTemp = (TextView) rootView.findViewById(R.id.setT);
		onB = (ImageButton) rootView.findViewById(R.id.onB);
		leftB = (ImageButton) rootView.findViewById(R.id.leftB);
		rightB = (ImageButton) rootView.findViewById(R.id.rightB);
		modeT = (TextView) rootView.findViewById(R.id.modeT);
		modeIM = (ImageView) rootView.findViewById(R.id.modeIM);
		rotateView = (RotatView) rootView.findViewById(R.id.setC);
		statusT = (TextView) rootView.findViewById(R.id.dstatus);
		anchor = (LinearLayout) rootView.findViewById(R.id.addanchor);
		addB = (ImageButton) rootView.findViewById(R.id.addDeviceB);
		shopB=(LinearLayout) rootView.findViewById(R.id.shopB);
		rotateView.setDegreeChangeListener(this);
		// A dial range of 0 to 16 gives set temperatures of 16 to 32, because of the +16 offset
		// used throughout.
		rotateView.setMinValue(0);
		rotateView.setMaxValue(16);
		//默认的最大最小温度
		if (GlobalData.device != null) {
			title.setText(GlobalData.device.name);
			// setMode inside refreshView reads strings through drawerView, so setDrawerLayout must
			// have been called before onActivityCreated.
			refreshView();
		} else {
			title.setText("");
			rotateView.setCurrentValue(0);
		}
		menuB.setOnClickListener(this);
		adMenuB.setOnClickListener(this);
		moreB.setOnClickListener(this);
		onB.setOnClickListener(this);
		leftB.setOnClickListener(this);
		rightB.setOnClickListener(this);
		addB.setOnClickListener(this);
		shopB.setOnClickListener(this);
	}

	// A 28-byte state holds its fields from index 0, and a 32-byte state holds the same fields
	// shifted by 4 (mode at 3 or 7, power at 13 or 17). Any other length returns without changing
	// the views or set_air.
	public void refreshView() {
		if (isRotateviewMove) {
			// Retries every 3 seconds for as long as the dial is marked as moving.
			mhandler.sendEmptyMessageDelayed(2, 3000);
		} else {
			if (GlobalData.device != null) {
				title.setText(GlobalData.device.name);
				byte[] stateByte = Util.hexStringToBytes(GlobalData.device.devdata);
				if (stateByte.length == 28) {
					GlobalData.set_air[1] = stateByte[1];
					GlobalData.set_air[2] = stateByte[2];
					on = stateByte[13];
					mode = stateByte[3];
					// A stored value of 9, for example, shows as 25.
					setTempN = stateByte[4] + 16;
					GlobalData.set_air[3] = stateByte[3];
					GlobalData.set_air[4] = stateByte[4];
					GlobalData.set_air[5] = stateByte[5];
					GlobalData.set_air[6] = stateByte[6];
					GlobalData.set_air[7] = stateByte[7];
					GlobalData.set_air[8] = stateByte[8];
					GlobalData.set_air[9] = stateByte[9];
					GlobalData.set_air[10] = stateByte[10];
					GlobalData.set_air[11] = stateByte[11];
					GlobalData.set_air[12] = stateByte[12];
					GlobalData.set_air[13] = stateByte[13];
					GlobalData.set_air[14] = stateByte[14];
					GlobalData.set_air[15] = stateByte[15];
					GlobalData.set_air[16] = stateByte[16];
					// Masking reads the byte as 0 to 255, so a byte of -2 gives 254 instead of a
					// negative value.
					innerTempN = stateByte[0] & 0x000000ff;
				} else if (stateByte.length == 32) {
					GlobalData.set_air[1] = stateByte[5];
					GlobalData.set_air[2] = stateByte[6];
					on = stateByte[17];
					mode = stateByte[7];
					setTempN = stateByte[8] + 16;
					GlobalData.set_air[3] = stateByte[7];
					GlobalData.set_air[4] = stateByte[8];
					GlobalData.set_air[5] = stateByte[9];
					GlobalData.set_air[6] = stateByte[10];
					GlobalData.set_air[7] = stateByte[11];
					GlobalData.set_air[8] = stateByte[12];
					GlobalData.set_air[9] = stateByte[13];
					GlobalData.set_air[10] = stateByte[14];
					GlobalData.set_air[11] = stateByte[15];
					GlobalData.set_air[12] = stateByte[16];
					GlobalData.set_air[13] = stateByte[17];
					GlobalData.set_air[14] = stateByte[18];
					GlobalData.set_air[15] = stateByte[19];
					GlobalData.set_air[16] = stateByte[20];
					innerTempN = stateByte[4] & 0x000000ff;
				} else {
					return;
				}
				setTemp.setText(setTempN + "");
				if ((on & 1) >= 1) {
					rotateView.isON = true;
					onB.setImageResource(R.drawable.on);
				} else {
					rotateView.isON = false;

					onB.setImageResource(R.drawable.off);
				}
				// The device counts as offline only when both the server flag and the LAN check
				// fail.
				if (!GlobalData.device.online && !isLanOnLine()) {
					innerTemp.setVisibility(View.VISIBLE);
					innerTemp.setText("室温 N/A");
					statusT.setText("设备离线");
				} else {
					if ((on & 1) >= 1) {
						statusT.setText("空调开");
					} else {
						statusT.setText("空调关");
					}
					// 254 and 255 hide the room temperature; other values carry an offset of 100,
					// so 125 shows as 25℃.
					if (innerTempN != 254 && innerTempN != 255) {
						innerTemp.setVisibility(View.VISIBLE);
						innerTempN = innerTempN - 100;
						innerTemp.setText("室温" + innerTempN + "℃");
					} else {
						innerTemp.setVisibility(View.INVISIBLE);
					}
				}
				setMode();
				// Moves the dial back from the temperature, so 25 puts it at 9.
				rotateView.setCurrentValue(setTempN - 16);
			}
		}

	}

	// LAN is usable only when the phone is on the device's router and the shared socket reports a
	// connection.
	private boolean isLanOnLine() {
		return checkIsNet() && MainActivity.controlTcpSocket != null
				&& MainActivity.controlTcpSocket.isSocketConnected();

	}

	@Override
	public void onClick(View v) {
		switch (v.getId()) {
		case R.id.menuB:
		case R.id.admenuB:
			// layout and drawerView come from setDrawerLayout, which must run before these buttons
			// are clicked.
			if (!layout.isDrawerOpen(drawerView))
				layout.openDrawer(drawerView);
			break;
		case R.id.moreB:
			newTime = System.currentTimeMillis();
			System.out.println("newtimer-oldtime:" + (newTime - oldTime));
			if (newTime - oldTime >= 100) {

				isPopShow = !isPopShow;
				if (popWindow != null) {
					if (isPopShow)
						popWindow.showAsDropDown(moreB);
					else
						popWindow.dismiss();
				}
			}
			break;
		case R.id.onB:
			if (GlobalData.device != null) {
				// When bit 0 is set the value is odd, so decrementing clears exactly that bit; for
				// example 3 becomes 2 and 2 becomes 3. set_air[12] = 0 marks the command as a
				// power change.
				if ((on & 1) >= 1) {
					on--;
				} else {
					on |= 1;
				}
				GlobalData.set_air[13] = (byte) on;
				GlobalData.set_air[12] = 0;

				sendData();
			}
			break;
		case R.id.leftB:
			if (GlobalData.device != null) {
				if ((on & 1) != 0) {
					// Mode arrows work only while powered on and wrap within 0 to 4, so left at 0
					// gives 4 and right at 4 gives 0. set_air[12] = 3 marks a mode change.
					if (--mode < 0) {
						mode = 4;
					}
					setMode();
					GlobalData.set_air[3] = (byte) mode;
					GlobalData.set_air[12] = 3;
					sendData();
				}
			}
			break;
		case R.id.rightB:
			if (GlobalData.device != null) {
				if ((on & 1) != 0) {
					if (++mode >= 5) {
						mode = 0;
					}
					setMode();
					GlobalData.set_air[3] = (byte) mode;
					GlobalData.set_air[12] = 3;
					sendData();
				}

			}
			break;
		case R.id.addDeviceB:
			startActivity(new Intent(getActivity(), ConfigActivity.class));
			break;
		case R.id.deviceTimer:
			if (GlobalData.device != null) {
				if (popWindow != null && popWindow.isShowing()) {
					popWindow.dismiss();
				}
				startActivity(new Intent(getActivity(), TimerListActivity.class));
			}
			break;
		case R.id.moreCorp:
			if (GlobalData.device != null) {
				if (popWindow != null && popWindow.isShowing()) {
					popWindow.dismiss();
				}
				startActivity(new Intent(getActivity(), MoreActivity.class));
			}
			break;
		case R.id.deviceinfo:
			if (GlobalData.device != null) {
				if (popWindow != null && popWindow.isShowing()) {
					popWindow.dismiss();
				}
				startActivity(new Intent(getActivity(), DeviceInfoActivity.class));
			}
			break;
		case R.id.devicematch:
			if (GlobalData.device != null) {
				if (popWindow != null && popWindow.isShowing()) {
					popWindow.dismiss();
				}
				startActivity(new Intent(getActivity(), MatchActivity.class));
			}
			break;
		default:
			break;

		}
	}

	// Any mode other than 0 to 3 falls through to the last branch.
	private void setMode() {
		if (mode == 0) {
			modeIM.setBackgroundResource(R.drawable.auto);
			modeT.setText(getRes(R.string.auto));
		} else if (mode == 1) {
			modeIM.setBackgroundResource(R.drawable.winter);
			modeT.setText(getRes(R.string.winter));
		} else if (mode == 2) {
			modeIM.setBackgroundResource(R.drawable.hehum);
			modeT.setText(getRes(R.string.hehum));
		} else if (mode == 3) {
			modeIM.setBackgroundResource(R.drawable.wind);
			modeT.setText(getRes(R.string.wind));
		} else {
			modeIM.setBackgroundResource(R.drawable.hot);
			modeT.setText(getRes(R.string.hot));
		}
	}

	// 同一路由器下经局域网TCP发送，否则经服务器发送
	private void sendData() {
		// The frame is the first 7 bytes of the decoded device id, then 0x11, then all of set_air,
		// so its length is set_air.length + 8; device.id must decode to at least seven bytes.
		if (GlobalData.device != null) {
			byte[] macs = Util.hexStringToBytes(GlobalData.device.id);
			byte[] bytes = new byte[GlobalData.set_air.length + 7 + 1];
			bytes[0] = macs[0];
			bytes[1] = macs[1];
			bytes[2] = macs[2];
			bytes[3] = macs[3];
			bytes[4] = macs[4];
			bytes[5] = macs[5];
			bytes[6] = macs[6];
			bytes[7] = 0x11;
			for (int i = 0; i < GlobalData.set_air.length; i++) {
				bytes[8 + i] = GlobalData.set_air[i];
			}
			CMDFactory cmdFactory = CMDFactory.getInstance();
			if (!checkIsNet() || isLanError) {

				if (PublicCmdHelper.getInstance().isConnected()) {
					// Only the server path copies set_air back into devdata, so the CMD08 built
					// from the device carries the new state.
					GlobalData.device.devdata = Util.bytesToHexString(GlobalData.set_air);
					CMD08_ControlDevice cmd08 = new CMD08_ControlDevice(
							GlobalData.device);
					PublicCmdHelper.getInstance().sendCmd(cmd08);

				} else {
					// 提示网络异常
					Util.showToast(getActivity(), "网络异常,请检查网络连接!");
				}

			}else {

				if (MainActivity.controlTcpSocket!=null) {
					MainActivity.controlTcpSocket.sendMessage(cmdFactory
							.getBytes(9, bytes));
				}
			}

		} else {
			Util.showToast(getActivity(), "当前设备已被删除!");
		}

	}

	// Returns false when there is no device, no BSSID or no netinfo. It calls getActivity(), so
	// the fragment must be attached.
	protected boolean checkIsNet() {
		mWifiManager = (WifiManager) getActivity().getSystemService(
				Context.WIFI_SERVICE);
		String bssid = mWifiManager.getConnectionInfo().getBSSID();
		boolean result = false;
		if (GlobalData.device == null) {
			result = false;
		} else {
			if (bssid == null || bssid.equals("")) {
				return false;
			}

			String mac = getWIFIMac(bssid);
			System.out.println("路由器mac地址：" + mac);
			if (GlobalData.device.netinfo != null) {
				result = mac.equals(GlobalData.device.netinfo.apmac);
			}
		}

		return result;
	}

	// Pads one-digit parts and joins them in upper case, so "0:1a:2b:3c:4d:5e" becomes
	// "001A2B3C4D5E" to match apmac.
	private String getWIFIMac(String macAddress) {

		String[] macParts = macAddress.split(":");
		String outMac = "";
		for (int i = 0; i < macParts.length; i++) {
			if (macParts[i].length() != 2)
				macParts[i] = "0" + macParts[i];
			outMac += macParts[i];
		}

		return outMac.toUpperCase();
	}

	// Resolves strings through drawerView's context, so it needs setDrawerLayout to have run
	// first.
	String getRes(int id) {
		return getResString(drawerView.getContext(), id);
	}

	public static String getResString(Context context, int resId) {
		return context.getResources().getString(resId);
	}

	@Override
	public void degreeChange(float currentDegree, boolean isUp) {
		// The label follows every dial change, but a command is sent only when isUp is true and
		// the mode is not 0.
		setTempN = rotateView.getCurrentValue() + 16;
		setTemp.setText(setTempN + "");
		if (isUp) {
			if (GlobalData.device != null) {
				if (mode == 0) {
					Util.showToast(getActivity(), "自动模式不能调节温度!");
					return;
				}
				// The new dial value is compared with the previously stored one: lower gives
				// change kind 2, and equal or higher gives 1. For example, moving from 10 to 8
				// sends kind 2.
				if (rotateView.getCurrentValue() < GlobalData.set_air[4]) {
					GlobalData.set_air[4] = (byte) rotateView.getCurrentValue();
					GlobalData.set_air[12] = 2;
				} else {
					GlobalData.set_air[4] = (byte) rotateView.getCurrentValue();
					GlobalData.set_air[12] = 1;
				}
				sendData();
			}

		}
	}

	private View drawerView;

	public void setDrawerLayout(DrawerLayout drawerLayout, View drawerView) {
		this.layout = drawerLayout;
		this.drawerView = drawerView;

	}

	// Codes 0 and 4 behave the same: they clear the LAN error and, when the device list is empty,
	// drop the current device and show the add anchor. Code 1 also schedules message 1 after 100
	// ms, code 2 sets rotateView.isOpen, and code 3 flags the LAN as failed and resends the
	// current state through the server.
	@Override
	public void refreshView(int code) {
		if (code == 0) {
			isLanError = false;
			if (GlobalData.getInfos().size() == 0) {
				GlobalData.device = null;
				anchor.setVisibility(View.VISIBLE);
				return;
			}
			if (GlobalData.device != null) {
				anchor.setVisibility(View.GONE);
				refreshView();
			} else {
				anchor.setVisibility(View.VISIBLE);
			}

		}
		if (code == 4) {
			isLanError = false;
			if (GlobalData.getInfos().size() == 0) {
				GlobalData.device = null;
				anchor.setVisibility(View.VISIBLE);
				return;
			}
			if (GlobalData.device != null) {
				anchor.setVisibility(View.GONE);
				refreshView();
			} else {
				anchor.setVisibility(View.VISIBLE);
			}
		}
		if (code == 1) {
			isLanError = false;
			mhandler.sendEmptyMessageDelayed(1, 100);
			if (GlobalData.device != null) {
				anchor.setVisibility(View.GONE);
				refreshView();
			} else {
				anchor.setVisibility(View.VISIBLE);
			}

		}
		if (code == 2) {
			rotateView.isOpen = true;

		}
		if (code == 3) {
			isLanError = true;
			sendData();
		}

	}
}
