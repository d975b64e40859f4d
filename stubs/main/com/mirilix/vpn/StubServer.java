// Stand-in for the VPN server, its load balancer and an HTTP proxy, all on this machine.
// Frames over TCP, over TLS (a self-signed certificate made with the JDK's keytool) and over the HTTP transport;
// an HTTP proxy for CONNECT and for absolute-URI requests.
// java com.mirilix.vpn.StubServer TCP_PORT TLS_PORT HTTP_PORT PROXY_PORT [MAX_SESSIONS [PING_SECONDS [LOCATIONS [CONSUMER_ID]]]]
package com.mirilix.vpn;

import com.compression.codec.Codec;
import com.compression.codec.CompressionCodec;

import java.io.File;
import java.io.FileInputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.InetAddress;
import java.net.ServerSocket;
import java.net.Socket;
import java.security.KeyStore;
import java.util.Arrays;
import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.LinkedBlockingQueue;
import java.util.concurrent.TimeUnit;
import java.util.concurrent.atomic.AtomicInteger;

import javax.net.ssl.KeyManagerFactory;
import javax.net.ssl.SSLContext;

import org.json.JSONArray;
import org.json.JSONObject;

public class StubServer {
    // HTTP transport sessions by Cookie key; shared by the servers of one process, as behind a balancer
    static final Map<String, HttpSession> httpSessions = new ConcurrentHashMap<>();
    static final int BODY_LENGTH = 4096;
    final String bindHost;
    final int maxSessions;
    final int pingMillis;
    final String locations;
    final String consumerId;
    final AtomicInteger sessions = new AtomicInteger();
    final AtomicInteger accepted = new AtomicInteger();
    int tcpPort, tlsPort, httpPort, proxyPort;

    public StubServer(String bindHost, int maxSessions, int pingMillis, String locations, String consumerId) {
        this.bindHost = bindHost;
        this.maxSessions = maxSessions;
        this.pingMillis = pingMillis;
        this.locations = locations;
        this.consumerId = consumerId;
    }

    public static void main(String[] args) throws Exception {
        StubServer s = new StubServer("127.0.0.1", args.length > 4 ? Integer.parseInt(args[4]) : 10,
                args.length > 5 ? Integer.parseInt(args[5]) * 1000 : 0, args.length > 6 ? args[6] : "us,-", args.length > 7 ? args[7] : "");
        s.start(Integer.parseInt(args[0]), Integer.parseInt(args[1]), Integer.parseInt(args[2]), Integer.parseInt(args[3]));
        System.out.println("tcp " + s.tcpPort + " tls " + s.tlsPort + " http " + s.httpPort + " proxy " + s.proxyPort);
    }

    public void start(int tcp, int tls, int http, int proxy) throws Exception {
        tcpPort = listen(new ServerSocket(tcp, 50, InetAddress.getByName(bindHost)), this::frameSession);
        tlsPort = listen(selfSignedContext().getServerSocketFactory().createServerSocket(tls, 50, InetAddress.getByName(bindHost)), this::frameSession);
        httpPort = listen(new ServerSocket(http, 50, InetAddress.getByName(bindHost)), this::httpRequest);
        proxyPort = listen(new ServerSocket(proxy, 50, InetAddress.getByName(bindHost)), this::proxyRequest);
    }

    static SSLContext selfSignedContext() throws Exception {
        File store = File.createTempFile("stub", ".p12");
        store.delete();
        store.deleteOnExit();
        Process keytool = new ProcessBuilder(System.getProperty("java.home") + "/bin/keytool", "-genkeypair", "-keyalg", "RSA",
                "-alias", "stub", "-dname", "CN=localhost", "-storetype", "PKCS12", "-keystore", store.getPath(),
                "-storepass", "stubpass", "-keypass", "stubpass").inheritIO().start();
        keytool.waitFor();
        KeyStore ks = KeyStore.getInstance("PKCS12");
        ks.load(new FileInputStream(store), "stubpass".toCharArray());
        KeyManagerFactory kmf = KeyManagerFactory.getInstance(KeyManagerFactory.getDefaultAlgorithm());
        kmf.init(ks, "stubpass".toCharArray());
        SSLContext ctx = SSLContext.getInstance("TLS");
        ctx.init(kmf.getKeyManagers(), null, null);
        return ctx;
    }

    interface Handler {
        void handle(Socket s) throws Exception;
    }

    private int listen(final ServerSocket server, final Handler handler) {
        Thread t = new Thread(() -> {
            while (true) {
                try {
                    final Socket s = server.accept();
                    accepted.incrementAndGet();
                    new Thread(() -> {
                        try {
                            handler.handle(s);
                        } catch (Exception e) {
                        }
                    }).start();
                } catch (IOException e) {
                    return;
                }
            }
        });
        t.start();
        return server.getLocalPort();
    }

    void frameSession(Socket s) throws Exception {
        try {
            session(s.getInputStream(), s.getOutputStream(), s.getLocalAddress().getHostAddress());
        } finally {
            close(s);
        }
    }

    static void close(Socket s) {
        try {
            s.close();
        } catch (IOException e) {
        }
    }

    // One client session of frames: balancer handshake (1) or login (3) and what follows
    void session(InputStream in, OutputStream out, String localAddress) throws Exception {
        Frames f = new Frames(in, out);
        boolean loggedIn = false;
        try {
            while (true) {
                PacketBuffer buf = f.read();
                int cmd = buf.getCommand() & 255;
                if (cmd == 1) {
                    String node = new JSONObject(new String(buf.getString())).optString("node");
                    String reply = node.equals("xx") ? localAddress
                            : new JSONObject().put(node, new JSONArray().put(localAddress).put("localhost")).toString();
                    f.send(1, 0, reply.getBytes(), maxSessions);
                    return;
                } else if (cmd == 3) {
                    String code = new String(buf.getString());
                    buf.getString();
                    buf.getInt();
                    buf.getString();
                    buf.getString();
                    JSONObject settings = new JSONObject(new String(buf.getString()));
                    if (!Arrays.asList(locations.split(",")).contains(code)) {
                        f.send(14, 0, ("Location " + code + " is not served here").getBytes(), null);
                        f.send(15, -1, null, null);
                        return;
                    }
                    if (sessions.incrementAndGet() > maxSessions) {
                        sessions.decrementAndGet();
                        f.send(16, -1, null, null);
                        return;
                    }
                    loggedIn = true;
                    f.send(9, 0, ("10.8.0." + (2 + sessions.get()) + ",24").getBytes(), null);
                    f.compress = settings.optString("vpn_compression").equals("true");
                    if (pingMillis > 0) {
                        f.startPings(pingMillis);
                    }
                } else if (cmd == 20) {
                    buf.getInt();
                    byte[] packet = buf.getString();
                    f.send(20, packet.length, packet, null);
                } else if (cmd == 24) {
                    f.send(25, -1, null, null);
                }
            }
        } finally {
            f.closed = true;
            if (loggedIn) {
                sessions.decrementAndGet();
            }
        }
    }

    // Frames as the client reads and writes them, compressed while compress is on
    static class Frames {
        final InputStream in;
        final OutputStream out;
        final Codec inflater = new CompressionCodec();
        final Codec deflater = new CompressionCodec();
        volatile boolean compress = true;
        volatile boolean closed;

        Frames(InputStream in, OutputStream out) {
            this.in = in;
            this.out = out;
            inflater.init(0, 0);
            deflater.init(1, 6);
        }

        PacketBuffer read() throws IOException {
            PacketBuffer buf = new PacketBuffer(8);
            StreamUtil.readFully(in, buf.buffer, 0, 8);
            int rest = buf.getInt() - 4;
            if (rest < 0 || rest % 8 != 0 || rest > 262144) {
                throw new IOException("Corrupt frame");
            }
            buf.buffer = Arrays.copyOf(buf.buffer, 8 + rest);
            StreamUtil.readFully(in, buf.buffer, 8, rest);
            if (compress) {
                int[] len = {8 + rest - 5 - buf.buffer[4]};
                byte[] inflated = inflater.uncompress(buf.buffer, 5, len);
                buf.buffer = inflated != null ? inflated : buf.buffer;
            }
            return buf;
        }

        // A frame of cmd; with a string field: (int, byte, byte), value for cmd 20, the string; then last when given
        synchronized void send(int cmd, int value, byte[] text, Integer last) throws IOException {
            PacketBuffer buf = new PacketBuffer();
            PaddedFrameWriter w = new PaddedFrameWriter(buf);
            w.resetCounter();
            buf.putByte((byte) cmd);
            if (text != null) {
                buf.putInt(0);
                buf.putByte((byte) 0);
                buf.putByte((byte) 0);
                if (cmd == 20) {
                    buf.putInt(value);
                }
                buf.putInt(text.length);
                for (byte b : text) {
                    buf.putByte(b);
                }
            }
            if (last != null) {
                buf.putInt(last);
            }
            if (compress) {
                int[] len = {buf.index};
                buf.buffer = deflater.compress(buf.buffer, 5, len);
                buf.index = len[0];
            }
            w.writePadding(8);
            out.write(buf.buffer, 0, buf.index);
            out.flush();
        }

        void startPings(final int millis) {
            Thread t = new Thread(() -> {
                try {
                    while (!closed) {
                        Thread.sleep(millis);
                        send(24, -1, null, null);
                    }
                } catch (Exception e) {
                }
            });
            t.setDaemon(true);
            t.start();
        }
    }

    // HTTP transport: the downstream POST (key.html) gets the server's bytes as its body, the upstream POST (key.cgi) carries the client's
    void httpRequest(Socket s) throws Exception {
        InputStream in = s.getInputStream();
        HttpResponse request = HttpResponse.parse(StreamUtil.readHeaders(in));
        String file = new String(PayloadCodec.decode(request.getHeader("Cookie").getBytes()));
        String key = file.substring(0, file.lastIndexOf('.'));
        HttpSession session = httpSessions.computeIfAbsent(key, k -> new HttpSession(k, s.getLocalAddress().getHostAddress()));
        if (file.endsWith(".cgi")) {
            session.upstream.put(in);
        } else {
            String head = "HTTP/1.1 200 OK\r\nContent-Length: " + BODY_LENGTH + "\r\n"
                    + (consumerId.equals("") ? "" : "Consumer-ID: " + new String(PayloadCodec.encode(consumerId.getBytes())) + "\r\n") + "\r\n";
            session.downstream.next(s, head);
        }
    }

    class HttpSession implements Runnable {
        final LinkedBlockingQueue<InputStream> upstream = new LinkedBlockingQueue<>();
        final Downstream downstream = new Downstream();
        final String key;
        final String localAddress;

        HttpSession(String key, String localAddress) {
            this.key = key;
            this.localAddress = localAddress;
            new Thread(this).start();
        }

        @Override
        public void run() {
            try {
                session(new InputStream() {
                    InputStream current;

                    @Override
                    public int read() throws IOException {
                        byte[] b = new byte[1];
                        return read(b, 0, 1) < 0 ? -1 : b[0] & 255;
                    }

                    @Override
                    public int read(byte[] b, int off, int len) throws IOException {
                        while (true) {
                            if (current == null) {
                                try {
                                    current = upstream.poll(60, TimeUnit.SECONDS);
                                } catch (InterruptedException e) {
                                }
                                if (current == null) {
                                    return -1;
                                }
                            }
                            int n = -1;
                            try {
                                n = current.read(b, off, len);
                            } catch (IOException e) {
                            }
                            if (n > 0) {
                                return n;
                            }
                            current = null;
                        }
                    }
                }, downstream, localAddress);
            } catch (Exception e) {
            }
            httpSessions.remove(key);
            downstream.close();
        }
    }

    // The server's bytes, written into one downstream response after another, each BODY_LENGTH long
    static class Downstream extends OutputStream {
        Socket socket;
        int remaining;
        boolean closed;

        synchronized void next(Socket s, String head) throws IOException {
            s.getOutputStream().write(head.getBytes());
            socket = s;
            remaining = BODY_LENGTH;
            notifyAll();
        }

        @Override
        public void write(int b) throws IOException {
            write(new byte[] {(byte) b}, 0, 1);
        }

        @Override
        public synchronized void write(byte[] b, int off, int len) throws IOException {
            while (len > 0) {
                while (socket == null) {
                    if (closed) {
                        throw new IOException("closed");
                    }
                    try {
                        wait(1000);
                    } catch (InterruptedException e) {
                    }
                }
                int n = Math.min(len, remaining);
                socket.getOutputStream().write(b, off, n);
                off += n;
                len -= n;
                remaining -= n;
                if (remaining == 0) {
                    StubServer.close(socket);
                    socket = null;
                }
            }
        }

        @Override
        public synchronized void close() {
            closed = true;
            if (socket != null) {
                StubServer.close(socket);
            }
        }
    }

    // The HTTP proxy: CONNECT (200 and relay, 502 with the reason when the target can't be reached), absolute-URI
    // requests forwarded (without a port: this server's HTTP port, standing in for port 80), others answered 400
    void proxyRequest(Socket s) throws IOException {
        InputStream in = s.getInputStream();
        OutputStream out = s.getOutputStream();
        while (true) {
            String head = StreamUtil.readHeaders(in);
            String[] line = head.split(" ");
            if (line.length < 2) {
                close(s);
                return;
            }
            String target = line[1];
            if (!line[0].equals("CONNECT") && !target.startsWith("http://")) {
                String body = "Not a proxy request: " + head.split("\r\n")[0];
                out.write(("HTTP/1.1 400 Bad Request\r\nContent-Length: " + body.length() + "\r\n\r\n" + body).getBytes());
                continue;
            }
            if (target.startsWith("http://")) {
                target = target.substring(7, target.indexOf('/', 7));
            }
            int colon = target.lastIndexOf(':');
            LocalProxy.open(s, colon < 0 ? target : target.substring(0, colon),
                    colon < 0 ? httpPort : Integer.parseInt(target.substring(colon + 1)), line[0].equals("CONNECT") ? null : head.getBytes());
            return;
        }
    }
}
