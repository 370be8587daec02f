/*
 * Shows and edits one device's details taken from GlobalData.device: its name, a unit price, and
 * readings decoded from the device's hex state string. onResume renders the cached state and
 * starts a 6-second timer whose task sends a query, either over the LAN TCP socket or as a cloud
 * CMD08 command. Replies arrive through viewListerner or receiveCMDFC, which swap in the fresh
 * device object and call refreshView. Name and price edits are committed when their fields lose
 * focus, and tapping the background moves focus to force that. A server delete result for this
 * device clears the shared selection and leaves the screen.
 */
package com.FenveNor.rair;

import android.annotation.SuppressLint;
import android.annotation.TargetApi;
import android.app.AlertDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.net.wifi.WifiManager;
import android.os.Build;
import android.os.Bundle;
import android.os.Message;
import android.text.InputType;
import android.view.View;
import android.view.View.OnClickListener;
import android.view.View.OnFocusChangeListener;
import android.view.Window;
import android.view.WindowManager;
import android.view.inputmethod.InputMethodManager;
import android.widget.EditText;
import android.widget.ImageButton;
import android.widget.LinearLayout;
import android.widget.RelativeLayout;
import android.widget.TextView;
import android.widget.Toast;

import com.FenveNor.netinfo.CMDFactory;
import com.FenveNor.netinfo.UdpServer;
import com.FenveNor.network.MessageElementSet;
import com.FenveNor.network.PublicCmdHelper;
import com.FenveNor.raircontrol.R;
import com.FenveNor.tcl.util.EditTextUtil;
import com.FenveNor.tcl.util.GlobalData;
import com.FenveNor.tcl.util.Util;
import com.norsavan.protocol.cmd.client.CMD08_ControlDevice;
import com.norsavan.protocol.cmd.client.CMD10_DelDevice;
import com.norsavan.protocol.cmd.client.CMD12_ModifyDevice;
import com.norsavan.protocol.cmd.server.CMD11_ServerDelDeviceResult;
import com.norsavan.protocol.object.device.TranDevice;

import java.util.ArrayList;
import java.util.Locale;
import java.util.Timer;
import java.util.TimerTask;

@SuppressLint("DefaultLocale")
@TargetApi(Build.VERSION_CODES.KITKAT)
public class DeviceInfoActivity extends ParActivity implements OnClickListener {

	private RelativeLayout titleR, clearR;
	private LinearLayout rootLayout;
	private TextView titleT;
	private TextView power, elecs, elecv, elecm;
	private ImageButton back, deleB;
	private EditText deviceName, currentP, sumP;
	/**
	 * Unit price, loaded from preferences in onCreate and replaced whenever the price field loses
	 * focus with a parsable number; refreshView and the price listener both multiply it by els.
	 */
	float price;
	/**
	 * Set by a LAN control failure and cleared by a control success; only sendClearData reads it,
	 * to route clears over the cloud path.
	 */
	private boolean isLanError = false;

	/**
	 * Non-null exactly while the polling timer is scheduled, so startTimer6s can skip creating a
	 * second one.
	 */
	private Timer timer6s;
	/**
	 * Last total decoded by refreshView; it stays 0 until the first valid state arrives, so a
	 * price entered before then yields a total of 0.00.
	 */
	double els ;

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		// Window features have to be requested before setContentView adds content, which is why
		// this precedes it.
		requestWindowFeature(Window.FEATURE_NO_TITLE);
		super.onCreate(savedInstanceState);
		setContentView(R.layout.deviceinfo_activity);
		getWindow().addFlags(WindowManager.LayoutParams.FLAG_TRANSLUCENT_STATUS);
		context = this;
		findViews();
		setCallbackListerner(viewListerner);
		price = sPreferenceUtil.getPrice();
		String str = String.format(Locale.US, "%.2f", price);
		currentP.setText(str);
	}

	private void findViews() {
		titleR = (RelativeLayout) findViewById(R.id.re_title);
		titleR.getBackground().setAlpha(0);
		back = (ImageButton) findViewById(R.id.back);
		back.setImageResource(R.drawable.timer_back);
		titleT = (TextView) findViewById(R.id.title);
		deleB = (ImageButton) findViewById(R.id.t_edit);
		deleB.setImageResource(R.drawable.delete);
		deleB.setVisibility(View.VISIBLE);
		deleB.setOnClickListener(this);
		titleT.setText(getResources().getString(R.string.deivceinfo));
		clearR = (RelativeLayout) findViewById(R.id.clear);
		rootLayout = (LinearLayout) findViewById(R.id.rootl);
		rootLayout.setOnClickListener(this);
		clearR.setOnClickListener(this);
		back.setOnClickListener(this);
		power = (TextView) findViewById(R.id.power);
		deviceName = (EditText) findViewById(R.id.deN);
		currentP = (EditText) findViewById(R.id.cup);
		sumP = (EditText) findViewById(R.id.sump);
		sumP.setInputType(InputType.TYPE_CLASS_PHONE);
		// Committing on focus loss means a rename is sent only when focus moves away, for example
		// through the background tap in onClick.
		deviceName.setOnFocusChangeListener(new OnFocusChangeListener() {

			@Override
			public void onFocusChange(View v, boolean hasFocus) {
				if (!hasFocus) {
					if (GlobalData.device == null) {
						runOnUiThread(new Runnable() {

							@Override
							public void run() {
								Util.showToast(context, "当前设备已被删除!");
							}
						});
					} else {
						// The shared device object is renamed first, so the list entry and the
						// cloud command both carry the new name; offline, only an already stored
						// local row is updated.
						GlobalData.device.name = deviceName.getText().toString();
						if (PublicCmdHelper.getInstance().isConnected()) {
							CMD12_ModifyDevice cmd12 = new CMD12_ModifyDevice(GlobalData.device);
							PublicCmdHelper.getInstance().sendCmd(cmd12);
						} else {
							TranDevice localDevice = dbHelper.getDevice(GlobalData.device.id);
							if (localDevice != null) {
								localDevice.name = GlobalData.device.name;
								dbHelper.saveDevice(localDevice, sPreferenceUtil.getPhone());
							}
						}

					}
				}
			}
		});

		currentP.setOnFocusChangeListener(new OnFocusChangeListener() {

			@Override
			public void onFocusChange(View v, boolean hasFocus) {
				if (!hasFocus) {
					if (!EditTextUtil.isEditEmpt(currentP)) {
						try {
							price = Float.parseFloat(currentP.getText().toString());
							// Uses the latest els, so the total reflects the most recent
							// refreshView; a parse failure leaves price, total and preference
							// unchanged and shows a toast.
							float sump = (float) (price * els);
							String str = String.format("%.2f", sump);
							sumP.setText(str);
							sPreferenceUtil.setPrice(price);
						} catch (Exception e) {
							Util.showToast(context, "输入了非法数字！");
						}

					}
				}
			}
		});
		elecm = (TextView) findViewById(R.id.elem);
		elecs = (TextView) findViewById(R.id.eles);
		elecv = (TextView) findViewById(R.id.elecv);
		if (GlobalData.device != null) {
			deviceName.setText(GlobalData.device.name);
		}
	}

	private void startTimer6s() {
		if (timer6s == null) {
			timer6s = new Timer();
			TimerTask task = new TimerTask() {

				@Override
				public void run() {
					sendQueryData();
				}
			};
			// First query fires 6 s after start and then every 6 s, on the Timer's background
			// thread rather than the UI thread.
			timer6s.schedule(task, 6000, 6000);
		}
	}

	private void cancelTimer6s() {
		if (timer6s != null) {
			timer6s.cancel();
			timer6s = null;
		}
	}

	@Override
	protected void onResume() {
		if (GlobalData.device != null) {
			refreshView(GlobalData.device.devdata);
		}
		// The cached state is drawn before polling starts, so the screen is filled before the
		// first reply; onStop cancels the timer again.
		startTimer6s();
		super.onResume();
	}

	@Override
	protected void onStop() {
		cancelTimer6s();
		super.onStop();
	}

	@Override
	void receiveCMDFC() {
		if (GlobalData.device != null) {
			for (int i = 0; i < GlobalData.getInfos().size(); i++) {
				// Takes the first list entry whose id matches, so this screen follows the updated
				// object rather than a stale reference.
				if (GlobalData.get(i).id.equals(GlobalData.device.id)) {
					GlobalData.device = GlobalData.get(i);
					refreshView(GlobalData.device.devdata);
					break;
				}
			}
		}
	}

	// Device state is 28 bytes, or 32 with a 4-byte prefix; multi-byte values are little-endian.
	private void refreshView(String state) {
		int h = 0, l = 0, hh = 0, ll = 0;
		// Any length other than 28 or 32 bytes returns early without touching the screen or
		// set_air, including the one-byte devdata written by the send methods.
		byte[] stateByte = Util.hexStringToBytes(state);
		if (stateByte.length == 28) {
			// Copies the state bytes into set_air slots 1 to 16; slot 0 is never written here.
			GlobalData.set_air[1] = stateByte[1];
			GlobalData.set_air[2] = stateByte[2];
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
			h = stateByte[20] & 0xff;
			l = stateByte[19] & 0xff;
			hh = stateByte[18] & 0xff;
			ll = stateByte[17] & 0xff;
		} else if (stateByte.length == 32) {
			GlobalData.set_air[1] = stateByte[5];
			GlobalData.set_air[2] = stateByte[6];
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
			h = stateByte[24] & 0xff;
			l = stateByte[23] & 0xff;
			hh = stateByte[22] & 0xff;
			ll = stateByte[21] & 0xff;
		} else {
			return;
		}
		// The four bytes form an unsigned little-endian integer scaled by 1/100; for example bytes
		// 17..20 of 0x10, 0x27, 0x00, 0x00 give 39*256+16 = 10000, so els is 100.0.
		els = ((h << 24) + (l << 16) + (hh << 8) + ll) / 100.0f;
		String els2 = "";
		// Fewer decimals as the value grows: 999.99 shows as "999.99", 1234.5 as "1234.5" and
		// 12345.67 as "12346".
		if (els < 1000) {
			els2 = String.format("%.2f", els);
		} else if (els >= 1000 && els < 10000) {
			els2 = String.format("%.1f", els);
		} else {
			els2 = String.format("%.0f", els);
		}
		elecs.setText(els2);
		
		if (stateByte.length == 28) {
			h = stateByte[22] & 0xff;
			l = stateByte[21] & 0xff;
		} else {
			h = stateByte[26] & 0xff;
			l = stateByte[25] & 0xff;
		}
		// Two-byte little-endian value scaled by 1/10000; low byte 0x10 and high byte 0x27 give
		// 10000, shown as "1.0000".
		float pow = ((h << 8) + l) / 10000.0f;
		els2 = String.format("%.4f", pow);
		power.setText(els2);
		if (stateByte.length == 28) {
			h = stateByte[24] & 0xff;
			l = stateByte[23] & 0xff;
		} else {
			h = stateByte[28] & 0xff;
			l = stateByte[27] & 0xff;
		}
		// Same two-byte little-endian layout, scaled by 1/10 and shown with one decimal, so 2200
		// reads "220.0".
		float cuv = ((h << 8) + l) / 10.0f;
		els2 = String.format("%.1f", cuv);
		elecv.setText(els2);
		if (stateByte.length == 28) {
			h = stateByte[26] & 0xff;
			l = stateByte[25] & 0xff;
		} else {
			h = stateByte[30] & 0xff;
			l = stateByte[29] & 0xff;
		}
		// Scaled by 1/1000 and shown with three decimals, so 1500 reads "1.500".
		float cue = ((h << 8) + l) / 1000.0f;
		els2 = String.format("%.3f", cue);
		elecm.setText(els2);
		// Total is recomputed on every refresh with the current price, matching what the price
		// listener writes.
		float sump = (float) (price * els);
		sumP.setText(String.format("%.2f", sump));
		
	}

	@Override
	void receiveCMDFF(Message msg) {
		super.receiveCMDFF(msg);
		// Any progress dialog is dismissed after the parent's handling of this message.
		Util.cancelAllDialog();
	}

	OnHandlerCallbackListerner viewListerner = new OnHandlerCallbackListerner() {

		@Override
		public void viewOperator(Message msg) {
			Util.cancelAllDialog();
			switch (msg.arg1) {
			case MessageElementSet.LAN_CONTROL_FAILED_ERROR: {
				isLanError = true;
				// isLanError is set first so that this retry of the clear goes over the cloud
				// connection instead of the LAN socket that just failed.
				sendClearData();
				break;
			}
			case MessageElementSet.CONTROL_SUCCESS:
				isLanError = false;
				if (GlobalData.device != null) {
					// On success msg.obj holds the new hex state, which is stored on the device
					// before it is decoded.
					GlobalData.device.devdata = (String) msg.obj;
					refreshView(GlobalData.device.devdata);
				}
				break;
			case MessageElementSet.ARG1_9:
				if (GlobalData.device != null) {
					for (int i = 0; i < GlobalData.getInfos().size(); i++) {
						if (GlobalData.getInfos().get(i).id.equals(GlobalData.device.id)) {
							GlobalData.device = GlobalData.getInfos().get(i);
							break;
						}
					}
					refreshView(GlobalData.device.devdata);
				}
				break;
			case MessageElementSet.ARG1_13:
				if (GlobalData.device != null) {
					for (int i = 0; i < GlobalData.getInfos().size(); i++) {
						if (GlobalData.getInfos().get(i).id.equals(GlobalData.device.id)) {
							GlobalData.device = GlobalData.getInfos().get(i);
							// Persists the refreshed device under the stored phone number, unlike
							// ARG1_9, which only redraws.
							dbHelper.saveDevice(GlobalData.device, sPreferenceUtil.getPhone());
							break;
						}
					}
				}
				break;

			case MessageElementSet.ARG1_11:
				CMD11_ServerDelDeviceResult cmd11 = (CMD11_ServerDelDeviceResult) msg.obj;
				if (GlobalData.device == null) {
					break;
				}
				// Only a delete result for the device on this screen resets the stored device id,
				// empties its timer list, stops the LAN socket and closes the screen.
				if (cmd11.status.id.equals(GlobalData.device.id)) {
					sPreferenceUtil.setDeviceId("");
					GlobalData.device = null;
					GlobalData.timerMap.put(cmd11.status.id, new ArrayList<>());
					if (controlTcpSocket != null) {
						controlTcpSocket.stopSocket(true);
					}
					onBackPressed();
				}
				break;
			}

		}
	};

	@Override
	public void onClick(View v) {
		switch (v.getId()) {
		case R.id.rootl: {
			InputMethodManager imm = (InputMethodManager) getSystemService(Context.INPUT_METHOD_SERVICE);
			// Focus moves along deviceName, then currentP, then sumP; if the name had focus,
			// currentP gains it and the next check moves on to sumP, so both focus-loss handlers
			// run and the keyboard is hidden.
			if (deviceName.hasFocus()) {
				currentP.requestFocus();
			}
			if (currentP.hasFocus()) {
				sumP.requestFocus();
				imm.hideSoftInputFromWindow(sumP.getWindowToken(), 0);
			}
			break;
		}
		case R.id.clear:
			clearData();
			break;
		case R.id.back:
			onBackPressed();
			break;
		case R.id.t_edit:
			// Deletion is offered only when GlobalData.isLAN is false, since it relies on the
			// cloud connection.
			if (!GlobalData.isLAN) {
				delete();
			} else {
				Toast.makeText(context, "网络异常,请检查网络连接!", Toast.LENGTH_SHORT).show();
			}
			break;
		}

	}

	private void clearData() {
		new AlertDialog.Builder(context).setTitle("清空数据?")
				.setPositiveButton("确定", new DialogInterface.OnClickListener() {
					@Override
					public void onClick(DialogInterface dialog, int which) {
						sendClearData();
						dialog.dismiss();
					}
				}).setNegativeButton("取消", new DialogInterface.OnClickListener() {
					@Override
					public void onClick(DialogInterface dialog, int which) {
						dialog.dismiss();
					}
				}).show();
	}

	private void delete() {
		new AlertDialog.Builder(context).setTitle("确定删除设备?")
				.setPositiveButton("确定", new DialogInterface.OnClickListener() {
					@Override
					public void onClick(DialogInterface dialog, int which) {
						// Connectivity is checked again at confirmation, because it may change
						// while the dialog is open.
						if (!GlobalData.isLAN && PublicCmdHelper.getInstance().isConnected()) {
							CMD10_DelDevice cmd10 = new CMD10_DelDevice(GlobalData.device.id);
							PublicCmdHelper.getInstance().sendCmd(cmd10);
							dialog.dismiss();
						} else {
							dialog.dismiss();
							Util.showToast(context, "网络异常,请检查网络连接!");
						}
					}
				}).setNegativeButton("取消", new DialogInterface.OnClickListener() {
					@Override
					public void onClick(DialogInterface dialog, int which) {
						dialog.dismiss();
					}
				}).show();
	}

	private void sendQueryData() {
		if (GlobalData.device == null) {
			runOnUiThread(new Runnable() {

				@Override
				public void run() {
					Util.showToast(context, "当前设备已被删除!");
				}
			});
		} else {
			// The device id hex must decode to at least 7 bytes; those become the frame's first 7
			// bytes, followed by 0x01 and 0x07.
			byte[] stateByte = Util.hexStringToBytes(GlobalData.device.id);
			byte[] bytes = new byte[9];
			bytes[0] = stateByte[0];
			bytes[1] = stateByte[1];
			bytes[2] = stateByte[2];
			bytes[3] = stateByte[3];
			bytes[4] = stateByte[4];
			bytes[5] = stateByte[5];
			bytes[6] = stateByte[6];
			bytes[7] = 0x01;
			bytes[8] = 0x07;
			CMDFactory cmdFactory = CMDFactory.getInstance();
			// When checkIsNet() is true the frame goes over the LAN TCP socket; otherwise a cloud
			// CMD08 is sent only if connected, and the query is otherwise skipped without a
			// message.
			if (checkIsNet()) {
				if (controlTcpSocket != null) {
					controlTcpSocket.sendMessage(cmdFactory.getBytes(9, bytes));
				}
			} else {
				if (PublicCmdHelper.getInstance().isConnected()) {
					// This replaces the cached state string with a single byte, so a refreshView
					// on it before a reply returns early.
					GlobalData.device.devdata = Util.bytesToHexString(new byte[] { 0x07 });
					CMD08_ControlDevice cmd08 = new CMD08_ControlDevice(GlobalData.device);
					PublicCmdHelper.getInstance().sendCmd(cmd08);
				}
			}
		}
	}

	private void sendClearData() {
		if (GlobalData.device == null) {
			runOnUiThread(new Runnable() {

				@Override
				public void run() {
					Util.showToast(context, "当前设备已被删除!");
				}
			});
		} else {
			byte[] stateByte = Util.hexStringToBytes(GlobalData.device.id);
			byte[] bytes = new byte[9];
			bytes[0] = stateByte[0];
			bytes[1] = stateByte[1];
			bytes[2] = stateByte[2];
			bytes[3] = stateByte[3];
			bytes[4] = stateByte[4];
			bytes[5] = stateByte[5];
			bytes[6] = stateByte[6];
			bytes[7] = 0x01;
			// Same frame layout as the query, differing only in the last byte.
			bytes[8] = 0x01;
			CMDFactory cmdFactory = CMDFactory.getInstance();
			// After a LAN_CONTROL_FAILED_ERROR result, isLanError sends clears over the cloud path
			// even when checkIsNet() is true. Queries do not check this flag.
			if (checkIsNet() && !isLanError) {
				if (controlTcpSocket != null) {
					controlTcpSocket.sendMessage(cmdFactory.getBytes(9, bytes));
				}
			} else {
				if (PublicCmdHelper.getInstance().isConnected()) {
					// As in the query path, the cached state becomes one byte until a reply
					// supplies a full state.
					GlobalData.device.devdata = Util.bytesToHexString(new byte[] { 0x01 });
					CMD08_ControlDevice cmd08 = new CMD08_ControlDevice(GlobalData.device);
					PublicCmdHelper.getInstance().sendCmd(cmd08);
				} else {
					// Toasts are posted with runOnUiThread, so this method can be called from a
					// non-UI thread.
					runOnUiThread(new Runnable() {

						@Override
						public void run() {
							Util.showToast(context, "网络异常,请检查网络连接!");
						}
					});
				}
			}
		}
	}

	@Override
	public void onBackPressed() {
		// The timer is cancelled before finishing, so no further queries run for this closed
		// screen.
		cancelTimer6s();
		finish();
		super.onBackPressed();
	}

	@Override
	protected void onRestoreInstanceState(Bundle savedInstanceState) {
		// When the activity is restored from saved state, the cloud socket, LAN socket and UDP
		// server are stopped and the user is sent to LoginActivity.
		PublicCmdHelper.getInstance().closeSocket();
		if (controlTcpSocket != null) {
			controlTcpSocket.stopSocket(true);
		}
		WifiManager wifiManager = (WifiManager) getSystemService(Context.WIFI_SERVICE);
		UdpServer udpServer = UdpServer.getInstance(wifiManager);
		udpServer.stopUpd();
		finish();
		Intent intent = new Intent(this, LoginActivity.class);
		startActivity(intent);
		super.onRestoreInstanceState(savedInstanceState);
	}
}
