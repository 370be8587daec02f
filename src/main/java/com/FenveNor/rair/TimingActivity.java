/*
 * Lets the user create or edit a timer for the current device by choosing an hour and minute, on
 * or off, and a set of weekdays, then sends an add or modify command. When the intent carries a
 * TimerInfo under "timer", findView converts its stored time and Sunday-first weekday list into
 * the pickers and day buttons. Without one, it starts from the current clock time with off
 * selected. save reverses that conversion and writes the on/off bit into a 17-byte copy of
 * GlobalData.set_air, hex-encoded into GlobalData.device. It sends CMD18 or CMD20 and sets isSet,
 * so a later receiveCMD25 closes the screen, while handler messages ARG1_19 and ARG1_21 each send
 * a CMD24 query.
 */
package com.FenveNor.rair;

import android.annotation.TargetApi;
import android.content.Context;
import android.content.Intent;
import android.net.wifi.WifiManager;
import android.os.Build;
import android.os.Bundle;
import android.os.Message;
import android.view.View;
import android.view.Window;
import android.view.WindowManager;
import android.widget.ImageButton;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.RelativeLayout;
import android.widget.TextView;

import com.FenveNor.netinfo.UdpServer;
import com.FenveNor.network.MessageElementSet;
import com.FenveNor.network.PublicCmdHelper;
import com.FenveNor.raircontrol.R;
import com.FenveNor.tcl.util.GlobalData;
import com.FenveNor.tcl.util.Util;
import com.norsavan.protocol.cmd.client.CMD18_AddTimerTask;
import com.norsavan.protocol.cmd.client.CMD20_ModifyTimer;
import com.norsavan.protocol.cmd.client.CMD24_QueryTimer;
import com.norsavan.protocol.object.TimerInfo;
import com.norsavan.protocol.object.TimerTask;
import com.norsavan.protocol.object.device.TranDevice;

import java.util.ArrayList;
import java.util.Calendar;
import java.util.List;
import java.util.UUID;

import net.simonvt.numberpicker.NumberPicker;

public class TimingActivity extends ParActivity implements View.OnClickListener {
    private RelativeLayout title_re, save;
    private ImageButton back_btn, moday_btn, Tuesday_btn,
            wed_btn, Thurs_btn, Friday_btn, sat_btn, sunday_btn;
    private TextView title;
    private ImageView timerON, timerOFF;
    private LinearLayout timerOFFL, timerONL;
    private NumberPicker hourPicker, minutePicker;
    /**
     * Each weekday flag mirrors the selected state of its button; isOn mirrors which of the on/off
     * circles is checked.
     */
    private boolean monday_check = false, Tesday_check = false, Wed_check = false, Thus_check = false, Friday_check = false, Sat_check = false, Sunday_check = false, isOn;
    /**
     * The task being edited: a fresh TimerTask or timerInfo.schedinfo; save overwrites its time,
     * day and flag fields before sending it.
     */
    TimerTask task;
    /**
     * Null means a new timer, which decides both the initial UI state and whether save sends CMD18
     * or CMD20.
     */
    private TimerInfo timerInfo;
    /**
     * Byte 13 of the device state; bit 0 is toggled by the on/off choice and the other bits are
     * carried through unchanged.
     */
    private int on;

    /**
     * Set once a command has been sent, so receiveCMD25 knows to leave the screen.
     */
    private boolean isSet;
    /**
     * Overwritten in onCreate from GlobalData.set_air; save changes only indexes 12 and 13 before
     * encoding it.
     */
    private byte[] set_timers = {6, 0, 0, 0, 0, 0, 0, 0, 0, 0, 0, 0, 0, 0, 0, 0, 0};

    @Override
    @TargetApi(Build.VERSION_CODES.KITKAT)
    protected void onCreate(Bundle savedInstanceState) {
        requestWindowFeature(Window.FEATURE_NO_TITLE);
        super.onCreate(savedInstanceState);
        requestWindowFeature(Window.FEATURE_NO_TITLE);
        setContentView(R.layout.timing_layout);
        getWindow().addFlags(WindowManager.LayoutParams.FLAG_TRANSLUCENT_STATUS);
        context = TimingActivity.this;
        // Copies set_timers.length (17) entries, so GlobalData.set_air must hold at least 17 bytes
        // or this throws.
        for (int i = 0; i < set_timers.length; i++)
            set_timers[i] = GlobalData.set_air[i];

        findView();
        // Both handled message kinds send the same CMD24 query for GlobalData.device.id; any other
        // arg1 is ignored.
        setCallbackListerner(new OnHandlerCallbackListerner() {
            @Override
            public void viewOperator(Message msg) {
                CMD24_QueryTimer cmd24 = new CMD24_QueryTimer(GlobalData.device.id);
                switch (msg.arg1) {
                    case MessageElementSet.ARG1_19:
                        PublicCmdHelper.getInstance().sendCmd(cmd24);
                        break;
                    case MessageElementSet.ARG1_21:
                        PublicCmdHelper.getInstance().sendCmd(cmd24);
                        break;
                }
            }
        });
    }

    /**
     * Shared setup for both pickers; the caller sets the maximum (23 for hours, 59 for minutes).
     */
    private void setNumerPicker(NumberPicker np) {
        np.setMinValue(0);
        np.setFocusable(true);
        np.setFocusableInTouchMode(true);
    }

    private void findView() {
        back_btn = (ImageButton) findViewById(R.id.back);
        back_btn.setImageResource(R.drawable.timer_back);

        title_re = (RelativeLayout) findViewById(R.id.re_title);
        // Alpha 0 makes the title bar's background fully transparent.
        title_re.getBackground().setAlpha(0);

        title = (TextView) findViewById(R.id.title);
        title.setText(getRes(R.string.devicetimer));

        timerON = (ImageView) findViewById(R.id.timerON);
        timerOFF = (ImageView) findViewById(R.id.timerOFF);
        timerOFFL = (LinearLayout) findViewById(R.id.timerOFFR);
        timerONL = (LinearLayout) findViewById(R.id.timerONR);
        // The circles themselves are disabled; selection is driven by the listeners on the
        // surrounding row layouts set below.
        timerON.setEnabled(false);
        timerOFF.setEnabled(false);

        hourPicker = (NumberPicker) findViewById(R.id.hour);
        minutePicker = (NumberPicker) findViewById(R.id.minute);
        setNumerPicker(hourPicker);
        hourPicker.setMaxValue(23);
        setNumerPicker(minutePicker);
        minutePicker.setMaxValue(59);


        moday_btn = (ImageButton) findViewById(R.id.one);

        Tuesday_btn = (ImageButton) findViewById(R.id.two);

        wed_btn = (ImageButton) findViewById(R.id.three);

        Thurs_btn = (ImageButton) findViewById(R.id.four);

        Friday_btn = (ImageButton) findViewById(R.id.fiv);

        sat_btn = (ImageButton) findViewById(R.id.six);

        sunday_btn = (ImageButton) findViewById(R.id.seven);

        save = (RelativeLayout) findViewById(R.id.saveR);

        back_btn.setOnClickListener(this);
        save.setOnClickListener(this);
        timerONL.setOnClickListener(this);
        timerOFFL.setOnClickListener(this);
        moday_btn.setOnClickListener(this);
        Tuesday_btn.setOnClickListener(this);
        wed_btn.setOnClickListener(this);
        Thurs_btn.setOnClickListener(this);
        Friday_btn.setOnClickListener(this);
        sat_btn.setOnClickListener(this);
        sunday_btn.setOnClickListener(this);

        timerInfo = (TimerInfo) getIntent().getSerializableExtra("timer");
        // New timer: on starts at 0 and the pickers show the current local hour and minute.
        if (timerInfo == null) {
            on = 0;
            task = new TimerTask();
            Calendar calendar = Calendar.getInstance();
            hourPicker.setValue(calendar.get(Calendar.HOUR_OF_DAY));
            minutePicker.setValue(calendar.get(Calendar.MINUTE));
            isOn = false;
            timerOFF.setBackgroundResource(R.drawable.check_select);
            timerON.setBackgroundResource(R.drawable.timer_circle);
        } else {
            // Editing: time and days are converted from stored form to display form before filling
            // the pickers and buttons.
            task = timerInfo.schedinfo;
            boolean isHourDe = false;
            int hour = task.hour, minute = task.minute;

            // Stored time is 8 hours behind the displayed local time
            minute = minute - GlobalData.userInfo.offset;
            // Borrow one hour when the offset pushes minutes below zero.
            if (minute < 0) {
                minute = 60 + minute;
                hour -= 1;
            }
            // Example: a stored 19:00 with offset 0 becomes 27, wraps to 03:00, and sets isHourDe
            // because the displayed time falls on the next day.
            hour = hour + 8;
            if (hour >= 24) {
                hour -= 24;
                isHourDe = true;
            }

            hourPicker.setValue(hour);
            minutePicker.setValue(minute);
            TranDevice device = timerInfo.ctrlinfo;
            // Only repeated tasks carry weekdays; a one-shot task leaves every day button
            // unselected.
            if (task.repeated) {
                List<Boolean> list = task.day;
                // Packs the list into a byte with index 0 at bit 6 (64) down to index 6 at bit 0
                // (1).
                byte timeSum = 0;
                if (list.get(0))
                    timeSum = (byte) (timeSum + 64);
                if (list.get(1))
                    timeSum = (byte) (timeSum + 32);
                if (list.get(2))
                    timeSum = (byte) (timeSum + 16);
                if (list.get(3))
                    timeSum = (byte) (timeSum + 8);
                if (list.get(4))
                    timeSum = (byte) (timeSum + 4);
                if (list.get(5))
                    timeSum = (byte) (timeSum + 2);
                if (list.get(6))
                    timeSum = (byte) (timeSum + 1);

                // When the time wrapped forward, every selected day is moved one day later.
                if (isHourDe) {
                    // Time crossed midnight: shift the weekday bits by one day
                    if (list.get(6))
                        timeSum = (byte) (timeSum + 128);
                    // Rotates right by one so that bits 0 to 6 receive old bits 1 to 7. Example:
                    // list[0] alone gives 64, which becomes 32 (bit 5, Monday). List[6] alone
                    // gives 1+128 and ends with bit 6 set (Sunday).
                    timeSum = (byte) (timeSum >> 1 | timeSum << 7);
                    // Reads bit 6 as Sunday down to bit 0 as Saturday, matching the packing order.
                    if (((timeSum >> 6) & 1) >= 1) {
                        Sunday_check = true;
                        sunday_btn.setSelected(true);
                    }

                    if (((timeSum >> 5) & 1) >= 1) {
                        monday_check = true;
                        moday_btn.setSelected(true);
                    }

                    if (((timeSum >> 4) & 1) >= 1) {
                        Tesday_check = true;
                        Tuesday_btn.setSelected(true);
                    }
                    if (((timeSum >> 3) & 1) >= 1) {
                        Wed_check = true;
                        wed_btn.setSelected(true);
                    }
                    if (((timeSum >> 2) & 1) >= 1) {
                        Thus_check = true;
                        Thurs_btn.setSelected(true);
                    }
                    if (((timeSum >> 1) & 1) >= 1) {
                        Friday_check = true;
                        Friday_btn.setSelected(true);
                    }
                    if (((timeSum >> 0) & 1) >= 1) {
                        Sat_check = true;
                        sat_btn.setSelected(true);
                    }
                } else {
                    // No wrap: the list maps directly, index 0 being Sunday through index 6
                    // Saturday.
                    if (list.get(0)) {
                        Sunday_check = true;
                        sunday_btn.setSelected(true);
                    }
                    if (list.get(1)) {
                        monday_check = true;
                        moday_btn.setSelected(true);
                    }
                    if (list.get(2)) {
                        Tesday_check = true;
                        Tuesday_btn.setSelected(true);
                    }
                    if (list.get(3)) {
                        Wed_check = true;
                        wed_btn.setSelected(true);
                    }
                    if (list.get(4)) {
                        Thus_check = true;
                        Thurs_btn.setSelected(true);
                    }
                    if (list.get(5)) {
                        Friday_check = true;
                        Friday_btn.setSelected(true);
                    }
                    if (list.get(6)) {
                        Sat_check = true;
                        sat_btn.setSelected(true);
                    }
                }
            }
            // The on/off state is read only from a 17-byte devdata; otherwise on stays 0 and
            // neither circle gets a new background.
            if (device.devdata != null) {
                byte[] stateByte = Util.hexStringToBytes(device.devdata);
                if (stateByte.length == 17) {
                    on = stateByte[13];
                    // Bit 0 of byte 13 chooses which circle is checked.
                    if ((on & 1) >= 1) {
                        timerON.setBackgroundResource(R.drawable.check_select);
                        timerOFF.setBackgroundResource(R.drawable.timer_circle);
                        isOn = true;
                    } else {
                        isOn = false;
                        timerOFF.setBackgroundResource(R.drawable.check_select);
                        timerON.setBackgroundResource(R.drawable.timer_circle);
                    }
                }
            }
        }

    }

    /**
     * Finishes and plays the right-slide transition; also used by the back button and
     * receiveCMD25.
     */
    @Override
    public void onBackPressed() {
        super.onBackPressed();
        this.finish();
        overridePendingTransition(R.anim.right_in, R.anim.right_out);
    }

    /**
     * After a save, the next CMD25 reply closes the screen before the parent handling runs.
     */
    @Override
    void receiveCMD25() {
        if (isSet) {
            onBackPressed();
        }
        super.receiveCMD25();
    }

    /**
     * Day buttons toggle their flag and selected state; the on/off rows set isOn to a fixed value.
     */
    @Override
    public void onClick(View view) {
        switch (view.getId()) {
            case R.id.timerONR:
                isOn = true;
                timerON.setBackgroundResource(R.drawable.check_select);
                timerOFF.setBackgroundResource(R.drawable.timer_circle);
                break;
            case R.id.timerOFFR:
                isOn = false;
                timerOFF.setBackgroundResource(R.drawable.check_select);
                timerON.setBackgroundResource(R.drawable.timer_circle);
                break;
            case R.id.one:
                monday_check = !monday_check;
                moday_btn.setSelected(monday_check);
                break;
            case R.id.two:
                Tesday_check = !Tesday_check;
                Tuesday_btn.setSelected(Tesday_check);
                break;
            case R.id.three:
                Wed_check = !Wed_check;
                wed_btn.setSelected(Wed_check);
                break;
            case R.id.four:
                Thus_check = !Thus_check;
                Thurs_btn.setSelected(Thus_check);
                break;
            case R.id.fiv:
                Friday_check = !Friday_check;
                Friday_btn.setSelected(Friday_check);
                break;
            case R.id.six:
                Sat_check = !Sat_check;
                sat_btn.setSelected(Sat_check);
                break;
            case R.id.seven:
                Sunday_check = !Sunday_check;
                sunday_btn.setSelected(Sunday_check);
                break;
            case R.id.saveR:
                save();
                break;
            case R.id.back:
                this.onBackPressed();
                break;
        }
    }

    /**
     * Converts the picked local time and days to stored form, updates the device state bytes, and
     * sends the add or modify command.
     */
    private void save() {
        // Refuses to send in LAN mode, without a connected command socket, or without user info,
        // showing a toast and changing nothing.
        if (GlobalData.isLAN || !PublicCmdHelper.getInstance().isConnected() || GlobalData.userInfo == null) {
            Util.showToast(context, "网络异常,请检查网络连接!");
            return;
        }
        int hour = hourPicker.getValue(), minute = minutePicker.getValue();
        boolean isHourAdd = false;
        // Convert the displayed local time to the stored time (8 hours behind)
        minute = minute + GlobalData.userInfo.offset;
        // Carry into the hour when the offset pushes minutes to 60 or more.
        if (minute >= 60) {
            minute -= 60;
            hour += 1;
        }
        // Example: a displayed 03:00 with offset 0 becomes -5, wraps to 19:00, and sets isHourAdd
        // because the stored time falls on the previous day.
        hour = hour - 8;
        if (hour < 0) {
            hour += 24;
            isHourAdd = true;
        }
        task.hour = hour;
        task.minute = minute;
        task.enabled = true;

        // With no day selected the task becomes one-shot, and task.day is left as it was.
        if (!monday_check && !Tesday_check && !Wed_check && !Thus_check && !Friday_check && !Sat_check && !Sunday_check) {
            task.repeated = false;
        } else {
            task.repeated = true;
            List<Boolean> day = new ArrayList<Boolean>();
            // Same packing as findView: Sunday at bit 6 (64) down to Saturday at bit 0 (1).
            byte timeSum = 0;
            if (Sunday_check)
                timeSum = (byte) (timeSum + 64);

            if (monday_check)
                timeSum = (byte) (timeSum + 32);

            if (Tesday_check)
                timeSum = (byte) (timeSum + 16);

            if (Wed_check)
                timeSum = (byte) (timeSum + 8);

            if (Thus_check)
                timeSum = (byte) (timeSum + 4);

            if (Friday_check)
                timeSum = (byte) (timeSum + 2);

            if (Sat_check)
                timeSum = (byte) (timeSum + 1);

            if (isHourAdd) {
                // Time moved to the previous day: shift the weekday bits by one day
                if (Sunday_check)
                    timeSum = (byte) (timeSum + 128);
                // Rotates left by one, so each day moves one day earlier. Example: Sunday alone
                // gives 64+128, which ends with bit 0 set, so Saturday. Monday alone gives 32,
                // which becomes 64, so Sunday. The 0xff mask keeps the sign from leaking into the
                // moved bit.
                timeSum = (byte) (timeSum << 1 | (timeSum & 0xff) >> 7);


                // Rebuilds the list Sunday-first from bit 6 down to bit 0.
                if (((timeSum >> 6) & 1) >= 1) {
                    day.add(true);
                } else {
                    day.add(false);
                }

                if (((timeSum >> 5) & 1) >= 1) {
                    day.add(true);
                } else {
                    day.add(false);
                }

                if (((timeSum >> 4) & 1) >= 1) {
                    day.add(true);
                } else {
                    day.add(false);
                }
                if (((timeSum >> 3) & 1) >= 1) {
                    day.add(true);
                } else {
                    day.add(false);
                }
                if (((timeSum >> 2) & 1) >= 1) {
                    day.add(true);
                } else {
                    day.add(false);
                }
                if (((timeSum >> 1) & 1) >= 1) {
                    day.add(true);
                } else {
                    day.add(false);
                }
                if (((timeSum >> 0) & 1) >= 1) {
                    day.add(true);
                } else {
                    day.add(false);
                }
            } else {
                // No wrap: the flags are stored Sunday-first as they are.
                day.add(Sunday_check);
                day.add(monday_check);
                day.add(Tesday_check);
                day.add(Wed_check);
                day.add(Thus_check);
                day.add(Friday_check);
                day.add(Sat_check);
            }
            task.day = day;
        }
        // Sets or clears bit 0 while keeping the rest. Example: 32 becomes 33 when on, and 33
        // becomes 32 when off. A 0 value with on chosen becomes 33.
        if (isOn) {
            if (on == 0) {
                on = 33;
            } else {
                if ((on & 1) == 0) {
                    on += 1;
                }
            }
        } else {
            if ((on & 1) >= 1) {
                on -= 1;
            }
        }
        // Only bytes 12 and 13 differ from the copied set_air values.
        set_timers[13] = (byte) on;
        set_timers[12] = 0;
        // Mutates the shared global device object in place, so its devdata holds the new state
        // even before a reply arrives.
        TranDevice device = GlobalData.device;
        device.devdata = Util.bytesToHexString(set_timers);
        isSet = true;

        // A new task gets a random UUID id; an edited task keeps the id it was loaded with.
        if (timerInfo == null) {
            task.id = UUID.randomUUID().toString();
            CMD18_AddTimerTask cmd18_AddTimerTask = new CMD18_AddTimerTask(task, device);
            PublicCmdHelper.getInstance().sendCmd(cmd18_AddTimerTask);
        } else {
            CMD20_ModifyTimer cmd20_ModifyTimer = new CMD20_ModifyTimer(task, device);
            PublicCmdHelper.getInstance().sendCmd(cmd20_ModifyTimer);
        }
    }

    /**
     * A restored instance does not resume. It closes the command socket, stops the control TCP
     * socket if present and the UDP server, finishes, and opens LoginActivity.
     */
    @Override
    protected void onRestoreInstanceState(Bundle savedInstanceState) {
        PublicCmdHelper.getInstance().setCloseSocketTag(0);
        PublicCmdHelper.getInstance().closeSocket();
        if (controlTcpSocket != null)
            controlTcpSocket.stopSocket(true);
        WifiManager wifiManager = (WifiManager) getSystemService(Context.WIFI_SERVICE);
        UdpServer udpServer = UdpServer.getInstance(wifiManager);
        udpServer.stopUpd();
        finish();
        Intent intent = new Intent(TimingActivity.this, LoginActivity.class);
        startActivity(intent);
        super.onRestoreInstanceState(savedInstanceState);
    }
}
