/*
 * Control through the cloud: with one cloud device, clicks on power and the mode arrows and a dial
 * turn must change the cloud's copy of the state bytes and the screen together. With no device,
 * MainActivity shows the add anchor and an empty name.
 */
package com.FenveNor.rair;

import static org.junit.Assert.assertEquals;
import static org.robolectric.Shadows.shadowOf;

import android.view.View;

import com.FenveNor.raircontrol.R;
import com.FenveNor.tcl.util.GlobalData;

import org.junit.Before;
import org.junit.Test;

import java.util.concurrent.Callable;

/**
 * Job: power, mode and temperature on the control screen through the cloud (the phone's Wi-Fi is
 * not on the device's router); with no device the add anchor shows.
 */
public class ControlJobTest extends DeviceJobBase {

    private MainActivity main;
    private String id;

    @Before
    public void freshProcess() {
        // Clears the static current device left by earlier tests, so MainActivity picks its device
        // as it would on a fresh start.
        GlobalData.device = null; // as at a new start of the app
    }

    @Test
    public void powerModeAndTemperatureThroughTheCloud() throws Exception {
        id = cloud.addDevice(PHONE, "客厅", "02A0C0112233");
        main = signIn(PHONE, PASS);
        shows(main, R.id.dstatus, "空调关");
        assertEquals("室温26℃", text(main, R.id.innerTempT));

        main.findViewById(R.id.onB).performClick();
        // Byte 13 holds power, 0x01 for on and 0x00 for off, as the two power clicks show.
        stateAndScreen(13, 0x01, R.id.dstatus, "空调开");

        main.findViewById(R.id.leftB).performClick(); // auto -> heat (wraps)
        stateAndScreen(3, 4, R.id.modeT, "制热");
        assertEquals(R.drawable.hot, shadowOf(main.findViewById(R.id.modeIM).getBackground())
                .getCreatedFromResId());

        turnDialTo(main, 4); // 16 + 4
        stateAndScreen(4, 4, R.id.setT, "20");
        assertEquals(2, cloud.getState(id)[12]); // the key of a lower temperature

        main.findViewById(R.id.rightB).performClick(); // heat -> auto (wraps)
        stateAndScreen(3, 0, R.id.modeT, "自动");
        assertEquals(R.drawable.auto, shadowOf(main.findViewById(R.id.modeIM).getBackground())
                .getCreatedFromResId());

        main.findViewById(R.id.onB).performClick();
        stateAndScreen(13, 0x00, R.id.dstatus, "空调关");
    }

    @Test
    public void withNoDeviceTheAddAnchorShows() throws Exception {
        main = signIn(PHONE, PASS);
        assertEquals(View.VISIBLE, main.findViewById(R.id.addanchor).getVisibility());
        assertEquals("", text(main, R.id.deviceNameT));
    }

    /** Waits until the cloud's state byte and the screen both show the control. */
    private void stateAndScreen(final int at, final int value, final int view, final String shown)
            throws Exception {
        waitFor("state[" + at + "] = " + value + " and " + shown, new Callable<Boolean>() {
            public Boolean call() {
                // The cloud byte and the screen text must match in the same poll, so a screen
                // change without the state change keeps the wait going.
                return cloud.getState(id)[at] == value && shown.equals(text(main, view));
            }
        });
    }
}
