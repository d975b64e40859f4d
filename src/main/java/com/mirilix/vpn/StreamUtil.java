package com.mirilix.vpn;

import java.io.IOException;
import java.io.InputStream;

public class StreamUtil {
    //Utility methods for reading from an InputStream.
    public static int readChunkSize(InputStream stream, boolean force) throws IOException {
        String line = "";
        while (true) {
            int b = stream.read();
            if (b == -1) {
                break;
            }
            line = line + ((char) b);
            if (line.equals("\r\n")) {
                line = "";
            }
            if (line.equals("0\r\n")) {
                if (force) {
                    readString(stream, "\r\n".length());
                }
                return 0;
            }
            if (line.indexOf("\r\n") != -1) {
                break;
            } else if (line.length() > 16) {
                throw new IOException("buffer overflow");
            }
        }
        line = line.trim();
        return line.equals("") ? 0 : Integer.parseInt(line.indexOf(";") == -1 ? line : line.substring(0, line.indexOf(";")), 16);
    }

    public static String readHeaders(InputStream stream) throws IOException {
        StringBuilder buf = new StringBuilder();
        while (true) {
            int b = stream.read();
            if (b == -1 || (buf.append((char) b).indexOf("\r\n\r\n") != -1 || buf.indexOf("\n\n") != -1)) {
                return buf.toString();
            }
        }
    }

    public static String readString(InputStream stream, int len) throws IOException {
        return new String(readBytes(stream, len), 0, len);
    }

    public static void readFully(InputStream stream, byte[] buffer, int offset, int length) throws IOException {
        int numRead;
        do {
            numRead = stream.read(buffer, offset, length);
            if (numRead < 0) {
                throw new IOException("EOF");
            }
            offset += numRead;
            length -= numRead;
        } while (length > 0);
    }

    public static int readLine(InputStream stream) throws IOException {
        return readChunkSize(stream, false);
    }

    public static byte[] readBytes(InputStream stream, int len) throws IOException {
        byte[] result = new byte[len];
        int chunkLen = len < 8192 ? len : 8192;
        byte[] chunksBuffer = new byte[chunkLen];
        int bytesRead = 0;
        int i = 0;
        while (true) {
            int n = stream.read(chunksBuffer, 0, chunkLen);
            if (n == -1) {
                return result;
            }
            System.arraycopy(chunksBuffer, 0, result, i, n);
            i += n;
            bytesRead += n;
            if (bytesRead == len) {
                return result;
            }
            int left = len - bytesRead;
            chunkLen = left < 8192 ? left : 8192;
        }
    }
}
