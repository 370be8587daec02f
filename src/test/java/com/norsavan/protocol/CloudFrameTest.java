/*
 * Tests the cloud protocol's frame at byte level. CommandFactory builds and reads frames,
 * ClientCMDHelper numbers them, and SocketClientHandler cuts a byte stream into frames. errorFrame
 * makes a server error frame with a chosen serial, which the other tests encode, corrupt, split or
 * feed back in. The handler tests run it on a Netty EmbeddedChannel with no network and collect
 * every frame handed to the listener in frames.
 */
package com.norsavan.protocol;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import com.norsavan.protocol.cmd.CommandFactory;
import com.norsavan.protocol.cmd.client.CMD02_Login;
import com.norsavan.protocol.cmd.client.CMD04_GetAllDeviceList;
import com.norsavan.protocol.cmd.server.CMDFF_ServerException;
import com.norsavan.protocol.other.ProtocolUtil;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

import org.junit.Test;

import io.netty.buffer.Unpooled;
import io.netty.channel.embedded.EmbeddedChannel;

/** The cloud frame: encode, parse, serial, checkData, and SocketClientHandler's reads. */
public class CloudFrameTest {
    private final CommandFactory factory = CommandFactory.getInstance();

    private byte[] errorFrame(int code, int serial) {
        CMDFF_ServerException ff = new CMDFF_ServerException(code, "密码错误");
        ff.setSerNum((short) serial);
        return factory.getCommandByte(ff);
    }

    @Test
    public void encodeWritesHeaderLengthCommandSerialAndJson() throws Exception {
        CMD02_Login login = new CMD02_Login("13800000000%10004", "pw", 8, null);
        login.setSerNum((short) 0x0102);
        byte[] f = factory.getCommandByte(login);
        // Layout: bytes 0-1 are 0xAA 0xAA, byte 2 is 1, bytes 3-6 hold the length of the whole
        // frame, byte 7 the command and bytes 8-9 the serial, high byte first (0x0102 gives 0x01
        // 0x02). The JSON starts at byte 10.
        assertArrayEquals(new byte[] { (byte) 0xAA, (byte) 0xAA, 1 }, Arrays.copyOf(f, 3));
        assertEquals(f.length, ProtocolUtil.readInt(Arrays.copyOfRange(f, 3, 7)));
        assertArrayEquals(new byte[] { 0x02, 0x01, 0x02 }, Arrays.copyOfRange(f, 7, 10));
        // Fields appear in the order user, pass, timezone, and the null fourth constructor
        // argument adds nothing to the JSON.
        assertEquals("{\"user\":\"13800000000%10004\",\"pass\":\"pw\",\"timezone\":8}",
                new String(f, 10, f.length - 10, "UTF-8"));
    }

    @Test
    public void parseReadsCommandFieldsAndSerial() {
        CMDFF_ServerException ff = (CMDFF_ServerException) factory.parseServerCMD(errorFrame(102, -2));
        assertEquals((byte) 0xFF, ff.CMDByte);
        assertEquals(102, ff.code);
        assertEquals("密码错误", ff.info);
        // Serial -2 survives the round trip as a signed short.
        assertEquals(-2, ff.getSerNum());
    }

    @Test
    public void checkDataRefusesALengthThatIsNotTheFrames() {
        byte[] f = errorFrame(102, 1);
        // Byte 6 is the last of the four length bytes, so the declared length no longer equals the
        // frame's length.
        f[6]++;
        assertFalse(factory.checkData(f));
        // A frame that fails checkData parses to null.
        assertNull(factory.parseServerCMD(f));
    }

    @Test
    public void nextCommandContinuesTheReceivedSerial() {
        ClientCMDHelper helper = new ClientCMDHelper();
        // Only the received frame's serial, 41, matters here; the next command takes 42.
        helper.onSocketReceiveData(errorFrame(1, 41));
        CMD04_GetAllDeviceList cmd = new CMD04_GetAllDeviceList();
        helper.sendCMD(cmd); // not connected: encoded, not sent
        assertEquals(42, cmd.getSerNum());
    }

    private final List<byte[]> frames = new ArrayList<byte[]>();

    private EmbeddedChannel channel() {
        SocketClientHandler handler = new SocketClientHandler();
        handler.setOnSocketListener(new SocketClientHandler.OnSocketListener() {
            public void onSocketConnected() {
            }

            public void onSocketClosed() {
            }

            public void onSocketReceiveData(byte[] bytes) {
                frames.add(bytes);
            }
        });
        // Each test gets its own frames list, since JUnit makes a new instance for every test.
        return new EmbeddedChannel(handler);
    }

    @Test
    public void handlerJoinsAFrameSplitOverTwoReads() {
        byte[] f = errorFrame(102, 5);
        EmbeddedChannel ch = channel();
        // Twelve bytes are the ten header bytes plus two of the JSON, too few for a whole frame.
        ch.writeInbound(Unpooled.wrappedBuffer(Arrays.copyOf(f, 12)));
        assertTrue(frames.isEmpty());
        ch.writeInbound(Unpooled.wrappedBuffer(Arrays.copyOfRange(f, 12, f.length)));
        assertEquals(1, frames.size());
        // The two reads come out as one frame equal to the original.
        assertArrayEquals(f, frames.get(0));
    }

    @Test
    public void handlerDropsAReadWithABadHeader() {
        byte[] good = errorFrame(102, 5);
        byte[] bad = good.clone();
        // 0x55 spoils the second 0xAA of the frame's start.
        bad[1] = 0x55;
        EmbeddedChannel ch = channel();
        ch.writeInbound(Unpooled.wrappedBuffer(bad));
        assertTrue(frames.isEmpty());
        // The good frame arrives alone, so none of the bad read's bytes were kept in front of it.
        ch.writeInbound(Unpooled.wrappedBuffer(good));
        assertEquals(1, frames.size());
        assertArrayEquals(good, frames.get(0));
    }
}
