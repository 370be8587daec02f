/*
 * Pins the clock and day arithmetic of the timer screens apart from the full add-and-edit job.
 * listOf fills GlobalData with a user offset, a current device and cached timers, so
 * TimerListActivity draws them without a cloud round trip. save signs in, enters a time and days
 * on a new TimingActivity and reads back the single timer the cloud stores. Expected values follow
 * the rule in the class comment, including minutes borrowed across the hour and the midnight
 * crossing that moves every day.
 */
package com.FenveNor.rair;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import android.content.Intent;

import com.FenveNor.raircontrol.R;
import com.FenveNor.tcl.util.GlobalData;
import com.norsavan.protocol.object.TimerInfo;
import com.norsavan.protocol.object.TimerTask;
import com.norsavan.protocol.object.UserInfo;
import com.norsavan.protocol.object.device.TranDevice;

import net.simonvt.numberpicker.NumberPicker;

import org.junit.Test;
import org.robolectric.Robolectric;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;
import java.util.concurrent.Callable;

/**
 * The rules under the timer screens: shown time = stored time + 8 h - UserInfo.offset minutes;
 * when that crosses midnight the days move a day on (list), and back when saving (TimingActivity).
 */
public class TimerRulesTest extends TimerTestBase {
    private static final Boolean T = true, F = false;

    /** The list drawn from cached timers of a device (no cloud connection needed to draw). */
    private TimerListActivity listOf(int offset, TimerTask... tasks) {
        // The shared static globals are overwritten outright, so nothing an earlier test left
        // behind leaks in. The device id is also the key the timers are cached under.
        GlobalData.userInfo = new UserInfo();
        GlobalData.userInfo.offset = offset;
        GlobalData.device = new TranDevice();
        GlobalData.device.id = "00" + MAC;
        List<TimerInfo> timers = new ArrayList<TimerInfo>();
        for (TimerTask task : tasks) {
            TranDevice ctrl = new TranDevice();
            // Power byte 1 has bit 0 set, so every row made here shows 开机 (on).
            ctrl.devdata = control(1);
            timers.add(new TimerInfo(task, ctrl));
        }
        GlobalData.timerMap.put(GlobalData.device.id, timers);
        // setup() runs create, start and resume before any row is read.
        return Robolectric.buildActivity(TimerListActivity.class).setup().get();
    }

    /** Saves a new timer on TimingActivity (signed in); what the cloud holds once the screen closes. */
    private TimerTask save(int hour, int minute, int... days) throws Exception {
        // Built with no "timer" extra, unlike the edit case below, so the screen holds a new
        // timer.
        final TimingActivity t = Robolectric.buildActivity(TimingActivity.class).setup().get();
        ((NumberPicker) t.findViewById(R.id.hour)).setValue(hour);
        ((NumberPicker) t.findViewById(R.id.minute)).setValue(minute);
        for (int id : days) {
            t.findViewById(id).performClick();
        }
        t.findViewById(R.id.saveR).performClick();
        waitFor("the screen to close on the fresh list", new Callable<Boolean>() {
            public Boolean call() {
                return t.isFinishing();
            }
        });
        // Each test signs in with a newly added device, so any count other than one means the save
        // was lost or duplicated.
        assertEquals(1, cloud.getTimers(deviceId).size());
        return cloud.getTimers(deviceId).get(0).schedinfo;
    }

    @Test
    public void listMovesDaysOnFromStoredSixteenHundred() {
        // With offset 0, 15:59 + 8 h = 23:59 stays on the same day. But 16:00 + 8 h = 24:00 wraps
        // to 00:00, so Sunday becomes Monday and Saturday wraps round to Sunday, listed Sunday
        // first.
        TimerListActivity list = listOf(0, task("a", 15, 59, true, T, F, F, F, F, F, T),
                task("b", 16, 0, true, T, F, F, F, F, F, T));
        assertEquals("23:59|重复: 周日 周六 |开机", shown(list, 0));
        assertEquals("00:00|重复: 周日 周一 |开机", shown(list, 1));
    }

    @Test
    public void listCarriesTheMinuteBackAnHour() {
        // 00:05 + 8 h - 30 min: the minute 5 - 30 = -25 borrows an hour, giving 07:35. No midnight
        // is crossed, so Sunday stays.
        TimerListActivity list = listOf(30, task("a", 0, 5, true, T, F, F, F, F, F, F));
        assertEquals("07:35|重复: 周日 |开机", shown(list, 0));
    }

    @Test
    public void editCarriesTheMinuteBackAnHour() {
        listOf(30, task("a", 0, 5, true, T, F, F, F, F, F, F));
        // Opens TimingActivity on the cached timer, passed through the "timer" extra.
        Intent intent = new Intent().putExtra("timer", GlobalData.timerMap.get(GlobalData.device.id).get(0));
        TimingActivity t = Robolectric.buildActivity(TimingActivity.class, intent).setup().get();
        assertEquals(7, ((NumberPicker) t.findViewById(R.id.hour)).getValue());
        assertEquals(35, ((NumberPicker) t.findViewById(R.id.minute)).getValue());
        // R.id.seven is Sunday, the stored day, which is kept because no midnight is crossed.
        assertTrue(t.findViewById(R.id.seven).isSelected());
    }

    @Test
    public void saveMovesDaysBackBeforeEight() throws Exception {
        signInWithDevice();
        // 7:59 - 8 h = -0:01, so the stored time is 23:59 on the day before. Monday (one) becomes
        // Sunday and Saturday (six) becomes Friday.
        TimerTask task = save(7, 59, R.id.one, R.id.six);
        assertEquals("23:59", task.hour + ":" + task.minute);
        assertEquals(Arrays.asList(T, F, F, F, F, T, F), task.day);
    }

    @Test
    public void saveKeepsDaysFromEightOn() throws Exception {
        signInWithDevice();
        TimerTask task = save(8, 0, R.id.seven, R.id.six);
        // 8:00 - 8 h is exactly 0:00, so no day moves. Hour and minute are ints, hence "0:0" with
        // no padding.
        assertEquals("0:0", task.hour + ":" + task.minute);
        assertEquals(Arrays.asList(T, F, F, F, F, F, T), task.day);
    }

    @Test
    public void saveCarriesTheMinuteIntoTheHour() throws Exception {
        signInWithDevice();
        // Set after sign-in has filled userInfo and before the screen is built.
        GlobalData.userInfo.offset = 30;
        TimerTask task = save(7, 30, R.id.seven);
        // 7:30 - 8 h + 30 min = 0:00. The offset minutes carry up into the hour and leave the day
        // where it was.
        assertEquals("0:0", task.hour + ":" + task.minute);
        assertEquals(Arrays.asList(T, F, F, F, F, F, F), task.day);
    }
}
