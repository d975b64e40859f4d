package com.mirilix.vpn;

// A frame: [0..3] length of the rest, [4] padding length, [5] command, then the fields.
// index is where the next field is written or read.
public class PacketBuffer {
    byte[] buffer;
    int index;

    public PacketBuffer() {
        this(8192);
    }

    public PacketBuffer(int size) {
        buffer = new byte[size];
    }

    public void reset() {
        index = 0;
    }

    private void ensure(int more) {
        if (index + more > buffer.length) {
            byte[] grown = new byte[Math.max(buffer.length * 2, index + more + 64)];
            System.arraycopy(buffer, 0, grown, 0, index);
            buffer = grown;
        }
    }

    public void putByte(byte b) {
        ensure(1);
        buffer[index++] = b;
    }

    public void putInt(int v) {
        ensure(4);
        buffer[index++] = (byte) (v >>> 24);
        buffer[index++] = (byte) (v >>> 16);
        buffer[index++] = (byte) (v >>> 8);
        buffer[index++] = (byte) v;
    }

    public void putString(String s) {
        byte[] bytes = s.getBytes();
        putInt(bytes.length);
        ensure(bytes.length);
        System.arraycopy(bytes, 0, buffer, index, bytes.length);
        index += bytes.length;
    }

    public void skip(int n) {
        index += n;
    }

    public void advance(int n) {
        index += n;
    }

    public byte getCommand() {
        index = 6;
        return buffer[5];
    }

    public byte getByte() {
        return buffer[index++];
    }

    public int getInt() {
        int v = ((buffer[index] & 255) << 24) | ((buffer[index + 1] & 255) << 16) | ((buffer[index + 2] & 255) << 8) | (buffer[index + 3] & 255);
        index += 4;
        return v;
    }

    public byte[] getString() {
        int[] offset = new int[1];
        int[] length = new int[1];
        getString(offset, length);
        byte[] s = new byte[length[0]];
        System.arraycopy(buffer, offset[0], s, 0, length[0]);
        return s;
    }

    public byte[] getString(int[] offset, int[] length) {
        length[0] = getInt();
        offset[0] = index;
        index += length[0];
        return buffer;
    }
}
