/*
 * Holds the steps the timer job tests share, on top of StandInTestBase's cloud and sign-in.
 * signInWithDevice adds one device at the cloud, signs in and waits until GlobalData names a
 * current device. openTimerList goes from that main screen through its popup to a set-up
 * TimerListActivity. The row helpers read what the list's adapter draws, and task and control
 * build the stored timer and control data. Tests call signInWithDevice first, since deviceId and
 * main come from it.
 */
package com.FenveNor.rair;

import static org.robolectric.Shadows.shadowOf;

import android.view.View;
import android.widget.ListView;
import android.widget.TextView;

import com.FenveNor.raircontrol.R;
import com.FenveNor.tcl.util.GlobalData;
import com.norsavan.protocol.object.TimerTask;

import org.robolectric.Robolectric;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.RuntimeEnvironment;

import java.util.Arrays;
import java.util.concurrent.Callable;

/** Shared steps of the timer job tests: a signed-in user with one device, the timer list, its rows. */
public abstract class TimerTestBase extends StandInTestBase {
    public static final String MAC = "02A0C0112233";

    protected String deviceId;
    protected MainActivity main;

    /** Signs in with one device at the cloud and waits until it is the current device. */
    protected void signInWithDevice() throws Exception {
        // Cleared first because GlobalData is static: a device left by an earlier test would end
        // the wait at once.
        GlobalData.device = null;
        deviceId = cloud.addDevice(PHONE, "客厅", MAC);
        main = signIn(PHONE, PASS);
        waitFor("the current device", new Callable<Boolean>() {
            public Boolean call() {
                return GlobalData.device != null;
            }
        });
    }

    /** Opens the timer list as the control screen's popup does (moreB, then deviceTimer). */
    protected ActivityController<TimerListActivity> openTimerList() throws Exception {
        main.findViewById(R.id.moreB).performClick();
        shadowOf(RuntimeEnvironment.getApplication()).getLatestPopupWindow().getContentView()
                .findViewById(R.id.deviceTimer).performClick();
        // Returns the controller rather than the activity, so tests can pause and resume the list
        // around TimingActivity.
        return Robolectric.buildActivity(TimerListActivity.class, started(main)).setup();
    }

    protected static ListView listView(TimerListActivity list) {
        return (ListView) list.findViewById(R.id.timerList);
    }

    /** Row i as the list's adapter draws it. */
    protected static View row(TimerListActivity list, int i) {
        ListView lv = listView(list);
        // No recycled view is passed, so each call draws a new view from the adapter's current
        // data.
        return lv.getAdapter().getView(i, null, lv);
    }

    /** "time|repeat|mark" of row i. */
    protected static String shown(TimerListActivity list, int i) {
        View v = row(list, i);
        return text(v, R.id.timer_t) + "|" + text(v, R.id.timer_repeat) + "|" + text(v, R.id.timer_mark);
    }

    private static String text(View v, int id) {
        return ((TextView) v.findViewById(id)).getText().toString();
    }

    /** A stored timer task; days given Sunday first. */
    protected static TimerTask task(String id, int hour, int minute, boolean enabled, Boolean... days) {
        TimerTask t = new TimerTask();
        t.id = id;
        t.hour = hour;
        t.minute = minute;
        t.enabled = enabled;
        // No days means a one-shot timer, with repeated false and day null. For example, task("b",
        // 1, 5, false) gives such a timer.
        t.repeated = days.length > 0;
        t.day = days.length > 0 ? Arrays.asList(days) : null;
        return t;
    }

    /** A 17-byte control whose byte 13 is power. */
    protected static String control(int power) {
        byte[] b = new byte[17];
        // All other bytes stay 0. For example, control(0x21) puts 0x21 in byte 13, and bit 0 of
        // that byte is what the tests read as power on.
        b[13] = (byte) power;
        return com.FenveNor.tcl.util.Util.bytesToHexString(b);
    }
}
