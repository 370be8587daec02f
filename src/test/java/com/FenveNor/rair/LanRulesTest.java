package com.FenveNor.rair;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Context;
import android.net.wifi.WifiManager;
import android.os.Handler;
import android.os.Looper;
import android.os.Message;

import com.FenveNor.netinfo.CMDFactory;
import com.FenveNor.netinfo.UdpServer;
import com.FenveNor.tcl.util.GlobalData;
import com.norsavan.protocol.object.device.TranDevice;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import java.net.DatagramPacket;
import java.net.DatagramSocket;
import java.net.InetSocketAddress;
import java.time.Duration;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

/** Rules of the LAN: CMDFactory's frame and key; which announces UdpServer takes. */
@RunWith(RobolectricTestRunner.class)
public class LanRulesTest {
    private static final byte[] A = { 0x02, (byte) 0xA0, (byte) 0xC0, 0x11, 0x22, 0x33 };
    private static final byte[] B = { 0x02, (byte) 0xA0, (byte) 0xC0, 0x44, 0x55, 0x77 };
    private static final byte[] ROUTER = { 0x02, (byte) 0xB0, (byte) 0xC0, 0x44, 0x55, 0x66 };

    private final List<Integer> seen = new ArrayList<Integer>();
    private UdpServer server;
    private DatagramSocket out;

    @Test
    public void frameCarriesLengthAndCommandAndTheDataXorTheKey() {
        CMDFactory f = CMDFactory.getInstance();
        byte[] key = { 0x5A, 0x3C, 0x71, 0x2E };
        System.arraycopy(key, 0, f.key, 0, 4);
        byte[] data = new byte[300];
        for (int i = 0; i < data.length; i++) {
            data[i] = (byte) i;
        }
        byte[] frame = f.getBytes(9, data);
        assertArrayEquals(new byte[] { (byte) 0xFF, (byte) 0xFF, 0x01, 0x37, 0, 0, 0, 0, 0, 0, 9 },
                Arrays.copyOf(frame, 11)); // 311 bytes
        for (int i = 0; i < data.length; i++) {
            assertEquals((byte) (data[i] ^ key[i % 4]), frame[11 + i]);
        }
    }

    @Before
    public void listDevicesAndListen() throws Exception {
        GlobalData.clearDeviceInfos();
        GlobalData.addInfo(device(A));
        GlobalData.addInfo(device(B));
        Context app = RuntimeEnvironment.getApplication();
        server = UdpServer.getInstance((WifiManager) app.getSystemService(Context.WIFI_SERVICE));
        server.stopUpd();
        server.setHandler(new Handler(Looper.getMainLooper(), new Handler.Callback() {
            public boolean handleMessage(Message msg) {
                seen.add(msg.arg1);
                return true;
            }
        }), app);
        server.startUdp();
        out = new DatagramSocket(new InetSocketAddress("127.0.0.2", 0));
    }

    @After
    public void stopListening() throws Exception {
        server.stopUpd();
        send(new byte[] { 0 }); // wakes the receiving thread, which then ends
        out.close();
    }

    @Test
    public void announceOfAListedDeviceMarksItOnlineWithItsAddresses() throws Exception {
        byte[] junkFirst = new byte[35];
        System.arraycopy(announce(A, 2, GlobalData.HARD_VERSION), 0, junkFirst, 3, 32);
        send(junkFirst);
        send(announce(A, 2, GlobalData.HARD_VERSION)); // nothing new: no message
        send(announce(A, 3, GlobalData.HARD_VERSION));
        waitForMessages(2);
        TranDevice a = GlobalData.get(0);
        assertTrue(a.online);
        assertEquals("127.0.0.3", a.netinfo.devip);
        assertEquals("02B0C0445566", a.netinfo.apmac);
        assertEquals(Arrays.asList(-8, -8), seen);
    }

    @Test
    public void otherHardwareUnknownMacAndShortAnnouncesAreLeft() throws Exception {
        send(announce(A, 2, new byte[] { 0x06, 0x00, 0x02, 0x00 }));
        send(announce(new byte[] { 0x02, 0, 0, 0, 0, 0x09 }, 2, GlobalData.HARD_VERSION));
        send(Arrays.copyOf(announce(A, 2, GlobalData.HARD_VERSION), 31));
        send(announce(B, 4, GlobalData.HARD_VERSION)); // read after the others
        waitForMessages(1);
        assertEquals("127.0.0.4", GlobalData.get(1).netinfo.devip);
        assertFalse(GlobalData.get(0).online);
        assertNull(GlobalData.get(0).netinfo);
        assertEquals(2, GlobalData.getInfos().size());
    }

    private static TranDevice device(byte[] mac) {
        TranDevice d = new TranDevice();
        d.id = "00" + String.format("%02X%02X%02X%02X%02X%02X", mac[0], mac[1], mac[2], mac[3], mac[4],
                mac[5]);
        return d;
    }

    /** EE EE 00 20, MAC at 11, IP 127.0.0.last at 18, router MAC at 22, hardware [3], [2] at 28. */
    private static byte[] announce(byte[] mac, int last, byte[] hardware) {
        byte[] b = new byte[32];
        b[0] = (byte) 0xEE;
        b[1] = (byte) 0xEE;
        b[3] = 0x20;
        System.arraycopy(mac, 0, b, 11, 6);
        b[18] = 127;
        b[21] = (byte) last;
        System.arraycopy(ROUTER, 0, b, 22, 6);
        b[28] = hardware[3];
        b[29] = hardware[2];
        return b;
    }

    private void send(byte[] b) throws Exception {
        out.send(new DatagramPacket(b, b.length, new InetSocketAddress("127.0.0.1", 50003)));
    }

    private void waitForMessages(int n) throws Exception {
        long end = System.currentTimeMillis() + 10000;
        while (seen.size() < n && System.currentTimeMillis() < end) {
            shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(50));
        }
        assertEquals(n, seen.size());
    }
}
