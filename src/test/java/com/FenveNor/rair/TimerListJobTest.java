/*
 * Drives the timer list against the cloud. Timers added at the cloud for signInWithDevice's device
 * are drawn as rows with a shown time, repeat days and a power mark. The row switch turns a timer
 * off at the cloud, and a long press with its confirm dialog deletes one. The second test asks for
 * the device list again, which queries every device's timers, and checks that GlobalData.timerMap
 * then holds each device's answer under its own key. Each wait polls until the cloud round trip
 * has landed.
 */
package com.FenveNor.rair;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.AlertDialog;
import android.content.DialogInterface;
import android.widget.ListView;

import com.FenveNor.network.PublicCmdHelper;
import com.FenveNor.raircontrol.R;
import com.FenveNor.tcl.util.GlobalData;
import com.norsavan.protocol.cmd.client.CMD04_GetAllDeviceList;

import org.junit.Test;
import org.robolectric.shadows.ShadowAlertDialog;

import java.util.concurrent.Callable;

/** Job: the timer list shows the cloud's timers; the switch and a long press change them at the cloud. */
public class TimerListJobTest extends TimerTestBase {
    private static final boolean T = true, F = false;

    @Test
    public void listShowsSwitchesAndDeletesTheCloudsTimers() throws Exception {
        signInWithDevice();
        // stored 16:30 Monday (shown 00:30 the next day), stored 01:05 one-shot
        cloud.addTimer(deviceId, task("a", 16, 30, true, F, T, F, F, F, F, F), control(0x21));
        cloud.addTimer(deviceId, task("b", 1, 5, false), control(0x20));
        final TimerListActivity list = openTimerList().get();
        waitFor("the cloud's timers", new Callable<Boolean>() {
            public Boolean call() {
                return listView(list).getAdapter().getCount() == 2;
            }
        });
        // 16:30 + 8 h is 24:30, so the time wraps to 00:30 and Monday moves on to Tuesday (周二).
        // Power 0x21 has bit 0 set, which the row shows as 开机 (on).
        assertEquals("00:30|重复: 周二 |开机", shown(list, 0));
        // 01:05 + 8 h is 09:05, with no wrap. Giving no days makes the timer one-shot, shown as
        // 重复: 无 (none). Power 0x20 has bit 0 clear, shown as 关机 (off).
        assertEquals("09:05|重复: 无|关机", shown(list, 1));
        // The switch follows enabled: timer a was stored enabled and timer b was not.
        assertTrue(row(list, 0).findViewById(R.id.cswitch).isSelected());
        assertFalse(row(list, 1).findViewById(R.id.cswitch).isSelected());

        // Row 0 is timer a, the first one added, so get(0) at the cloud below is taken to be that
        // same timer.
        row(list, 0).findViewById(R.id.cswitch).performClick();
        waitFor("the timer off at the cloud", new Callable<Boolean>() {
            public Boolean call() {
                return !cloud.getTimers(deviceId).get(0).schedinfo.enabled;
            }
        });
        // row draws a new view from the adapter, so this reads the list's state after the toggle.
        assertFalse(row(list, 0).findViewById(R.id.cswitch).isSelected());

        ListView lv = listView(list);
        lv.getOnItemLongClickListener().onItemLongClick(lv, row(list, 1), 1, 0);
        // Runs the work queued on the main looper, so the long press's dialog exists before it is
        // fetched.
        shadowOf(android.os.Looper.getMainLooper()).idle();
        AlertDialog dialog = ShadowAlertDialog.getLatestAlertDialog();
        assertEquals(list.getString(R.string.suretodelete), shadowOf(dialog).getMessage().toString());
        dialog.getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        waitFor("the timer gone at the cloud and from the list", new Callable<Boolean>() {
            public Boolean call() {
                return cloud.getTimers(deviceId).size() == 1 && listView(list).getAdapter().getCount() == 1;
            }
        });
        // Only b was deleted; a is left, with its id unchanged.
        assertEquals("a", cloud.getTimers(deviceId).get(0).schedinfo.id);
    }

    @Test
    public void noTimersOfAnotherDeviceLeaveTheChosenDevicesOwn() throws Exception {
        signInWithDevice();
        cloud.addTimer(deviceId, task("a", 16, 30, true), control(0x21));
        final String other = cloud.addDevice(PHONE, "卧室", "02A0C0445577");
        // Cleared so that the wait below sees only the answers to this new request, not the map
        // filled at sign-in.
        GlobalData.timerMap.clear();
        // the device list again, as the app asks it: a timer query for each device
        PublicCmdHelper.getInstance().sendCmd(new CMD04_GetAllDeviceList());
        waitFor("both devices' timers", new Callable<Boolean>() {
            public Boolean call() {
                return GlobalData.timerMap.containsKey(deviceId) && GlobalData.timerMap.containsKey(other);
            }
        });
        // The chosen device is still the first one, and the other device's empty list does not
        // replace its timers.
        assertEquals(deviceId, GlobalData.device.id);
        assertEquals(1, GlobalData.timerMap.get(deviceId).size());
        assertEquals(0, GlobalData.timerMap.get(other).size());
    }
}
