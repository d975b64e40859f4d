package com.mirilix.vpn;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.junit.Assert.fail;

import java.io.ByteArrayInputStream;
import java.io.IOException;

import com.compression.codec.Codec;
import com.compression.codec.CompressionCodec;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.util.ReflectionHelpers;

@RunWith(RobolectricTestRunner.class)
public class FrameRulesTest {

    @Test
    public void framesArePaddedToEightWithTheirLengthInFront() {
        for (int fields = 0; fields < 9; fields++) {
            PacketBuffer buf = new PacketBuffer(64);
            PaddedFrameWriter w = new PaddedFrameWriter(buf);
            w.resetCounter();
            buf.putByte((byte) 24);
            buf.skip(fields);
            int end = buf.index;
            w.writePadding(8);
            int padding = buf.buffer[4];
            assertEquals(0, buf.index % 8);
            assertTrue(padding >= 8 && padding < 16);
            assertEquals(end + padding, buf.index);
            buf.index = 0;
            assertEquals(end + padding - 4, buf.getInt());
        }
    }

    @Test
    public void corruptLengthsAreRefused() throws Exception {
        byte[][] frames = {
                {0, 0, 0, 4, 8, 24, 0, 0},            // shorter than a header
                {0, 4, 0, 1, 8, 24, 0, 0},            // longer than 262144
                {0, 0, 0, 9, 8, 24, 0, 0, 0, 0, 0, 0, 0, 0}, // not a multiple of 8
        };
        for (byte[] frame : frames) {
            VpnTunnel tunnel = new VpnTunnel();
            ReflectionHelpers.setField(tunnel, "input", new ByteArrayInputStream(frame));
            try {
                tunnel.readPacket(new PacketBuffer());
                fail();
            } catch (IOException e) {
                assertEquals("Corrupt packet received", e.getMessage());
            }
        }
    }

    @Test
    public void framesAreReadWithCompressionOnAndOff() throws Exception {
        for (boolean compressed : new boolean[] {false, true}) {
            PacketBuffer out = new PacketBuffer();
            PaddedFrameWriter w = new PaddedFrameWriter(out);
            w.resetCounter();
            out.putByte((byte) 14);
            out.putInt(0);
            out.putByte((byte) 0);
            out.putByte((byte) 0);
            out.putString("hello hello hello hello");
            VpnTunnel tunnel = new VpnTunnel();
            if (compressed) {
                Codec deflater = new CompressionCodec();
                deflater.init(1, 6);
                int[] len = {out.index};
                out.buffer = deflater.compress(out.buffer, 5, len);
                out.index = len[0];
                ReflectionHelpers.callInstanceMethod(tunnel, "initCodecs");
            }
            w.writePadding(8);
            ReflectionHelpers.setField(tunnel, "input", new ByteArrayInputStream(out.buffer, 0, out.index));
            PacketBuffer in = tunnel.readPacket(new PacketBuffer(16));
            assertEquals(14, in.getCommand());
            in.getInt();
            in.getByte();
            in.getByte();
            assertEquals("hello hello hello hello", new String(in.getString()));
        }
    }
}
