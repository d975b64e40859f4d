package com.mirilix.vpn;

import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.InetAddress;
import java.net.InetSocketAddress;
import java.net.ServerSocket;
import java.net.Socket;

// An HTTP proxy for CONNECT requests. With answerOnly it answers 200 without reaching the target:
// on the spoofed SNI path the caller drops this connection and opens its own (TrustAllSocketFactory).
public class LocalProxy implements Runnable {
    private final String host;
    private final int port;
    private final boolean answerOnly;
    private ServerSocket server;

    public LocalProxy(String host, int port, boolean answerOnly) {
        this.host = host;
        this.port = port;
        this.answerOnly = answerOnly;
    }

    public void start() throws IOException {
        server = new ServerSocket(port, 50, InetAddress.getByName(host));
        Thread t = new Thread(this);
        t.setDaemon(true);
        t.start();
    }

    public boolean isRunning() {
        return server != null && !server.isClosed();
    }

    public int getPort() {
        return server.getLocalPort();
    }

    @Override
    public void run() {
        while (isRunning()) {
            try {
                final Socket client = server.accept();
                new Thread(new Runnable() {
                    @Override
                    public void run() {
                        serve(client);
                    }
                }).start();
            } catch (IOException e) {
            }
        }
    }

    private void serve(Socket client) {
        try {
            String target = StreamUtil.readHeaders(client.getInputStream()).split(" ")[1];
            if (answerOnly) {
                client.getOutputStream().write("HTTP/1.1 200 Connection established\r\n\r\n".getBytes());
            } else {
                int colon = target.lastIndexOf(':');
                open(client, target.substring(0, colon), Integer.parseInt(target.substring(colon + 1)), null);
            }
        } catch (Exception e) {
            try {
                client.close();
            } catch (IOException e2) {
            }
        }
    }

    // Joins client to host:port both ways. first goes to the target; without it the client is answered 200.
    // A target that can't be reached is answered 502 with the reason.
    static void open(Socket client, String host, int port, byte[] first) throws IOException {
        OutputStream out = client.getOutputStream();
        Socket target = new Socket();
        try {
            target.connect(new InetSocketAddress(host, port), 30000);
        } catch (IOException e) {
            out.write(("HTTP/1.1 502 " + e.getMessage() + "\r\n\r\n").getBytes());
            client.close();
            return;
        }
        if (first == null) {
            out.write("HTTP/1.1 200 Connection established\r\n\r\n".getBytes());
            out.flush();
        } else {
            target.getOutputStream().write(first);
        }
        relay(target.getInputStream(), out, client);
        relay(client.getInputStream(), target.getOutputStream(), target);
    }

    // Copies in to out on a thread of its own, and closes toClose when in ends
    static void relay(final InputStream in, final OutputStream out, final Socket toClose) {
        Thread t = new Thread(new Runnable() {
            @Override
            public void run() {
                byte[] buf = new byte[16384];
                try {
                    for (int n; (n = in.read(buf)) > 0; ) {
                        out.write(buf, 0, n);
                        out.flush();
                    }
                } catch (IOException e) {
                }
                try {
                    toClose.close();
                } catch (IOException e) {
                }
            }
        });
        t.setDaemon(true);
        t.start();
    }
}
