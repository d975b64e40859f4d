package com.mirilix.vpn;

import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.io.PrintStream;
import java.net.Socket;
import java.security.KeyManagementException;
import java.security.NoSuchAlgorithmException;

import com.compression.codec.Codec;
import com.compression.codec.CompressionCodec;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class ServerSelector {
    private final String defaultHost;
    private int[] encodeLen;
    private Codec decoder;
    private Codec encoder;
    private InputStream input;
    TunnelConnection session;
    private Socket socket;
    private ServerProfile profile;
    private final int maxPacketSize;
    private final int headerSize;
    private int[] decodeLen;
    private OutputStream output;
    JSONObject nodeMap;
    String cachedServer;
    private int savedLimit;
    int connectionLimit;
    private int rotateIndex;
    private final String primaryHost;

    public ServerSelector(String host, String fallback) {
        maxPacketSize = 262144;
        headerSize = 8;
        decodeLen = new int[1];
        encodeLen = new int[1];
        cachedServer = "";
        savedLimit = 0;
        connectionLimit = 0;
        rotateIndex = 0;
        primaryHost = host;
        defaultHost = fallback;
    }

    private PacketBuffer readPacket(PacketBuffer buf) throws IOException {
        buf.reset();
        StreamUtil.readFully(input, buf.buffer, buf.index, 8);
        buf.index = 8 + buf.index;
        // 4-byte big-endian packet length
        int packetLen = (((buf.buffer[0] << 24) & -16777216) | ((buf.buffer[1] << 16) & 16711680)) | ((buf.buffer[2] << 8) & 65280) | (buf.buffer[3] & 255);
        if (packetLen < 5 || packetLen > maxPacketSize) {
            throw new IOException("Corrupt packet received");
        }
        int packetLen2 = packetLen + 4;
        int bodyLen = packetLen2 - 8;
        if (buf.index + bodyLen > buf.buffer.length) {
            byte[] newBuf = new byte[(buf.index + bodyLen)];
            System.arraycopy(buf.buffer, 0, newBuf, 0, buf.index);
            buf.buffer = newBuf;
        }
        if (bodyLen % 8 != 0) {
            throw new IOException("Corrupt packet received");
        }
        if (bodyLen > 0) {
            StreamUtil.readFully(input, buf.buffer, buf.index, bodyLen);
            buf.index += bodyLen;
        }
        decodeBody(buf, bodyLen);
        return buf;
    }

    private void decodeBody(PacketBuffer buf, int bodyLen) {
        if (encoder != null) {
            int padding = buf.buffer[4];
            decodeLen[0] = (buf.index - 5) - padding;
            byte[] decoded = encoder.uncompress(buf.buffer, 5, decodeLen);
            if (decoded != null) {
                buf.buffer = decoded;
                buf.index = decodeLen[0] + 5;
            }
        }
    }

    private void writePacket(PaddedFrameWriter w) throws IOException {
        encryptPacket(w);
        output.write(w.target.buffer, 0, w.target.index);
        output.flush();
    }

    private void encryptPacket(PaddedFrameWriter w) {
        if (decoder != null) {
            encodeLen[0] = w.target.index;
            w.target.buffer = decoder.compress(w.target.buffer, 5, encodeLen);
            w.target.index = encodeLen[0];
        }
        w.writePadding(8);
    }

    private String negotiate(ServerProfile p) throws IOException, KeyManagementException, NoSuchAlgorithmException, JSONException {
        profile = p;
        try {
            openSession(p);
            initCodecs();
            sendHandshake();
            String readReply = readReply();
            return readReply;
        } catch (Exception e4) {
            e4.printStackTrace(new PrintStream(System.out));
            throw e4;
        } finally {
            try {
                socket.close();
            } catch (Exception e5) {
            }
            try {
                input.close();
            } catch (Exception e6) {
            }
            try {
                output.close();
            } catch (Exception e7) {
            }
        }
    }

    private void sendHandshake() throws IOException {
        PacketBuffer buf = new PacketBuffer();
        PaddedFrameWriter w = new PaddedFrameWriter(buf);
        w.resetCounter();
        buf.putByte((byte) 1);
        buf.putString(profile.config);
        writePacket(w);
    }

    private void openSession(ServerProfile p) throws IOException, KeyManagementException, NoSuchAlgorithmException, JSONException {
        p.config = new JSONObject(p.config).toString();
        session = new TunnelConnection(p, null);
        session.connect();
        socket = session.getSocket();
        input = session.getInputStream();
        output = session.getOutputStream();
    }

    private void initCodecs() {
        encoder = new CompressionCodec();
        encoder.init(0, 0);
        decoder = new CompressionCodec();
        decoder.init(1, 6);
    }

    private String readReply() throws IOException {
        PacketBuffer buf = new PacketBuffer();
        try {
            socket.setSoTimeout(30000);
        } catch (Exception e) {
        }
        try {
            readPacket(buf);
            switch (buf.getCommand() & 255) {
                case 1:
                    buf.getInt();
                    buf.getByte();
                    buf.getByte();
                    String encoded = new String(buf.getString());
                    connectionLimit = buf.getInt();
                    return encoded;
                default:
                    return "";
            }
        } catch (Exception e2) {
            e2.printStackTrace(new PrintStream(System.out));
            throw e2;
        }
    }

    public String selectServer(ServerProfile p) throws IOException, KeyManagementException, NoSuchAlgorithmException, JSONException {
        JSONObject json = new JSONObject(p.config);
        json.put("server_host", defaultHost);
        p.config = json.toString();
        String node = json.optString("node");
        if (node.equals("xx")) {
            json.put("server_host", primaryHost);
            p.config = json.toString();
            if (cachedServer.equals("")) {
                cachedServer = negotiate(p);
            }
            if (connectionLimit != 0) {
                savedLimit = connectionLimit;
            }
            connectionLimit = 3;
            return cachedServer;
        }
        if (nodeMap == null) {
            nodeMap = new JSONObject(negotiate(p));
        } else if (savedLimit != 0) {
            connectionLimit = savedLimit;
        }
        JSONArray hosts = nodeMap.getJSONArray(node);
        int count = hosts.length();
        if (rotateIndex >= count) {
            rotateIndex = 0;
        }
        String host = hosts.getString(rotateIndex);
        rotateIndex++;
        return host;
    }

    public void reset() {
        nodeMap = null;
        cachedServer = "";
    }

    public void close() {
        session.close();
    }
}
