package com.mirilix.vpn;

import java.io.IOException;
import java.net.InetSocketAddress;
import java.net.Proxy;
import java.net.Socket;
import java.net.URL;
import java.nio.channels.SocketChannel;
import java.security.KeyManagementException;
import java.security.NoSuchAlgorithmException;

import javax.net.ssl.HostnameVerifier;
import javax.net.ssl.HttpsURLConnection;
import javax.net.ssl.SSLSession;
import javax.net.ssl.SSLSocket;
import javax.net.ssl.SSLSocketFactory;

public class HttpsTunnel {
    HttpsURLConnection connection;
    private SocketProtector protector;
    String sniHost;
    int sniPort;
    String serverHost;
    int serverPort;
    private LogListener listener;
    private String originHost;
    private int originPort;
    Socket socket;
    private String targetHost;
    private int targetPort;
    private Socket tunnelSocket;
    private boolean useProxyTarget = false;
    boolean useLocalProxy = false;
    boolean useFronting = false;
    private static LocalProxy localProxy;

    static {
        try {
            localProxy = new LocalProxy("127.0.0.1", 0, true);
            localProxy.start();
        } catch (Exception e) {
        }
    }

    public HttpsTunnel(String origin, int port) {
        originHost = origin;
        originPort = port;
        targetHost = origin;
        targetPort = port;
        serverHost = origin;
        serverPort = port;
    }

    private void openConnection(String host, int port, SSLSocketFactory factory) throws IOException {
        URL url = new URL("https", host, port, "/");
        if (useLocalProxy && localProxy.isRunning()) {
            connection = (HttpsURLConnection) url.openConnection(new Proxy(Proxy.Type.HTTP, new InetSocketAddress("127.0.0.1", localProxy.getPort())));
        } else {
            connection = (HttpsURLConnection) url.openConnection();
        }
        // The connected host may differ from the certificate name, so any host name is accepted
        connection.setHostnameVerifier(new HostnameVerifier() {
            @Override
            public boolean verify(String hostname, SSLSession session) {
                return true;
            }
        });
        connection.setSSLSocketFactory(factory);
        connection.connect();
    }

    public Socket getTunnelSocket() {
        return tunnelSocket;
    }

    public void connect(int timeout) throws IOException, KeyManagementException, NoSuchAlgorithmException {
        TrustAllSocketFactory factory = new TrustAllSocketFactory();
        if (useProxyTarget) {
            String connectLine;
            String requestString;
            socket = SocketChannel.open().socket();
            if (protector != null) {
                protector.protect(socket);
            }
            connectLine = "" + String.format("CONNECT %s:%s HTTP/1.1\r\nHost: %s\r\n", new Object[]{originHost, originPort, originHost});
            requestString = connectLine + "\r\n";
            socket.connect(new InetSocketAddress(targetHost, targetPort), timeout);
            socket.getOutputStream().write(requestString.getBytes());
            TunnelConnection.checkProxyResponse(socket.getInputStream());
            socket.setSoTimeout(5000);
            factory.setProxySocket(socket);
            if (useFronting) {
                if (useLocalProxy) {
                    openConnection(sniHost, sniPort, factory);
                } else {
                    openConnection(targetHost, targetPort, factory);
                }
            } else {
                ((SSLSocket) factory.createSocket(socket, targetHost, targetPort, true)).startHandshake();
            }
        } else if (useFronting) {
            if (useLocalProxy) {
                factory.setSpoofHost(targetHost);
                factory.setSpoofPort(targetPort);
                openConnection(sniHost, sniPort, factory);
            } else {
                openConnection(targetHost, targetPort, factory);
            }
        } else {
            ((SSLSocket) factory.createSocket(targetHost, targetPort)).startHandshake();
        }
        tunnelSocket = factory.getSocket();
    }

    public void setListener(LogListener listener) {
        this.listener = listener;
    }

    public void setProtector(SocketProtector p) {
        protector = p;
    }

    public void setRemoteAddress(String host, int port) {
        useProxyTarget = true;
        targetHost = host;
        targetPort = port;
    }

    void close() {
        try {
            connection.disconnect();
        } catch (Exception e) {
        }
        try {
            tunnelSocket.close();
        } catch (Exception e2) {
        }
        try {
            socket.close();
        } catch (Exception e3) {
        }
    }
}
