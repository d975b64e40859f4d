package com.mirilix.vpn;

import android.net.VpnService;
import android.os.Build;
import android.os.ParcelFileDescriptor;
import android.util.Log;

import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.InterruptedIOException;
import java.io.OutputStream;
import java.io.PrintStream;
import java.net.Socket;
import java.security.KeyManagementException;
import java.security.NoSuchAlgorithmException;

import com.compression.codec.Codec;
import com.compression.codec.CompressionCodec;

import org.json.JSONException;
import org.json.JSONObject;

public class VpnTunnel {
    // Profile/state
    private ServerProfile profile;
    TunnelConnection session;
    private static final Object instanceLock = new Object();
    private static ServerSelector ipSelector = new ServerSelector(System.getProperty("mirilix.host1", "HOST_ADDRESS_1"), System.getProperty("mirilix.ip", "203.0.113.10"));
    private static ServerSelector hostSelector = new ServerSelector(System.getProperty("mirilix.host1", "HOST_ADDRESS_1"), System.getProperty("mirilix.host2", "HOST_ADDRESS_2"));
    private static ServerSelector activeSelector;
    int busyRetries;
    private BuilderProvider builderProvider;
    private ConnectListener stateListener;
    private SocketProtector protector;
    private LogListener statusListener;
    private TrafficListener trafficListener;
    // Streams/sockets
    private InputStream input;
    private OutputStream output;
    private Socket socket;
    private FileInputStream tunIn;
    private FileOutputStream tunOut;
    private ParcelFileDescriptor tunFd;
    // Threads
    private Thread readerThread;
    final Object replyMonitor;
    // Location
    private String locationCode;
    private String locationLabel;
    // Compression
    private Codec inCodec;
    private Codec outCodec;
    // Buffers
    private Object writeLock = new Object();
    private final int maxPacketSize;
    private final int headerSize;
    int[] encodeLen;
    int[] decodeLen;
    // State
    private final int timeoutMs;
    boolean serverClosed;
    private String lastServerIp;
    public volatile boolean stopped;
    // Settings
    private boolean compressionEnabled;
    private boolean googleDns;
    private int mtu;
    String serverIp;

    private class TunnelReader implements Runnable {
        final InputStream input;

        public TunnelReader(FileInputStream in) {
            this.input = in;
        }

        @Override
        public void run() {
            int len;
            try {
                boolean idle;
                PacketBuffer buf = new PacketBuffer(32768);
                PaddedFrameWriter w = new PaddedFrameWriter(buf);
                while (!readerThread.isInterrupted()) {
                    // Leave room for the frame header in front and padding behind
                    len = input.read(buf.buffer, (8 + 6) * 1, (buf.buffer.length - (8 + 6)) - 64);
                    if (len > 0) {
                        idle = false;
                        w.resetCounter();
                        buf.putByte((byte) 20);
                        buf.putInt(1);
                        buf.putInt(len);
                        buf.skip(len);
                        sendPacket(w);
                    } else if (len == -1) {
                        idle = false;
                        break;
                    } else {
                        idle = true;
                    }
                    if (idle) {
                        Thread.sleep(100);
                    }
                }
            } catch (Exception e) {
            }
        }
    }

    public VpnTunnel() {
        this.maxPacketSize = 262144;
        this.headerSize = 8;
        this.lastServerIp = "";
        this.timeoutMs = 30000;
        this.replyMonitor = new Object();
        this.encodeLen = new int[1];
        this.decodeLen = new int[1];
        this.mtu = 1400;
        this.googleDns = false;
        this.serverIp = "";
        this.serverClosed = false;
        this.stopped = false;
        this.compressionEnabled = true;
        this.busyRetries = -1;
    }

    private void reportSent(long n) {
        if (this.trafficListener != null) {
            this.trafficListener.onBytesSent(n);
        }
    }

    private void decodeBody(PacketBuffer buf, int bodyLen) {
        if (this.outCodec != null) {
            int padding = buf.buffer[4];
            this.encodeLen[0] = (buf.index - 5) - padding;
            byte[] decoded = this.outCodec.uncompress(buf.buffer, 5, this.encodeLen);
            if (decoded != null) {
                buf.buffer = decoded;
                buf.index = this.encodeLen[0] + 5;
            }
        }
    }

    private void encryptPacket(PaddedFrameWriter w) {
        if (this.inCodec != null) {
            this.decodeLen[0] = w.target.index;
            w.target.buffer = this.inCodec.compress(w.target.buffer, 5, this.decodeLen);
            w.target.index = this.decodeLen[0];
        }
        w.writePadding(8);
    }

    private void reportStatus(String msg) {
        if (this.statusListener != null) {
            this.statusListener.onInfo(msg);
        }
    }

    private void startTunnel(String[] params) {
        VpnService.Builder builder = this.builderProvider.createBuilder();
        builder.setSession(params[0]);
        builder.addAddress(params[0], Integer.parseInt(params[1]));
        if (Build.VERSION.SDK_INT >= 21) {
            builder.addRoute(params[0], 32);
            builder.addRoute(new IpAddress(new IpAddress(params[0]).asInt() - 1).toString(), 32);
        }
        builder.addRoute("0.0.0.0", 0);
        builder.setMtu(this.mtu);
        if (this.googleDns) {
            builder.addDnsServer("8.8.8.8");
        }
        teardown();
        this.lastServerIp = params[0];
        this.tunFd = builder.establish();
        this.tunOut = new FileOutputStream(this.tunFd.getFileDescriptor());
        this.tunIn = new FileInputStream(this.tunFd.getFileDescriptor());
        this.readerThread = new Thread(new TunnelReader(this.tunIn));
        this.readerThread.setDaemon(true);
        this.readerThread.start();
    }

    private void reportReceived(long n) {
        if (this.trafficListener != null) {
            this.trafficListener.onBytesReceived(n);
        }
    }

    private void handleMessage(PacketBuffer buf) {
        buf.getInt();
        buf.getByte();
        buf.getByte();
        reportError(new String(buf.getString()));
    }

    private void sendPacket(PaddedFrameWriter w) throws IOException {
        synchronized (this.writeLock) {
            encryptPacket(w);
            this.output.write(w.target.buffer, 0, w.target.index);
            this.output.flush();
            reportSent((long) w.target.index);
        }
    }

    private void reportError(String msg) {
        if (this.statusListener != null) {
            this.statusListener.onError(msg);
        }
    }

    private void sendLogin() throws IOException, JSONException {
        PacketBuffer buf = new PacketBuffer();
        PaddedFrameWriter w = new PaddedFrameWriter(buf);
        w.resetCounter();
        buf.putByte((byte) 3);
        buf.putString(this.locationCode);
        buf.putString(this.locationLabel);
        JSONObject config = new JSONObject(this.profile.config);
        buf.putInt(config.getInt("app-version-code"));
        buf.putString(config.getString("app-version-name"));
        buf.putString(config.getString("app-version-xxxx"));
        JSONObject settings = new JSONObject();
        settings.put("vpn_compression", config.optString("vpn_compression"));
        settings.put("vpn_mtu_size", config.optString("vpn_mtu_size"));
        buf.putString(settings.toString());
        this.compressionEnabled = config.optString("vpn_compression").equals("true");
        this.mtu = Integer.parseInt(config.optString("vpn_mtu_size"));
        this.googleDns = config.optString("vpn_google_dns").equals("true");
        sendPacket(w);
    }

    private void initCodecs() {
        this.outCodec = new CompressionCodec();
        this.outCodec.init(0, 0);
        this.inCodec = new CompressionCodec();
        this.inCodec.init(1, 6);
    }

    private void disableCompression() {
        this.outCodec = null;
        this.inCodec = null;
        Log.d("COMPRESSION", "compression disabled");
    }

    private void runLoop() {
        PacketBuffer buf = new PacketBuffer();
        int[] fileAddr = new int[1];
        int[] fileLen = new int[1];
        int keepAliveProbes = 0;
        try {
            this.socket.setSoTimeout(5000);
        } catch (Exception e) {
        }
        while (!this.stopped) {
            try {
                try {
                    readPacket(buf);
                } catch (InterruptedIOException e2) {
                    // Read timed out: probe the server, give up after six unanswered probes
                    if (keepAliveProbes >= 6) {
                        reportStatus("Connection timed out");
                        throw e2;
                    }
                    sendPing();
                    keepAliveProbes++;
                    continue;
                }
                switch (buf.getCommand() & 255) {
                    case 9:
                        if (!this.compressionEnabled) {
                            disableCompression();
                        }
                        buf.getInt();
                        buf.getByte();
                        buf.getByte();
                        String[] split = new String(buf.getString()).split(",");
                        startTunnel(split);
                        synchronized (this.replyMonitor) {
                            this.replyMonitor.notifyAll();
                        }
                        resetState();
                        break;
                    case 14:
                        handleMessage(buf);
                        break;
                    case 15:
                        markClosed();
                        break;
                    case 16:
                        resetServer();
                        this.busyRetries++;
                        if (this.busyRetries > activeSelector.connectionLimit - 1) {
                            activeSelector.reset();
                            reportError("Server Busy. Try again later\n Or try other Location.");
                            markClosed();
                            throw new Exception();
                        }
                        break;
                    case 20:
                        buf.getInt();
                        buf.getByte();
                        buf.getByte();
                        buf.getInt();
                        byte[] d = buf.getString(fileAddr, fileLen);
                        if (fileLen[0] > 0) {
                            this.tunOut.write(d, fileAddr[0], fileLen[0]);
                            this.tunOut.flush();
                        }
                        break;
                    case 24:
                        sendPong();
                        break;
                    default:
                        break;
                }
                keepAliveProbes = 0;
            } catch (Exception e3) {
                e3.printStackTrace(new PrintStream(System.out));
                return;
            }
        }
    }

    private void markClosed() {
        this.serverClosed = true;
    }

    private void sendPing() throws IOException {
        PacketBuffer buf = new PacketBuffer(32);
        PaddedFrameWriter w = new PaddedFrameWriter(buf);
        w.resetCounter();
        buf.putByte((byte) 24);
        sendPacket(w);
    }

    private void sendPong() throws IOException {
        PacketBuffer buf = new PacketBuffer(32);
        PaddedFrameWriter w = new PaddedFrameWriter(buf);
        w.resetCounter();
        buf.putByte((byte) 25);
        sendPacket(w);
    }

    private void resetState() {
        this.busyRetries = -1;
        ConnectListener publicListener = this.stateListener;
        if (publicListener != null) {
            publicListener.onConnected();
        }
    }

    public PacketBuffer readPacket(PacketBuffer buf) throws IOException {
        buf.reset();
        StreamUtil.readFully(this.input, buf.buffer, buf.index, 8);
        buf.index = 8 + buf.index;
        reportReceived(8);
        // 4-byte big-endian packet length
        int packetLen = (((buf.buffer[0] << 24) & -16777216) | ((buf.buffer[1] << 16) & 16711680)) | ((buf.buffer[2] << 8) & 65280) | (buf.buffer[3] & 255);
        if (packetLen < 5 || packetLen > this.maxPacketSize) {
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
            StreamUtil.readFully(this.input, buf.buffer, buf.index, bodyLen);
            buf.index += bodyLen;
            reportReceived((long) bodyLen);
        }
        decodeBody(buf, bodyLen);
        return buf;
    }

    public void stop() {
        if (this.busyRetries != -1) {
            activeSelector.reset();
        }
        try {
            activeSelector.close();
        } catch (Exception e) {
        }
        try {
            this.ipSelector.close();
        } catch (Exception e2) {
        }
        try {
            this.hostSelector.close();
        } catch (Exception e3) {
        }
        try {
            this.session.close();
        } catch (Exception e4) {
        }
        try {
            this.socket.close();
        } catch (Exception e5) {
        }
        try {
            this.input.close();
        } catch (Exception e6) {
        }
        try {
            this.output.close();
        } catch (Exception e7) {
        }
        teardown();
    }

    public void setBuilderProvider(BuilderProvider provider) {
        this.builderProvider = provider;
    }

    public void start(ServerProfile p) throws IOException, KeyManagementException, NoSuchAlgorithmException, JSONException {
        this.serverClosed = false;
        this.stopped = false;
        this.locationCode = p.locationCode;
        this.locationLabel = p.locationLabel;
        this.profile = p;
        JSONObject json = new JSONObject(p.config);

            if (this.locationCode.equals("-")) {
               activeSelector = ipSelector;
            } else {
               activeSelector = hostSelector;
            }
            if (serverIp.equals("")) {
                this.serverIp = activeSelector.selectServer(p);
            }
            Log.d("LOAD_BALANCED_IP", serverIp);
            json.put("server_host", this.serverIp);
            json.put("mill_origin_host", this.serverIp);
            p.config = json.toString();
            this.session = new TunnelConnection(p, this.protector);
            this.session.setListener(this.statusListener);
            this.session.connect();
            this.socket = this.session.getSocket();
            this.input = this.session.getInputStream();
            this.output = this.session.getOutputStream();
        try {
            initCodecs();
            sendLogin();
            runLoop();
        } catch (Exception e) {
            e.printStackTrace(new PrintStream(System.out));
            throw e;
        } finally {
            try {
                this.socket.close();
            } catch (Exception e2) {
            }
            try {
                this.input.close();
            } catch (Exception e3) {
            }
            try {
                this.output.close();
            } catch (Exception e4) {
            }
            teardown();
        }
    }

    public void setTrafficListener(TrafficListener listener) {
        this.trafficListener = listener;
    }

    public void setStateListener(ConnectListener listener) {
        this.stateListener = listener;
    }

    public void setStatusListener(LogListener listener) {
        this.statusListener = listener;
    }

    public void setProtector(SocketProtector p) {
        this.protector = p;
    }

    public void teardown() {
        try {
            this.tunFd.close();
        } catch (Exception e) {
        }
        try {
            this.tunOut.close();
        } catch (Exception e2) {
        }
        try {
            this.tunIn.close();
        } catch (Exception e3) {
        }
        try {
            this.readerThread.interrupt();
        } catch (Exception e4) {
        }
        synchronized (this.replyMonitor) {
            this.replyMonitor.notifyAll();
        }
        try {
            this.readerThread.join();
        } catch (Exception e5) {
        }
    }

    void resetServer() {
        this.serverIp = "";
        activeSelector.cachedServer = "";
    }
}
