/*
 * Runs the match job with the phone on the module's router, so codes reach a ModuleStandIn that
 * shares this test's AirState over the LAN rather than through the cloud. After signing in, it
 * waits for the LAN socket before opening the match screen. It then picks a brand, steps twice and
 * saves, and later runs the search on another brand and stops it, each time checking the module's
 * copy.
 */
package com.FenveNor.rair;

import static org.junit.Assert.assertEquals;
import static org.robolectric.Shadows.shadowOf;

import com.FenveNor.raircontrol.R;
import com.FenveNor.tcl.util.GlobalData;

import kankan.wheel.widget.WheelView;

import org.junit.Test;

import java.util.concurrent.Callable;

import standin.ModuleStandIn;

/**
 * Job: match the remote code over the LAN. The phone is on the module's router and the module
 * stand-in keeps the test's state (the cloud's copy of the device is another), so a code there
 * came through the match screen's LAN frames, after the 00 01 that the screen sends on opening.
 */
public class MatchLanJobTest extends MatchTestBase {

    @Test
    public void steppedAndSearchedCodesReachTheModule() throws Exception {
        cloud.addDevice(PHONE, "客厅", MAC);
        module = new ModuleStandIn(ModuleStandIn.DEFAULT_HOST, ModuleStandIn.DEFAULT_PORT, MAC,
                ModuleStandIn.DEFAULT_ROUTER_MAC, device);
        module.start();
        phoneOnRouter();
        MainActivity main = signIn(PHONE, PASS);
        // Both the announce's netinfo and a connected control socket must exist before the match
        // screen opens, since the screen sends its first LAN frames as it opens.
        waitFor("the LAN connection", new Callable<Boolean>() {
            public Boolean call() {
                return GlobalData.device != null && GlobalData.device.netinfo != null
                        && MainActivity.controlTcpSocket.isSocketConnected();
            }
        });
        main.findViewById(R.id.moreB).performClick();
        shadowOf(app).getLatestPopupWindow().getContentView().findViewById(R.id.devicematch).performClick();
        MatchActivity match = next(main, MatchActivity.class);

        brand(match, 1); // codes 6..10
        match.findViewById(R.id.next).performClick();
        match.findViewById(R.id.next).performClick();
        match.findViewById(R.id.save).performClick();
        // sentCode() is read at call time, so this waits for whatever code the screen last sent;
        // the assertion then pins that code to 7 after two next clicks on the brand that owns
        // 6..10.
        waitForCode(sentCode());
        assertEquals(7, deviceCode());

        brand(match, 2); // codes 11..15
        match.findViewById(R.id.start).performClick();
        waitForCode(11);
        match.findViewById(R.id.start).performClick();
        // Stopping the search leaves whichever code was sent last, so the wait follows sentCode()
        // rather than a fixed number.
        waitForCode(sentCode());
    }

    /**
     * Opens the brand popup and clicks wheel item index, used both as position and id; index 1 is
     * the second brand.
     */
    private void brand(MatchActivity match, int index) {
        match.findViewById(R.id.typeB).performClick();
        WheelView wheel = (WheelView) shadowOf(app).getLatestPopupWindow().getContentView()
                .findViewById(R.id.wheel);
        wheel.performItemClick(null, index, index);
    }
}
