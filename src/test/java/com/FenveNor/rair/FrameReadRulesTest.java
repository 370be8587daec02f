/*
 * Feeds SocketClientHandler through a Netty EmbeddedChannel, with the test itself as the listener,
 * and records each frame the handler hands on. One test writes three frames, split and joined at
 * many points, and expects them back whole and in order. The other writes malformed buffers and
 * checks that each one is released. JUnit builds a new instance for each test, so every test has
 * its own channel and frame list.
 */
package com.FenveNor.rair;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;

import com.norsavan.protocol.SocketClientHandler;

import org.junit.Test;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

import io.netty.buffer.ByteBuf;
import io.netty.buffer.Unpooled;
import io.netty.channel.embedded.EmbeddedChannel;

/** How SocketClientHandler cuts the cloud's byte stream into frames, however TCP splits it. */
public class FrameReadRulesTest implements SocketClientHandler.OnSocketListener {
    private final List<byte[]> frames = new ArrayList<byte[]>();
    private final EmbeddedChannel channel;

    public FrameReadRulesTest() {
        SocketClientHandler handler = new SocketClientHandler();
        handler.setOnSocketListener(this);
        channel = new EmbeddedChannel(handler);
    }

    @Test
    public void framesAreRebuiltFromAnySplitOfTheStream() {
        byte[] a = frame(40, 1), b = frame(20, 2), c = frame(30, 3);
        // Frame a arrives in reads of 20, 10 and 10 bytes. Then b arrives together with c's first
        // 10 bytes, and c's other 20 bytes come later.
        read(Arrays.copyOfRange(a, 0, 20), Arrays.copyOfRange(a, 20, 30), Arrays.copyOfRange(a, 30, 40));
        read(concat(b, Arrays.copyOfRange(c, 0, 10)), Arrays.copyOfRange(c, 10, 30));
        // a later read exactly as long as the frame: the frame's rest, then the next one's start
        read(Arrays.copyOfRange(b, 0, 10), concat(Arrays.copyOfRange(b, 10, 20), Arrays.copyOfRange(a, 0, 10)),
                Arrays.copyOfRange(a, 10, 40));
        // Five frames in all: a, b and c from the first two rounds, then b and a from the third.
        assertEquals(5, frames.size());
        assertArrayEquals(a, frames.get(0));
        assertArrayEquals(b, frames.get(1));
        assertArrayEquals(c, frames.get(2));
        assertArrayEquals(b, frames.get(3));
        assertArrayEquals(a, frames.get(4));
    }

    @Test
    public void droppedReadsAreReleased() {
        // Ten zero bytes with no valid header. short7 claims 6 bytes, fewer than its own header.
        // In empty, bytes 3 to 6, the length, are all zero.
        ByteBuf badHeader = Unpooled.wrappedBuffer(new byte[10]);
        byte[] short7 = frame(20, 4);
        short7[6] = 6;
        ByteBuf tooShort = Unpooled.wrappedBuffer(short7);
        byte[] empty = new byte[18];
        empty[2] = 1;
        ByteBuf emptyPacket = Unpooled.wrappedBuffer(empty);
        channel.writeInbound(badHeader, tooShort, emptyPacket);
        // A reference count of 0 on each buffer shows the handler released every one, dropped or
        // not.
        assertEquals(0, badHeader.refCnt());
        assertEquals(0, tooShort.refCnt());
        assertEquals(0, emptyPacket.refCnt());
        // A frame was still handed on, and the first one is empty.
        assertEquals(0, frames.get(0).length);
    }

    /** AA AA 01, the whole length, then bytes of `fill`. */
    private static byte[] frame(int length, int fill) {
        // The length is written only to byte 6 with bytes 3 to 5 zero, so frames here must be
        // shorter than 256 bytes.
        byte[] f = new byte[length];
        Arrays.fill(f, (byte) fill);
        f[0] = (byte) 0xAA;
        f[1] = (byte) 0xAA;
        f[2] = 1;
        f[3] = 0;
        f[4] = 0;
        f[5] = 0;
        f[6] = (byte) length;
        return f;
    }

    private static byte[] concat(byte[] x, byte[] y) {
        byte[] z = Arrays.copyOf(x, x.length + y.length);
        System.arraycopy(y, 0, z, x.length, y.length);
        return z;
    }

    private void read(byte[]... chunks) {
        for (byte[] chunk : chunks) {
            channel.writeInbound(Unpooled.wrappedBuffer(chunk));
        }
    }

    public void onSocketConnected() {
    }

    public void onSocketClosed() {
    }

    public void onSocketReceiveData(byte[] bytes) {
        // Cloned so the list keeps the bytes as they were when delivered.
        frames.add(bytes.clone());
    }
}
