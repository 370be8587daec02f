/*
 * Exercises MoreActivity, opened from the main popup, against a device that starts powered off.
 * While the power is off, a fan press changes nothing in the cloud, whereas the backlight reaches
 * state byte 27. After power on, each button must set its bits both in the cloud's state and in
 * GlobalData.device.devdata. A second test shows that the backlight button does nothing once
 * GlobalData.device is null.
 */
package com.FenveNor.rair;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;

import com.FenveNor.raircontrol.R;
import com.FenveNor.tcl.util.GlobalData;
import com.FenveNor.tcl.util.Util;

import org.junit.Test;

import java.util.concurrent.Callable;

/**
 * Job: more functions (MoreActivity from the popup). With the power off only the backlight acts;
 * with it on, fan, swing and the function bits are sent and the state that comes back shows.
 */
public class MoreFunctionsJobTest extends DeviceJobBase {

    /**
     * The cloud's id for the device added in openMore, used to read its state.
     */
    private String id;
    private MoreActivity more;

    /** Signs in with one device (power off) and opens MoreActivity from the popup. */
    private MainActivity openMore() throws Exception {
        id = cloud.addDevice(PHONE, "客厅", "02A0C0112233");
        MainActivity main = signIn(PHONE, PASS);
        shows(main, R.id.dstatus, "空调关");
        more = fromPopup(main, R.id.moreCorp, MoreActivity.class);
        return main;
    }

    @Test
    public void fanSwingFunctionsAndBacklight() throws Exception {
        MainActivity main = openMore();
        // Only byte 27 is awaited next; byte 5 still being 0 afterwards shows that this fan press
        // was dropped.
        more.findViewById(R.id.windhigh).performClick(); // power off: not sent
        more.findViewById(R.id.devicelight).performClick();
        sent(27, 0xff, 1);
        assertEquals("开", text(more, R.id.lightL));
        assertEquals(0, cloud.getState(id)[5]);
        assertEquals("1000", selected(R.id.windauto, R.id.lowwind, R.id.windmedium, R.id.windhigh));
        more.findViewById(R.id.back).performClick();

        main.findViewById(R.id.onB).performClick();
        waitFor("power on", new Callable<Boolean>() {
            public Boolean call() {
                // A 56-character hex devdata means a 28-byte state is shown again, and bit 0 of
                // byte 13 in the cloud's copy is set by the power-on.
                return GlobalData.device.devdata.length() == 56 && (cloud.getState(id)[13] & 1) == 1;
            }
        });
        more = fromPopup(main, R.id.moreCorp, MoreActivity.class);
        tap(R.id.windmedium, 5, 0xff, 2);
        assertEquals("0010", selected(R.id.windauto, R.id.lowwind, R.id.windmedium, R.id.windhigh));
        tap(R.id.lrb, 7, 0xff, 1);
        tap(R.id.udb, 6, 0xff, 1);
        assertEquals(1, cloud.getState(id)[8]);
        assertEquals(0, cloud.getState(id)[7]);
        tap(R.id.sleep, 13, 0x02, 0x02);
        tap(R.id.elecB, 13, 0x04, 0x04);
        tap(R.id.lightB, 13, 0x20, 0x20);
        tap(R.id.air, 13, 0x40, 0x40);
        // Mask 0x90 covers both strong (0x10) and money (0x80), so each wait also checks that the
        // other bit is clear.
        tap(R.id.strong, 13, 0x90, 0x10);
        tap(R.id.money, 13, 0x90, 0x80); // money switches strong off
        assertEquals("110111", selected(R.id.sleep, R.id.elecB, R.id.strong, R.id.lightB, R.id.air,
                R.id.money));
        tap(R.id.sleep, 13, 0x02, 0x00);
        // After sleep is cleared, byte 13 holds power 0x01, elecB 0x04, lightB 0x20, air 0x40 and
        // money 0x80, that is 0xE5, with sleep and strong off.
        assertEquals(0x01 | 0x04 | 0x20 | 0x40 | 0x80, cloud.getState(id)[13] & 0xff);
    }

    @Test
    public void backlightOfARemovedDeviceDoesNothing() throws Exception {
        openMore();
        // The current device is cleared without touching the screen, so the click finds no device
        // and must leave the button unselected.
        GlobalData.device = null; // removed meanwhile, as the cloud's 107 or a delete does
        more.findViewById(R.id.devicelight).performClick();
        assertFalse(more.findViewById(R.id.devicelight).isSelected());
    }

    /** Taps a button and waits until the cloud's state and the screen's copy of it show it. */
    private void tap(int button, int at, int mask, int value) throws Exception {
        more.findViewById(button).performClick();
        sent(at, mask, value);
    }

    /**
     * Both the cloud's state and the screen's parsed devdata must show the bits, and the shown
     * state must be 28 bytes long; waiting for only one of them would let the other lag behind.
     */
    private void sent(final int at, final int mask, final int value) throws Exception {
        waitFor("state[" + at + "] & " + mask + " = " + value, new Callable<Boolean>() {
            public Boolean call() {
                byte[] shown = Util.hexStringToBytes(GlobalData.device.devdata);
                return (cloud.getState(id)[at] & mask) == value && shown.length == 28
                        && (shown[at] & mask) == value;
            }
        });
    }

    /** "1" for each selected button, "0" for the others. */
    private String selected(int... buttons) {
        StringBuilder sb = new StringBuilder();
        for (int b : buttons) {
            sb.append(more.findViewById(b).isSelected() ? '1' : '0');
        }
        return sb.toString();
    }
}
