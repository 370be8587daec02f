/*
 * Gives match tests a signed-in user whose single cloud device keeps its state in this class's
 * AirState. It reads the two-byte remote code both from that state and from what the match screen
 * last sent, so tests can wait for the two to agree.
 */
package com.FenveNor.rair;

import com.FenveNor.tcl.util.GlobalData;

import java.util.concurrent.Callable;

import standin.AirState;

/** A signed-in user with one cloud device whose state the test reads. */
public abstract class MatchTestBase extends StandInTestBase {
    static final String MAC = "02A0C0112233";
    protected final AirState device = new AirState();

    protected MainActivity signInWithDevice() throws Exception {
        cloud.useState(MAC, device);
        cloud.addDevice(PHONE, "客厅", MAC);
        MainActivity main = signIn(PHONE, PASS);
        waitFor("the device", new Callable<Boolean>() {
            public Boolean call() {
                return GlobalData.device != null;
            }
        });
        return main;
    }

    /** The remote code the device holds: its state [1] (low) and [2] (high). */
    protected int deviceCode() {
        byte[] s = device.bytes();
        // Little-endian: s[1] = 0x07 and s[2] = 0x00 give 7; masking with 0xff stops a negative
        // byte from sign-extending.
        return (s[1] & 0xff) | (s[2] & 0xff) << 8;
    }

    /** The code the match screen sent last (GlobalData.match [1], [2]). */
    protected static int sentCode() {
        return (GlobalData.match[1] & 0xff) | (GlobalData.match[2] & 0xff) << 8;
    }

    protected void waitForCode(final int code) throws Exception {
        waitFor("code " + code + " at the device", new Callable<Boolean>() {
            public Boolean call() {
                return deviceCode() == code;
            }
        });
    }
}
