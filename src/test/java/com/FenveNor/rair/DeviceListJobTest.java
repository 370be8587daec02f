/*
 * Checks MainActivity's device drawer. With two devices at the cloud, one of them offline, it
 * checks the rows and choosing the other device. It also checks choosing after the cloud's error
 * 107 has cleared the current choice, and a pushed status that updates the listed entry.
 * GlobalData's static state outlives each test, so the second test sets GlobalData.device back to
 * null and the third clears the list before it fills it.
 */
package com.FenveNor.rair;

import static org.junit.Assert.assertEquals;

import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.os.Message;
import android.view.View;
import android.widget.ListView;
import android.widget.TextView;

import com.FenveNor.network.CMDReceiveListenerImpl;
import com.FenveNor.raircontrol.R;
import com.FenveNor.tcl.util.GlobalData;
import com.norsavan.protocol.cmd.server.CMD07_ServerRespondDeviceStatus;
import com.norsavan.protocol.cmd.server.CMDFF_ServerException;
import com.norsavan.protocol.object.device.TranDevice;

import org.junit.Test;

import java.util.concurrent.Callable;

/** Job: the drawer lists both devices (the offline one marked so); tapping the other chooses it. */
public class DeviceListJobTest extends StandInTestBase {

    @Test
    public void drawerListsDevicesAndTappingTheOtherChoosesIt() throws Exception {
        cloud.addDevice(PHONE, "客厅", "02A0C0112233");
        final String bedroom = cloud.addDevice(PHONE, "卧室", "02A0C0445577");
        // Marked offline, so its row shows offLine and choosing it shows the offline status.
        cloud.setOnline(bedroom, false);
        final MainActivity main = signIn(PHONE, PASS);
        final TextView status = (TextView) main.findViewById(R.id.dstatus);
        // Waiting for the first device's status makes sure the list has arrived before the drawer
        // opens.
        waitFor("the first device shown", new Callable<Boolean>() {
            public Boolean call() {
                return "空调关".equals(status.getText().toString());
            }
        });
        main.findViewById(R.id.menuB).performClick();
        waitFor("the drawer", new Callable<Boolean>() {
            public Boolean call() {
                // The frame is drawn on every poll, since the drawer moves only while drawn.
                drawerFrame(main);
                return main.drawerLayout.isDrawerOpen(main.leftDrawer);
            }
        });

        ListView list = (ListView) main.findViewById(R.id.list);
        // Two device rows plus the add row give three children.
        assertEquals(3, list.getChildCount()); // two devices and the add row
        assertEquals("客厅", ((TextView) list.getChildAt(0).findViewById(R.id.device_name)).getText());
        assertEquals(View.GONE, list.getChildAt(0).findViewById(R.id.offLine).getVisibility());
        assertEquals(View.VISIBLE, list.getChildAt(0).findViewById(R.id.device_status).getVisibility());
        assertEquals("卧室", ((TextView) list.getChildAt(1).findViewById(R.id.device_name)).getText());
        assertEquals(View.VISIBLE, list.getChildAt(1).findViewById(R.id.offLine).getVisibility());

        // Position 1 is the offline device, so the status text changes to the offline text.
        list.performItemClick(list.getChildAt(1), 1, 1);
        waitFor("the drawer closed and the status of 卧室", new Callable<Boolean>() {
            public Boolean call() {
                drawerFrame(main);
                return "设备离线".equals(status.getText().toString());
            }
        });
        // The choice must land in three places: the title, GlobalData.device and the device id
        // saved in preferences.
        assertEquals("卧室", ((TextView) main.findViewById(R.id.deviceNameT)).getText().toString());
        assertEquals(bedroom, GlobalData.device.id);
        assertEquals(bedroom, app.sPreferenceUtil.getDeviceId());
    }

    @Test
    public void aDeviceCanBeChosenAfterTheCloudDroppedTheChosenOne() throws Exception {
        cloud.addDevice(PHONE, "客厅", "02A0C0112233");
        final String bedroom = cloud.addDevice(PHONE, "卧室", "02A0C0445577");
        final MainActivity main = signIn(PHONE, PASS);
        waitFor("the first device chosen", new Callable<Boolean>() {
            public Boolean call() {
                return GlobalData.device != null;
            }
        });
        // the cloud's 107 (no such device) drops the choice; the user taps before the list comes again
        Message error = new Message();
        error.obj = new CMDFF_ServerException(107, "设备不存在");
        // Error 107 clears the chosen device at once, before any new list arrives.
        main.receiveCMDFF(error);
        assertEquals(null, GlobalData.device);
        ListView list = (ListView) main.findViewById(R.id.list);
        // The view passed is null, so the list must choose by position alone.
        list.performItemClick(null, 1, 1);
        assertEquals(bedroom, GlobalData.device.id);
        GlobalData.device = null; // the next test chooses afresh
    }

    @Test
    public void aPushedStateIsKeptInTheList() {
        GlobalData.clearDeviceInfos();
        TranDevice listed = new TranDevice();
        listed.id = "0002A0C0112233";
        GlobalData.addInfo(listed);
        TranDevice pushed = new TranDevice();
        pushed.id = listed.id;
        pushed.online = true;
        pushed.devdata = "8300";
        // The pushed status carries the listed entry's id, and the entry at 0 must take its
        // devdata and online flag.
        new CMDReceiveListenerImpl().receiveCMD(new CMD07_ServerRespondDeviceStatus(pushed));
        assertEquals("8300", GlobalData.get(0).devdata);
        assertEquals(true, GlobalData.get(0).online);
    }

    /** Draws the window once: the drawer's slide moves on only while it is drawn. */
    private static void drawerFrame(MainActivity main) {
        // The bitmap only gives the window something to draw into; its pixels are never read.
        Bitmap frame = Bitmap.createBitmap(480, 800, Bitmap.Config.ARGB_8888);
        main.getWindow().getDecorView().draw(new Canvas(frame));
    }
}
