/*
 * Shows the current device's timers, taken from GlobalData.timerMap under the device id, and lets
 * the user add, edit, toggle and delete them. On create, the cached list is shown and a CMD24
 * query goes to the server when connected. Server results come back through the handler callback:
 * a modify result replaces a timer's schedule in place, and a delete result removes it. Both
 * results write the list back into timerMap. onResume and receiveCMD25 reload the list from that
 * map. The adapter turns each timer's hour and minute into a shifted clock time, rotates the
 * weekday labels when the shift crosses midnight, and reads an on/off mark from the device state
 * bytes.
 */
package com.FenveNor.rair;

import android.annotation.TargetApi;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.net.wifi.WifiManager;
import android.os.Build;
import android.os.Bundle;
import android.os.Message;
import android.view.View;
import android.view.ViewGroup;
import android.view.Window;
import android.view.WindowManager;
import android.widget.AdapterView;
import android.widget.BaseAdapter;
import android.widget.ImageButton;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.ListView;
import android.widget.RelativeLayout;
import android.widget.TextView;

import com.FenveNor.netinfo.UdpServer;
import com.FenveNor.network.MessageElementSet;
import com.FenveNor.network.PublicCmdHelper;
import com.FenveNor.raircontrol.R;
import com.FenveNor.tcl.util.GlobalData;
import com.FenveNor.tcl.util.Util;
import com.norsavan.protocol.cmd.client.CMD20_ModifyTimer;
import com.norsavan.protocol.cmd.client.CMD22_DelTimer;
import com.norsavan.protocol.cmd.client.CMD24_QueryTimer;
import com.norsavan.protocol.cmd.server.CMD21_ServerModifyTimerResult;
import com.norsavan.protocol.cmd.server.CMD23_ServerDelTimerResult;
import com.norsavan.protocol.object.TimerInfo;
import com.norsavan.protocol.object.TimerTask;
import com.norsavan.protocol.object.device.TranDevice;

import java.util.ArrayList;
import java.util.List;

public class TimerListActivity extends ParActivity implements
		View.OnClickListener, AdapterView.OnItemClickListener, AdapterView.OnItemLongClickListener{

	private ListView listView;
	private ImageButton btn_add , btn_back;
	private RelativeLayout title_re;
	/**
	 * Taken from timerMap for the current device, or a new empty list when there is no device or
	 * no entry; the adapter reads this field on every call.
	 */
	private List<TimerInfo> timerList;
	private TextView titleTextView;
	/**
	 * Saved by the long-press and read only when the delete is confirmed, since the dialog
	 * callback runs later.
	 */
	private int deleteRow;

	@TargetApi(Build.VERSION_CODES.KITKAT)
	@Override
	protected void onCreate(Bundle savedInstanceState) {
		requestWindowFeature(Window.FEATURE_NO_TITLE);
		super.onCreate(savedInstanceState);
		setContentView(R.layout.timer_list_layout);

		// 透明状态栏
		getWindow().addFlags(WindowManager.LayoutParams.FLAG_TRANSLUCENT_STATUS);

		// The adapter, dialogs and toasts all use this context, so it must be set before any of
		// them are created.
		context = this;
		listView = (ListView) findViewById(R.id.timerList);
		title_re = (RelativeLayout) findViewById(R.id.re_title);
		title_re.getBackground().setAlpha(0);
		title_re.setFocusable(true);
		listView.setOnItemLongClickListener(this);
		listView.setOnItemClickListener(this);

		btn_back = (ImageButton) findViewById(R.id.back);
		btn_back.setImageResource(R.drawable.timer_back);
		btn_back.setOnClickListener(this);
		btn_add = (ImageButton) findViewById(R.id.t_edit);
		btn_add.setVisibility(View.VISIBLE);
		titleTextView = (TextView) findViewById(R.id.title);
		titleTextView.setText(getResources().getString(R.string.devicetimer));
		btn_add.setImageResource(R.drawable.timer_add);
		btn_add.setOnClickListener(this);

		// Cached timers are loaded first so the list can show something right away; the CMD24
		// query is sent only while connected, and otherwise a toast reports the network problem.
		if (GlobalData.device != null) {
			if (GlobalData.timerMap != null) {
				timerList = GlobalData.timerMap.get(GlobalData.device.id);
				if (timerList == null) {
					timerList = new ArrayList<TimerInfo>();
				}
				if(PublicCmdHelper.getInstance().isConnected()){
					CMD24_QueryTimer cmd24 = new CMD24_QueryTimer(GlobalData.device.id);
					PublicCmdHelper.getInstance().sendCmd(cmd24);
				}else{
					Util.showToast(context, "网络异常,请检查网络连接!");
				}

			}
		} else {
			timerList = new ArrayList<TimerInfo>();
		}

		// Created after timerList is set because getCount reads it straight away.
		adapter = new MyAdapter(context);
		listView.setAdapter(adapter);
		setCallbackListerner(new OnHandlerCallbackListerner() {

			@Override
			public void viewOperator(Message msg) {
				// ARG1_21 carries a CMD21_ServerModifyTimerResult and ARG1_23 a
				// CMD23_ServerDelTimerResult; other values are ignored.
				switch (msg.arg1) {
				case MessageElementSet.ARG1_21:
					CMD21_ServerModifyTimerResult cmd21 = (CMD21_ServerModifyTimerResult) msg.obj;
					TimerInfo timerInfo;
					// Finds the timer whose schedule id matches the result and puts the new
					// schedule on it. Removing it and adding it back at index i keeps its
					// position, so a match at index 2 of 5 stays at index 2. The loop breaks after
					// the first match.
					for (int i = 0; i < timerList.size(); i++) {
						timerInfo = timerList.get(i);
						if (timerInfo.schedinfo.id.equals(cmd21.schedinfo.id)) {
							timerList.remove(timerInfo);
							timerInfo.schedinfo = cmd21.schedinfo;
							timerList.add(i, timerInfo);
							GlobalData.timerMap.put(GlobalData.device.id,
									timerList);
							adapter.notifyDataSetChanged();
							break;
						}
					}
					break;
				case MessageElementSet.ARG1_23:
					CMD23_ServerDelTimerResult cmd23 = (CMD23_ServerDelTimerResult) msg.obj;
					if (GlobalData.device != null) {
						// The break right after remove matters: continuing a for-each over a list
						// changed outside its iterator can throw ConcurrentModificationException
						// for standard lists such as ArrayList.
						for (TimerInfo info : timerList) {
							if (info.schedinfo.id.equals(cmd23.schedinfo.id)) {
								timerList.remove(info);
								GlobalData.timerMap.put(GlobalData.device.id,
										timerList);
								break;
							}
						}

						// Refreshes even when no id matched, but only when a device is set.
						adapter.notifyDataSetChanged();
					}
					break;
				}
			}
		});

	}

	@Override
	protected void onResume() {
		super.onResume();
		// Reloads from the shared map each time the screen returns to the front, so changes stored
		// there while another screen was in front show up.
		if (GlobalData.device != null) {
			if (GlobalData.timerMap != null) {
				timerList = GlobalData.timerMap.get(GlobalData.device.id);
				if (timerList == null) {
					timerList = new ArrayList<TimerInfo>();
				}
			}
		} else {
			timerList = new ArrayList<TimerInfo>();
		}
		adapter.notifyDataSetChanged();
	}

	@Override
	void receiveCMD25() {
		if (GlobalData.device != null) {
			timerList = GlobalData.timerMap.get(GlobalData.device.id);
			if (timerList == null) {
				timerList = new ArrayList<TimerInfo>();
			}
			adapter.notifyDataSetChanged();
		}
		super.receiveCMD25();
	}

	/*
	 * (non-Javadoc)
	 * @see android.view.View.OnClickListener#onClick(android.view.View)
	 */
	@Override
	public void onClick(View v) {
		switch (v.getId()) {
		case R.id.back:
			onBackPressed();
			break;
		case R.id.t_edit:
			// Passes an empty bundle, while onItemClick puts the tapped timer under the key
			// "timer".
			Bundle bundle = new Bundle();
			Intent intent = new Intent(this, TimingActivity.class);
			intent.putExtras(bundle);
			startActivity(intent);
			overridePendingTransition(R.anim.left_in, R.anim.left_out);

			break;
		default:
			break;
		}
	}

	/*
	 * (non-Javadoc)
	 * @see android.widget.AdapterView.OnItemClickListener#onItemClick(android.widget.AdapterView, android.view.View, int, long)
	 */
	@Override
	public void onItemClick(AdapterView<?> parent, View view, int position,
			long id) {
		Bundle bundle = new Bundle();
		// The row position indexes timerList directly, the same way the adapter's getItem does.
		TimerInfo timerInfo = timerList.get(position);
		bundle.putSerializable("timer", timerInfo);
		Intent intent = new Intent(this, TimingActivity.class);
		intent.putExtras(bundle);
		startActivity(intent);
		overridePendingTransition(R.anim.left_in, R.anim.left_out);
	}

	/*
	 * (non-Javadoc)
	 * @see android.widget.AdapterView.OnItemLongClickListener#onItemLongClick(android.widget.AdapterView, android.view.View, int, long)
	 */
	@Override
	public boolean onItemLongClick(AdapterView<?> parent, View view,
			int position, long id) {
		this.deleteRow = position;
		// Confirming only sends CMD22 while connected; the row leaves the list once the ARG1_23
		// result arrives, not here.
		Util.showAlertDialog(context, null, context.getString(R.string.suretodelete),
				context.getString(R.string.ok),
				new DialogInterface.OnClickListener() {

					@Override
					public void onClick(DialogInterface dialog, int which) {
						if(PublicCmdHelper.getInstance().isConnected()){
							TimerInfo timerInfo = timerList.get(deleteRow);
							CMD22_DelTimer cmd22_DelTimer = new CMD22_DelTimer(
									timerInfo.schedinfo.id);
							PublicCmdHelper.getInstance().sendCmd(cmd22_DelTimer);
						}
						else{
							Util.showToast(context, "网络异常,请检查网络连接!");
						}

					}
				},
				context.getString(R.string.cancel),
				new DialogInterface.OnClickListener() {

					@Override
					public void onClick(DialogInterface dialog, int which) {
						dialog.dismiss();
					}
				});

		// Returning true consumes the long press, so onItemClick does not also fire for the same
		// touch.
		return true;
	}

	//恢复实例状态时关闭连接并回到登录界面
	@Override
	protected void onRestoreInstanceState(Bundle savedInstanceState) {
		// Tears down connections in the same order as the settings screen's sign-out: close tag,
		// main socket, TCP socket if present, then UDP. It does not clear the login flag or the
		// shared lists.
		PublicCmdHelper.getInstance().setCloseSocketTag(0);
        PublicCmdHelper.getInstance().closeSocket();
        if (controlTcpSocket != null) {
            controlTcpSocket.stopSocket(true);
        }
        WifiManager wifiManager = (WifiManager) getSystemService(Context.WIFI_SERVICE);
        UdpServer udpServer = UdpServer.getInstance(wifiManager);
        udpServer.stopUpd();
        this.finish();
        Intent intent1= new Intent(this, LoginActivity.class);
        startActivity(intent1);
		super.onRestoreInstanceState(savedInstanceState);
	}

	private MyAdapter adapter;

	/**
	 * 定时信息项的适配器
	 */
	private class MyAdapter extends BaseAdapter {

		/**
		 * One holder field shared by every row; each getView points it at the current row's holder
		 * before filling in the views.
		 */
		HoldView holdView;
		private Context context;

		private MyAdapter(Context mContext) {
			context = mContext;
		}

		@Override
		public int getCount() {
			// Reading the field each time means that after timerList is replaced,
			// notifyDataSetChanged shows the new list.
			return timerList.size();
		}

		@Override
		public Object getItem(int position) {
			return timerList.get(position);
		}

		@Override
		public long getItemId(int position) {
			// Every row reports id 0, so listeners rely on position instead.
			return 0;
		}

		@Override
		public View getView(final int position, View convertView,
				ViewGroup parent) {
			// New rows are inflated and their child views looked up once; recycled rows reuse the
			// holder stored in their tag.
			if (convertView == null) {
				convertView = LinearLayout.inflate(context,
						R.layout.timer_item, null);
				holdView = new HoldView();
				holdView.timer_t = (TextView) convertView
						.findViewById(R.id.timer_t);
				holdView.timer_mark = (TextView) convertView
						.findViewById(R.id.timer_mark);
				holdView.timer_repeat = (TextView) convertView
						.findViewById(R.id.timer_repeat);
				holdView.clockSwitch = (ImageView) convertView
						.findViewById(R.id.cswitch);
				convertView.setTag(holdView);
			} else {
				holdView = (HoldView) convertView.getTag();
			}
			holdView.clockSwitch.setTag(position);
			final TimerInfo timerInfo = timerList.get(position);
			final TimerTask task = timerInfo.schedinfo;
			final TranDevice device = timerInfo.ctrlinfo;
			holdView.clockSwitch.setOnClickListener(new View.OnClickListener() {
				@Override
				public void onClick(View v) {
					// Flips enabled on the shared task object first, redraws, then sends CMD20
					// with the changed task. When disconnected, nothing changes and a toast is
					// shown.
					if(PublicCmdHelper.getInstance().isConnected()){
						task.enabled = !task.enabled;
						notifyDataSetChanged();
						CMD20_ModifyTimer cmd20_ModifyTimer;
						cmd20_ModifyTimer = new CMD20_ModifyTimer(
								task, device);
						PublicCmdHelper.getInstance().sendCmd(cmd20_ModifyTimer);
					}
					else{
						Util.showToast(context, "网络异常,请检查网络连接!");
					}

				}
			});

			//Android修正的小时为24小时之前的
			int h = task.hour ;
			int m = task.minute;
			boolean isHourDe = false;
			// Subtracts the user offset, borrowing an hour if the minute goes negative, then adds
			// 8 hours and wraps at 24. For hour 17, minute 5 and offset 10: minute becomes 55 and
			// hour 16, then 24 wraps to 0, so the time shows as 00:55 and isHourDe is set.
			m = m - GlobalData.userInfo.offset;
			if (m<0){ m = 60 + m; h = h-1;}
			h = h + 8;
			if (h>=24){ h = h-24; isHourDe = true;}
			// The four branches cover every mix of one- and two-digit values and zero-pad each
			// part; hour 7, minute 5 shows as "07:05".
			if((h>=10&&m<10)){
				holdView.timer_t.setText(h+":0"+m);
			}
			if((h<10&&m>=10)){
				holdView.timer_t.setText("0"+h+":"+m);
			}
			if((h<10&&m<10)){
				holdView.timer_t.setText("0"+h+":0"+m);
			}

			if((h>=10&&m>=10)){
				holdView.timer_t.setText(h+":"+m);
			}

			// The repeat label always comes first; day labels or the non-repeating suffix are
			// added after it.
			String t = getRes(R.string.repeat) + " ";
			if (task.repeated) {
				List<Boolean> list = task.day;
				// Builds a 7-bit mask: index 0 sets 0x40, and each later index sets the next lower
				// bit, down to index 6 at 0x01.
				byte timeSum = 0;
				if (list.get(0)) {
					timeSum = 0x40;
				}
				if (list.get(1)) {
					timeSum = (byte) (timeSum+0x20);
				}
				if (list.get(2)) {
					timeSum = (byte) (timeSum+0x10);
				}
				if (list.get(3)) {
					timeSum = (byte) (timeSum+0x08);
				}
				if (list.get(4)) {
					timeSum = (byte) (timeSum+0x04);
				}
				if (list.get(5)) {
					timeSum = (byte) (timeSum+0x02);
				}
				if (list.get(6)) {
					timeSum = (byte) (timeSum+0x01);
				}

				if (isHourDe){
					//如果是小时跨时区为昨天，则前一天的时间偏移成对应填满一位。+80
					if (list.get(6)){
						timeSum = (byte) (timeSum+0x80);
					}
					timeSum = (byte) ((timeSum>>1) | (timeSum << 7));
					// Bits 6 down to 0 are read in the same label order as the unshifted branch,
					// so only the rotation changes which days appear.
					if (((timeSum>>6)&0x01)>=1) {t = t + getResources().getString(R.string.seven)+" ";}
					if (((timeSum>>5)&0x01)>=1) {t = t + getResources().getString(R.string.one)+" ";}
					if (((timeSum>>4)&0x01)>=1) {t = t + getResources().getString(R.string.two)+" ";}
					if (((timeSum>>3)&0x01)>=1) {t = t + getResources().getString(R.string.three)+" ";}
					if (((timeSum>>2)&0x01)>=1) {t = t + getResources().getString(R.string.four)+" ";}
					if (((timeSum>>1)&0x01)>=1) {t = t + getResources().getString(R.string.fiv)+" ";}
					if (((timeSum>>0)&0x01)>=1) {t = t + getResources().getString(R.string.six)+" ";}
				}else {
					if (list.get(0)) {
						t = t + getResources().getString(R.string.seven)+" ";
					}
					if (list.get(1)) {
						t = t + getResources().getString(R.string.one)+" ";
					}
					if (list.get(2)) {
						t = t + getResources().getString(R.string.two)+" ";
					}
					if (list.get(3)) {
						t = t + getResources().getString(R.string.three)+" ";
					}
					if (list.get(4)) {
						t = t + getResources().getString(R.string.four)+" ";
					}
					if (list.get(5)) {
						t = t + getResources().getString(R.string.fiv)+" ";
					}
					if (list.get(6)) {
						t = t + getResources().getString(R.string.six)+" ";
					}
				}
			}
			// Non-repeating timers show the repeat label followed by a fixed suffix instead of day
			// names.
			if (task.repeated) {
				holdView.timer_repeat.setText(t);
			} else {
				holdView.timer_repeat.setText(t + "无");
			}

			// The switch state and the mark text are set on every call because a recycled row
			// still carries the previous timer's values.
			if (task.enabled) {
				holdView.clockSwitch.setSelected(true);
			} else {
				holdView.clockSwitch.setSelected(false);
			}
			// Only a 17-byte state is read; bit 0 of byte 13 picks the on or off label. For any
			// other length, or null devdata, the label stays empty.
			holdView.timer_mark.setText("");
			if (device.devdata != null) {
				byte[] stateByte = Util.hexStringToBytes(device.devdata);
				if (stateByte.length == 17) {
					if ((stateByte[13] & 0x01) >= 1) {
						holdView.timer_mark
								.setText(getRes(R.string.timeron));
					} else {
						holdView.timer_mark
								.setText(getRes(R.string.timeroff));
					}
				}
			}
			return convertView;
		}

		/**
		 * Holds a row's looked-up child views, stored in the row's tag so recycled rows skip
		 * findViewById.
		 */
		class HoldView {
			private TextView timer_t, timer_mark, timer_repeat;
			private ImageView clockSwitch;
		}
	}

}
