/*
 * Puts a hand-built device state into GlobalData and builds MainActivity, MoreActivity or
 * DeviceInfoActivity on it, to check how each screen reads the bytes. state32 lays out the 32-byte
 * form, in which state byte n sits at s[n + 4]. The energy test uses a bare 28-byte state and the
 * last test a single byte.
 */
package com.FenveNor.rair;

import static org.junit.Assert.assertEquals;

import android.app.Activity;
import android.view.View;
import android.widget.TextView;

import com.FenveNor.raircontrol.R;
import com.FenveNor.tcl.util.GlobalData;
import com.FenveNor.tcl.util.MyApplication;
import com.FenveNor.tcl.util.Util;
import com.norsavan.protocol.object.device.TranDevice;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

/**
 * How the screens read a device's state: the 32-byte form (4 bytes, then the 28-byte state), the
 * energy shown with fewer decimals as it grows, and a state of another length.
 */
@RunWith(RobolectricTestRunner.class)
public class StateLayoutRulesTest {

    /** 32 bytes: no room temperature, cooling at 24, fan medium, power + sleep + money, backlight. */
    private static byte[] state32() {
        byte[] s = new byte[32];
        // State byte 0 of 0xFE is the no-room-temperature case, which leaves innerTempT invisible.
        s[4] = (byte) 0xFE;
        s[7] = 1;
        // The set temperature is stored as an offset from 16, so 8 shows as 24.
        s[8] = 24 - 16;
        s[9] = 2;
        // State byte 13: power 0x01, sleep 0x02 and money 0x80, the same bits MoreFunctionsJobTest
        // sets.
        s[17] = (byte) (0x01 | 0x02 | 0x80);
        // Energy is three little-endian bytes in hundredths: 0x01E240 = 123456, that is 1234.56,
        // shown as 1234.6 because values from 1000 keep one decimal.
        s[21] = 0x40; // 123456: 1234.56 kWh
        s[22] = (byte) 0xE2;
        s[23] = 0x01;
        s[25] = 0x10; // 10000: 1.0000 kW
        s[26] = 0x27;
        s[27] = 0x01; // 2305: 230.5 V
        s[28] = 0x09;
        s[29] = (byte) 0xDC; // 1500: 1.500 A
        s[30] = 0x05;
        s[31] = 1;
        return s;
    }

    private static <T extends Activity> T show(byte[] state, Class<T> screen) {
        // The device is made the only entry and the current one, which the screens read as they
        // are created.
        TranDevice d = new TranDevice();
        d.id = "0002A0C0112233";
        d.name = "客厅";
        d.online = true;
        d.devdata = Util.bytesToHexString(state);
        GlobalData.clearDeviceInfos();
        GlobalData.addInfo(d);
        GlobalData.device = d;
        return Robolectric.buildActivity(screen).setup().get();
    }

    private static String text(Activity a, int id) {
        return ((TextView) a.findViewById(id)).getText().toString();
    }

    @Test
    public void controlScreenReadsThe32ByteState() {
        MainActivity main = show(state32(), MainActivity.class);
        assertEquals("24", text(main, R.id.setT));
        assertEquals("空调开", text(main, R.id.dstatus));
        assertEquals("制冷", text(main, R.id.modeT));
        assertEquals(View.INVISIBLE, main.findViewById(R.id.innerTempT).getVisibility());
    }

    @Test
    public void moreScreenReadsThe32ByteState() {
        MoreActivity more = show(state32(), MoreActivity.class);
        int[] on = { R.id.windmedium, R.id.sleep, R.id.money, R.id.devicelight };
        int[] off = { R.id.windauto, R.id.lowwind, R.id.windhigh, R.id.elecB, R.id.strong, R.id.lightB,
                R.id.air };
        for (int id : on) {
            assertEquals(true, more.findViewById(id).isSelected());
        }
        for (int id : off) {
            assertEquals(false, more.findViewById(id).isSelected());
        }
        assertEquals("开", text(more, R.id.lightL));
    }

    @Test
    public void deviceInfoReadsThe32ByteStateWithOneDecimalFrom1000() {
        ((MyApplication) RuntimeEnvironment.getApplication()).sPreferenceUtil.setPrice(0.5f);
        DeviceInfoActivity info = show(state32(), DeviceInfoActivity.class);
        assertEquals("1234.6", text(info, R.id.eles));
        assertEquals("1.0000", text(info, R.id.power));
        assertEquals("230.5", text(info, R.id.elecv));
        assertEquals("1.500", text(info, R.id.elem));
        // sump is the energy times the 0.5 price, 1234.56 × 0.5 = 617.28, so it uses the unrounded
        // energy, not the shown 1234.6.
        assertEquals("617.28", text(info, R.id.sump));
    }

    @Test
    public void energyFrom10000HasNoDecimals() {
        byte[] s = new byte[28];
        // Without the 4-byte prefix, energy sits at 17..19: 0x12D687 = 1234567, that is 12345.67,
        // which from 10000 is rounded to 12346.
        s[17] = (byte) 0x87; // 1234567: 12345.67 kWh
        s[18] = (byte) 0xD6;
        s[19] = 0x12;
        assertEquals("12346", text(show(s, DeviceInfoActivity.class), R.id.eles));
    }

    @Test
    public void stateOfAnotherLengthIsNotShown() {
        // A one-byte state fits neither form, so the energy field shows -- instead of a value.
        assertEquals("--", text(show(new byte[] { 0x07 }, DeviceInfoActivity.class), R.id.eles));
    }
}
