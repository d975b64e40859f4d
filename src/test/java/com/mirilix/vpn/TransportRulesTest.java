package com.mirilix.vpn;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.junit.Assert.fail;

import java.io.ByteArrayInputStream;
import java.io.IOException;
import java.net.ServerSocket;
import java.net.Socket;

import org.json.JSONObject;
import org.junit.Test;
import org.robolectric.shadows.ShadowLog;

public class TransportRulesTest extends VpnTestSupport {

    private void connectAndEcho(JSONObject config) throws Exception {
        ShadowLog.clear();
        startService(config, "us");
        awaitLog("connected", 20);
        assertArrayEquals("ping".getBytes(), echo("ping".getBytes()));
        controller.destroy();
        controller = null;
    }

    private JSONObject viaProxy(JSONObject config) throws Exception {
        return config.put("using_proxy", "1").put("proxy_host", "127.0.0.1").put("proxy_port", server.proxyPort);
    }

    @Test
    public void everyTransportConnectsWithAndWithoutTheProxy() throws Exception {
        connectAndEcho(viaProxy(config(0, server.tcpPort)));
        connectAndEcho(viaProxy(config(1, server.httpPort)));
        connectAndEcho(viaProxy(config(2, server.tlsPort)));
        JSONObject advSsl = config(2, server.tlsPort).put("using_advssl", "1").put("using_advssl_truessl", "1");
        connectAndEcho(new JSONObject(advSsl.toString()));
        connectAndEcho(viaProxy(new JSONObject(advSsl.toString())));
        // the spoofed SNI host is only named in the handshake: the in-app proxy answers without reaching it
        connectAndEcho(advSsl.put("using_advssl_spoofssl", "1").put("adv_ssl_spoofhost", "front.localhost").put("adv_ssl_spoofport", 443));
    }

    @Test
    public void proxyAnswersOtherThan200AreRefusedWithTheirReason() throws Exception {
        TunnelConnection.checkProxyResponse(new ByteArrayInputStream("HTTP/1.1 200 Connection established\r\n\r\n".getBytes()));
        try {
            TunnelConnection.checkProxyResponse(new ByteArrayInputStream("HTTP/1.1 403 Forbidden\r\n\r\n".getBytes()));
            fail();
        } catch (IOException e) {
            assertTrue(e.getMessage().startsWith("HTTP Proxy Error: Forbidden"));
        }
        int closedPort;
        try (ServerSocket s = new ServerSocket(0)) {
            closedPort = s.getLocalPort();
        }
        startService(viaProxy(config(0, closedPort)), "us");
        awaitLog("start: java.io.IOException: HTTP Proxy Error: Connection refused", 20);
    }

    @Test
    public void customHeadersFillTheirPlaceholders() throws Exception {
        System.setProperty("http.agent", "UA");
        try (ServerSocket proxy = new ServerSocket(0)) {
            ServerProfile profile = new ServerProfile();
            profile.config = config(0, 5).put("server_host", "127.0.0.1").put("using_proxy", "1")
                    .put("proxy_host", "127.0.0.1").put("proxy_port", proxy.getLocalPort()).put("using_http_headers", "1")
                    .put("http_headers", "CONNECT [host_port] HTTP/1.1[crlf]X: [host] [port] [ua] [cr]-[lf]-[lfcr][crlf][crlf]").toString();
            Thread proxyThread = new Thread(() -> {
                try (Socket s = proxy.accept()) {
                    String head = StreamUtil.readHeaders(s.getInputStream());
                    s.getOutputStream().write(("HTTP/1.1 200 OK\r\n\r\n" + head.replace("\r", "CR").replace("\n", "LF") + "\r\n\r\n").getBytes());
                } catch (IOException e) {
                }
            });
            proxyThread.start();
            TunnelConnection connection = new TunnelConnection(profile, null);
            connection.connect();
            String answer = StreamUtil.readHeaders(connection.getInputStream());
            assertEquals("CONNECT 127.0.0.1:5 HTTP/1.1CRLFX: 127.0.0.1 5 UA CR-LF-LFCRCRLFCRLF\r\n\r\n", answer);
        }
    }

    @Test
    public void httpResponseHeadersAndContentLength() {
        HttpResponse response = HttpResponse.parse("HTTP/1.1 200 OK\r\nContent-Length: 12\r\nConsumer-ID: abc\r\n\r\n");
        assertEquals("abc", response.getHeader("Consumer-ID"));
        assertTrue(response.hasBody());
        assertEquals(12, response.getContentLength());
        HttpResponse empty = HttpResponse.parse("HTTP/1.1 200 OK\r\nServer: x\r\n\r\n");
        assertEquals("", empty.getHeader("Consumer-ID"));
        assertEquals(false, empty.hasBody());
        assertEquals(0, empty.getContentLength());
    }

    @Test
    public void consumerIdSendsTheUpstreamToTheAddressItNames() throws Exception {
        StubServer first = new StubServer("127.0.0.1", 10, 0, "us", "127.0.0.2");
        first.start(0, 0, 0, 0);
        StubServer second = new StubServer("127.0.0.2", 10, 0, "us", "");
        second.start(0, 0, first.httpPort, 0);
        connectAndEcho(config(1, first.httpPort));
        assertTrue(second.accepted.get() > 0);
    }
}
