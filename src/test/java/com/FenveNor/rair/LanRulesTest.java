package com.FenveNor.rair;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.junit.Assert.fail;
import static org.robolectric.Shadows.shadowOf;

import android.content.Context;
import android.net.wifi.WifiManager;
import android.os.Handler;
import android.os.Looper;
import android.os.Message;

import com.FenveNor.netinfo.CMDFactory;
import com.FenveNor.netinfo.ControlTcpSocket;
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
import java.net.InetAddress;
import java.net.InetSocketAddress;
import java.net.ServerSocket;
import java.net.Socket;
import java.net.SocketTimeoutException;
import java.time.Duration;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

/** Rules of the LAN: CMDFactory's frame and key; which announces UdpServer takes; ControlTcpSocket's reads. */
@RunWith(RobolectricTestRunner.class)
public class LanRulesTest {
    /**
     * A and B are the listed devices; ROUTER is the router MAC every announce carries.
     */
    private static final byte[] A = { 0x02, (byte) 0xA0, (byte) 0xC0, 0x11, 0x22, 0x33 };
    private static final byte[] B = { 0x02, (byte) 0xA0, (byte) 0xC0, 0x44, 0x55, 0x77 };
    private static final byte[] ROUTER = { 0x02, (byte) 0xB0, (byte) 0xC0, 0x44, 0x55, 0x66 };

    /**
     * Filled on the main looper, so it grows only while a wait idles that looper.
     */
    private final List<Integer> seen = new ArrayList<Integer>();
    private UdpServer server;
    private DatagramSocket out;
    /**
     * Copies of ControlTcpSocket's messages, in arrival order.
     */
    private final List<Message> lan = new ArrayList<Message>();
    private ServerSocket moduleServer;

    @Test
    public void frameCarriesLengthAndCommandAndTheDataXorTheKey() {
        CMDFactory f = CMDFactory.getInstance();
        byte[] key = { 0x5A, 0x3C, 0x71, 0x2E };
        // The key is copied into the factory's key array, which getBytes then uses.
        System.arraycopy(key, 0, f.key, 0, 4);
        byte[] data = new byte[300];
        for (int i = 0; i < data.length; i++) {
            data[i] = (byte) i;
        }
        // Expected header: FF FF, then the total length at bytes 2 and 3 (0x0137 = 311 = 11 header
        // bytes + 300 data bytes), zeros, and command 9 at byte 10.
        byte[] frame = f.getBytes(9, data);
        assertArrayEquals(new byte[] { (byte) 0xFF, (byte) 0xFF, 0x01, 0x37, 0, 0, 0, 0, 0, 0, 9 },
                Arrays.copyOf(frame, 11)); // 311 bytes
        for (int i = 0; i < data.length; i++) {
            // Data byte i is XORed with key[i % 4]; for example, byte 5 uses key[1].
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
        // Stopped before it is rewired, since getInstance can return the server an earlier test
        // started.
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
        ControlTcpSocket.getInstance().stopSocket(true);
        if (moduleServer != null) {
            moduleServer.close();
        }
        server.stopUpd();
        send(new byte[] { 0 }); // wakes the receiving thread, which then ends
        out.close();
    }

    @Test
    public void announceOfAListedDeviceMarksItOnlineWithItsAddresses() throws Exception {
        // The announce sits 3 bytes in. It still yields the first message, because the repeat that
        // follows yields none.
        byte[] junkFirst = new byte[35];
        System.arraycopy(announce(A, 2, GlobalData.HARD_VERSION), 0, junkFirst, 3, 32);
        send(junkFirst);
        send(announce(A, 2, GlobalData.HARD_VERSION)); // nothing new: no message
        send(announce(A, 3, GlobalData.HARD_VERSION));
        // Two messages, both -8: one for the announce at .2 and one for .3.
        waitForMessages(2);
        TranDevice a = GlobalData.get(0);
        assertTrue(a.online);
        // The address is the last one announced, .3, and the router MAC is ROUTER in hex.
        assertEquals("127.0.0.3", a.netinfo.devip);
        assertEquals("02B0C0445566", a.netinfo.apmac);
        assertEquals(Arrays.asList(-8, -8), seen);
    }

    @Test
    public void otherHardwareUnknownMacAndShortAnnouncesAreLeft() throws Exception {
        // These three are left alone: another hardware version, a MAC not in the list, and an
        // announce cut to 31 bytes.
        send(announce(A, 2, new byte[] { 0x06, 0x00, 0x02, 0x00 }));
        send(announce(new byte[] { 0x02, 0, 0, 0, 0, 0x09 }, 2, GlobalData.HARD_VERSION));
        send(Arrays.copyOf(announce(A, 2, GlobalData.HARD_VERSION), 31));
        send(announce(B, 4, GlobalData.HARD_VERSION)); // read after the others
        // Only one message, from B at .4; it was sent last, so the other three had already been
        // read.
        waitForMessages(1);
        assertEquals("127.0.0.4", GlobalData.get(1).netinfo.devip);
        assertFalse(GlobalData.get(0).online);
        assertNull(GlobalData.get(0).netinfo);
        assertEquals(2, GlobalData.getInfos().size());
    }

    @Test
    public void framesThatArriveTogetherAreEachTaken() throws Exception {
        byte[] state = header(48);
        // 131 is 0x83, so the state string must begin with 83.
        state[20] = (byte) 131; // room temperature 31
        Socket module = connectedModule();
        // Both frames go out in one write, so a single read can hold both.
        module.getOutputStream().write(concat(keyFrame(GlobalData.HARD_VERSION), state));
        waitForLan(2);
        // The key frame gives -7 first, then the state frame gives -9 with the state as a hex
        // string.
        assertEquals(Arrays.asList((Object) (-7), -9), Arrays.asList(lan.get(0).arg1, lan.get(1).arg1));
        assertEquals("83", ((String) lan.get(1).obj).substring(0, 2));
    }

    @Test
    public void keyFrameOfTheSameHighVersionAsksNoUpgrade() throws Exception {
        byte[] version = GlobalData.HARD_VERSION.clone();
        // HARD_VERSION is changed in place, so the finally block puts the saved copy back for
        // later tests.
        GlobalData.HARD_VERSION[1] = (byte) 0x90;
        try {
            GlobalData.device = GlobalData.get(0);
            Socket module = connectedModule();
            module.getOutputStream().write(keyFrame(GlobalData.HARD_VERSION));
            waitForLan(1);
            // No byte may come back within one second. read must time out, and any byte read fails
            // the test and shows its value.
            module.setSoTimeout(1000);
            try {
                fail("sent " + module.getInputStream().read() + "...");
            } catch (SocketTimeoutException expected) {
            }
        } finally {
            GlobalData.HARD_VERSION = version;
        }
    }

    /** ControlTcpSocket pointed at a module on 127.0.0.3:220; the module's end of it. */
    private Socket connectedModule() throws Exception {
        // Bound where setHost points ControlTcpSocket, with a backlog of 1 for its single
        // connection.
        moduleServer = new ServerSocket(220, 1, InetAddress.getByName("127.0.0.3"));
        ControlTcpSocket control = ControlTcpSocket.getInstance();
        control.setHandler(new Handler(Looper.getMainLooper(), new Handler.Callback() {
            public boolean handleMessage(Message msg) {
                // Message.obtain copies the message, because the looper recycles the original
                // after handling it.
                lan.add(Message.obtain(msg));
                return true;
            }
        }));
        control.setHost("127.0.0.3");
        // accept returns once ControlTcpSocket has connected to the host just set.
        return moduleServer.accept();
    }

    private static byte[] header(int length) {
        // The length goes only into byte 3, so these frames stay under 256 bytes.
        byte[] b = new byte[length];
        b[0] = (byte) 0xFF;
        b[1] = (byte) 0xFF;
        b[3] = (byte) length;
        return b;
    }

    /** The 19-byte frame a module sends on connect: key at [11..14], version [1], [0] at [17], [18]. */
    private static byte[] keyFrame(byte[] version) {
        byte[] b = header(19);
        b[11] = 0x5A;
        b[17] = version[1];
        b[18] = version[0];
        return b;
    }

    private static byte[] concat(byte[] a, byte[] b) {
        byte[] c = Arrays.copyOf(a, a.length + b.length);
        System.arraycopy(b, 0, c, a.length, b.length);
        return c;
    }

    private void waitForLan(int n) throws Exception {
        long end = System.currentTimeMillis() + 10000;
        while (lan.size() < n && System.currentTimeMillis() < end) {
            shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(50));
        }
        // At least n, unlike waitForMessages, because extra messages do not matter here.
        assertTrue(lan.size() >= n);
    }

    private static TranDevice device(byte[] mac) {
        TranDevice d = new TranDevice();
        // For example, A becomes 0002A0C0112233.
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
        // Bytes 18 to 21 give 127.0.0.last, with bytes 19 and 20 left at zero.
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
        // Exactly n, so an extra message, such as one for a repeated announce, fails the test.
        assertEquals(n, seen.size());
    }
}
