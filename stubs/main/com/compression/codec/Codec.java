// Stand-in for the com.compression.codec library, which no registry serves.
package com.compression.codec;

public interface Codec {
    // mode 0 inflates, mode 1 deflates at the given level
    void init(int mode, int level);

    // Deflates buf[off..len[0]); gives back an array with buf[0..off) then the deflated bytes, len[0] = their end
    byte[] compress(byte[] buf, int off, int[] len);

    // Inflates len[0] bytes from off; gives back an array with buf[0..off) then the inflated bytes,
    // len[0] = their count; null when they don't inflate
    byte[] uncompress(byte[] buf, int off, int[] len);
}
