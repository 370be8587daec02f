/*
 * Adds and then edits one timer through the app's screens. The list's t_edit button or a row click
 * starts TimingActivity, the entered time, days and power are saved to the cloud, and the list
 * comes back showing them. The helpers share the list controller lc and must run in order: timing
 * pauses the list and builds the screen from the list's intent, enter saves, and backToList waits
 * for the close and resumes the list. stored and storedPower read the single cloud timer to check
 * the 8-hour shift from shown to stored time.
 */
package com.FenveNor.rair;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import android.content.Intent;

import com.FenveNor.raircontrol.R;
import com.FenveNor.tcl.util.GlobalData;
import com.FenveNor.tcl.util.Util;
import com.norsavan.protocol.object.TimerInfo;
import com.norsavan.protocol.object.TimerTask;

import net.simonvt.numberpicker.NumberPicker;

import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowToast;

import java.util.Arrays;
import java.util.concurrent.Callable;

/** Job: add a timer (t_edit) and edit it (its row); the cloud holds it and the list shows it as entered. */
public class TimingJobTest extends TimerTestBase {
    private static final Boolean T = true, F = false;

    private ActivityController<TimerListActivity> lc;

    /** Opens TimingActivity from the intent the list started, with the list paused behind it. */
    private TimingActivity timing() throws Exception {
        Intent intent = started(lc.get());
        // Paused as Android does when another screen covers it, so the later resume matches a real
        // return.
        lc.pause();
        return Robolectric.buildActivity(TimingActivity.class, intent).setup().get();
    }

    private static void enter(TimingActivity t, int hour, int minute, int... clicks) {
        ((NumberPicker) t.findViewById(R.id.hour)).setValue(hour);
        ((NumberPicker) t.findViewById(R.id.minute)).setValue(minute);
        for (int id : clicks) {
            t.findViewById(id).performClick();
        }
        t.findViewById(R.id.saveR).performClick();
    }

    /** Waits until the screen closes on the fresh list, then shows the list again. */
    private void backToList(final TimingActivity t) throws Exception {
        waitFor("the timing screen to close", new Callable<Boolean>() {
            public Boolean call() {
                return t.isFinishing();
            }
        });
        // Resumed only after TimingActivity finishes, so the rows read next come from the list as
        // it is on return.
        lc.resume();
    }

    private TimerTask stored() {
        // An edit must replace the timer rather than add a second one.
        assertEquals(1, cloud.getTimers(deviceId).size());
        return cloud.getTimers(deviceId).get(0).schedinfo;
    }

    private int storedPower() {
        TimerInfo info = cloud.getTimers(deviceId).get(0);
        // Bit 0 of control byte 13 is power: 1 after timerONR, 0 after timerOFFR.
        return Util.hexStringToBytes(info.ctrlinfo.devdata)[13] & 1;
    }

    @Test
    public void addThenEditATimer() throws Exception {
        signInWithDevice();
        lc = openTimerList();
        lc.get().findViewById(R.id.t_edit).performClick();
        // 07:30 Sunday, on: stored 23:30 on Saturday
        TimingActivity t = timing();
        // With offset 0, 7:30 - 8 h = 23:30 on the day before, so Sunday becomes Saturday, the
        // last of the Sunday-first flags.
        enter(t, 7, 30, R.id.seven, R.id.timerONR);
        backToList(t);
        TimerTask task = stored();
        assertEquals("23:30", task.hour + ":" + task.minute);
        assertEquals(Arrays.asList(F, F, F, F, F, F, T), task.day);
        assertEquals(1, storedPower());
        assertEquals("07:30|重复: 周日 |开机", shown(lc.get(), 0));

        // its row: shown as entered; now 08:05 Monday and Friday, off: stored 00:05 the same days
        listView(lc.get()).performItemClick(row(lc.get(), 0), 0, 0);
        t = timing();
        assertEquals(7, ((NumberPicker) t.findViewById(R.id.hour)).getValue());
        // The edit opens on the shown time and day, not on the stored 23:30 Saturday.
        assertTrue(t.findViewById(R.id.seven).isSelected());
        // Clicking seven again unselects Sunday, leaving only Monday and Friday (one, fiv). 8:05 -
        // 8 h = 0:05 falls on the same days.
        enter(t, 8, 5, R.id.seven, R.id.one, R.id.fiv, R.id.timerOFFR);
        backToList(t);
        task = stored();
        assertEquals("0:5", task.hour + ":" + task.minute);
        assertEquals(Arrays.asList(F, T, F, F, F, T, F), task.day);
        assertEquals(0, storedPower());
        assertEquals("08:05|重复: 周一 周五 |关机", shown(lc.get(), 0));
    }

    @Test
    public void savingInLanModeSendsNothing() throws Exception {
        signInWithDevice();
        lc = openTimerList();
        lc.get().findViewById(R.id.t_edit).performClick();
        TimingActivity t = timing();
        // Switched on after the screen is built, so only the save runs in LAN mode.
        GlobalData.isLAN = true;
        enter(t, 9, 0);
        // The save is refused with a toast asking the user to check the network connection.
        assertEquals("网络异常,请检查网络连接!", ShadowToast.getTextOfLatestToast());
        // back on the cloud, the same screen saves: the cloud then holds that one timer only
        GlobalData.isLAN = false;
        t.findViewById(R.id.saveR).performClick();
        backToList(t);
        // Hour 1 is 9:00 - 8 h, and stored() asserts a single timer, so the save made in LAN mode
        // sent nothing.
        assertEquals(1, stored().hour);
    }
}
