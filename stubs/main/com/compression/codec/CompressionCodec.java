// Stand-in for the com.compression.codec library, which no registry serves: each message is deflated on its own.
package com.compression.codec;

import java.util.Arrays;
import java.util.zip.DataFormatException;
import java.util.zip.Deflater;
import java.util.zip.Inflater;

public class CompressionCodec implements Codec {
    private Deflater deflater;
    private Inflater inflater;

    @Override
    public void init(int mode, int level) {
        if (mode == 0) {
            inflater = new Inflater();
        } else {
            deflater = new Deflater(level);
        }
    }

    @Override
    public byte[] compress(byte[] buf, int off, int[] len) {
        int n = len[0] - off;
        // Room for the deflated bytes and padding, and at least as much as the caller had for its next packet
        byte[] out = new byte[Math.max(buf.length, off + n + n / 1000 + 64)];
        System.arraycopy(buf, 0, out, 0, off);
        deflater.reset();
        deflater.setInput(buf, off, n);
        deflater.finish();
        len[0] = off + deflater.deflate(out, off, out.length - off - 16);
        return out;
    }

    @Override
    public byte[] uncompress(byte[] buf, int off, int[] len) {
        byte[] out = Arrays.copyOf(buf, Math.max(buf.length, off + len[0] * 4 + 64));
        inflater.reset();
        inflater.setInput(buf, off, len[0]);
        try {
            int end = off;
            while (!inflater.finished()) {
                if (end == out.length) {
                    out = Arrays.copyOf(out, out.length * 2);
                }
                int n = inflater.inflate(out, end, out.length - end);
                if (n == 0 && (inflater.needsInput() || inflater.needsDictionary())) {
                    return null;
                }
                end += n;
            }
            len[0] = end - off;
            return out;
        } catch (DataFormatException e) {
            return null;
        }
    }
}
