/*
 * Runs ConfigRunnable directly with the phone already on an iRemote access point. One test stands
 * in for the module with a bare ServerSocket and reads the 22-byte block it receives. The other
 * lets ModuleStandIn answer and checks that the SUCCESS_CONFIG message carries the MAC built from
 * the BSSID.
 */
package com.FenveNor.rair;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;

import android.net.wifi.ScanResult;
import android.os.Handler;
import android.os.Looper;
import android.os.Message;

import com.FenveNor.network.PublicCmdHelper;
import com.FenveNor.tcl.bean.AllDatas;
import com.FenveNor.tcl.bean.ConfigRunnable;
import com.FenveNor.tcl.bean.WifiHandler;

import org.junit.Test;
import org.robolectric.shadows.ShadowScanResult;

import java.io.DataInputStream;
import java.net.InetSocketAddress;
import java.net.ServerSocket;
import java.net.Socket;
import java.util.concurrent.Callable;

import standin.ModuleStandIn;

/** ConfigRunnable's rules: the block it hands the module, the device MAC from the AP's BSSID. */
public class ConfigRunnableRulesTest extends AddDeviceTestBase {
    static final String AP = "iRemote_2233";

    /** The phone is already on the module's access point, whose BSSID is bssid. */
    private ConfigRunnable startOnAccessPoint(String bssid, Handler handler) {
        ScanResult ap = ShadowScanResult.newInstance(AP, bssid, "[ESS]", -40, 2412);
        phoneWifi(AP, ap);
        // The host becomes the server address inside the block, and the prefix matches the access
        // point's name.
        PublicCmdHelper.getInstance().host = "127.0.0.1";
        AllDatas.deviceWifi = "iRemote";
        ConfigRunnable run = new ConfigRunnable(new WifiHandler(app), handler, "Home Net", "p@ss",
                ConfigRunnable.TYPE_CLIENT.TCP_CLIENT);
        run.start();
        return run;
    }

    @Test
    public void blockIsSsidPasswordServerAndPort() throws Exception {
        ServerSocket moduleSide = new ServerSocket();
        // Reuse lets the port be bound again right after an earlier socket released it; the 20 s
        // timeout keeps accept from hanging.
        moduleSide.setReuseAddress(true);
        moduleSide.bind(new InetSocketAddress(ModuleStandIn.DEFAULT_HOST, ModuleStandIn.DEFAULT_PORT));
        moduleSide.setSoTimeout(20000);
        ConfigRunnable run = startOnAccessPoint("02:a0:c0:11:22:33", null);
        byte[] block = new byte[22];
        try {
            Socket s = moduleSide.accept();
            new DataInputStream(s.getInputStream()).readFully(block);
            s.close();
        } finally {
            // Stopped in finally so the runnable and the socket close even when accept times out.
            run.stop();
            moduleSide.close();
        }
        byte[] expected = { 8, 'H', 'o', 'm', 'e', ' ', 'N', 'e', 't', 4, 'p', '@', 's', 's',
                4, 127, 0, 0, 1, 0, (byte) 0xdd, 0 };
        assertArrayEquals(expected, block);
    }

    @Test
    public void macIsTheBssidPaddedAndUpperCase() throws Exception {
        module = new ModuleStandIn();
        module.start();
        final Message[] result = new Message[1];
        // The BSSID's first group is a single digit; the expected 02A0C0112233 shows it padded to
        // two digits, colons dropped and letters upper-cased.
        startOnAccessPoint("2:a0:c0:11:22:33", new Handler(Looper.getMainLooper()) {
            public void handleMessage(Message msg) {
                // The message is copied because the system recycles the original once
                // handleMessage returns.
                result[0] = Message.obtain(msg);
            }
        });
        waitFor("the result", new Callable<Boolean>() {
            public Boolean call() {
                return result[0] != null;
            }
        });
        assertEquals(AllDatas.SUCCESS_CONFIG, result[0].what);
        assertEquals("02A0C0112233", result[0].obj);
    }
}
