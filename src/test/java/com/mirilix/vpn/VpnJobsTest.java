package com.mirilix.vpn;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import java.io.BufferedReader;
import java.io.InputStreamReader;
import java.util.Arrays;
import java.util.Random;

import org.json.JSONObject;
import org.junit.Test;
import org.robolectric.shadows.ShadowLog;

// One test a job, through the service
public class VpnJobsTest extends VpnTestSupport {

    @Test
    public void connectLogsInAndSetsUpTheDevice() throws Exception {
        startService(config(0, server.tcpPort).put("vpn_google_dns", "true"), "us");
        awaitLog("connected", 20);
        ShadowTunBuilder tun = ShadowTunBuilder.last;
        assertTrue(tun.addresses.get(0).matches("10\\.8\\.0\\.\\d+/24"));
        String ip = tun.addresses.get(0).split("/")[0];
        assertTrue(tun.routes.containsAll(Arrays.asList(ip + "/32", "0.0.0.0/0")));
        assertEquals(1400, tun.mtu);
        assertEquals(Arrays.asList("8.8.8.8"), tun.dnsServers);
    }

    @Test
    public void trafficGoesBothWaysAndIsCounted() throws Exception {
        startService(config(0, server.tcpPort).put("vpn_compression", "false"), "us");
        awaitLog("connected", 20);
        byte[] packet = new byte[1200];
        new Random(1).nextBytes(packet);
        assertArrayEquals(packet, echo(packet));
        awaitLog("sent ", 5);
        awaitLog("received ", 5);
    }

    @Test
    public void unservedLocationGetsTheServersMessageAndIsClosed() throws Exception {
        MirilixVpnService service = startService(config(0, server.tcpPort), "zz");
        awaitLog("Location zz is not served here", 20);
        awaitLog("stopped", 10);
        assertTrue(service.tunnel.serverClosed);
    }

    @Test
    public void busyServerIsTriedUpToTheLimit() throws Exception {
        StubServer full = new StubServer("127.0.0.1", 0, 0, "us", "");
        full.start(0, 0, 0, 0);
        startService(config(0, full.tcpPort).put("node", "xx"), "us");
        awaitLog("Server Busy. Try again later", 30);
        // the first login and three more, each after asking the balancer again
        assertEquals(8, full.accepted.get());
    }

    @Test
    public void serverPingsAreAnswered() throws Exception {
        StubServer pinging = new StubServer("127.0.0.1", 10, 300, "us", "");
        pinging.start(0, 0, 0, 0);
        startService(config(0, pinging.tcpPort), "us");
        awaitLog("connected", 20);
        ShadowLog.clear();
        // well inside the client's own 5 s probe: only a pong is sent
        awaitLog("sent ", 2);
    }

    @Test
    public void silentServerTimesOut() throws Exception {
        Process process = new ProcessBuilder(System.getProperty("java.home") + "/bin/java", "-cp",
                System.getProperty("java.class.path"), StubServer.class.getName(), "0", "0", "0", "0").start();
        try {
            String[] ports = new BufferedReader(new InputStreamReader(process.getInputStream())).readLine().split(" ");
            startService(config(0, Integer.parseInt(ports[1])), "us");
            awaitLog("connected", 20);
            // the server hangs with the connection open
            new ProcessBuilder("kill", "-STOP", "" + process.pid()).start().waitFor();
            awaitLog("Connection timed out", 60);
        } finally {
            process.destroyForcibly();
        }
    }

    @Test
    public void directTransportThroughProxyWithCustomHeaders() throws Exception {
        System.setProperty("http.agent", "MirilixTest");
        startService(config(0, server.tcpPort).put("using_proxy", "1").put("proxy_host", "127.0.0.1")
                .put("proxy_port", server.proxyPort).put("using_http_headers", "1").put("http_inject_method", "1")
                .put("http_headers", "GET / HTTP/1.1[crlf]Host: [host][crlf]User-Agent: [ua][crlf][crlf]"
                        + "CONNECT [host_port] HTTP/1.1[crlf]Host: [host]:[port][crlf][crlf]"), "us");
        awaitLog("connected", 20);
        assertArrayEquals("direct".getBytes(), echo("direct".getBytes()));
    }

    @Test
    public void httpTransportCarriesTrafficOverSuccessivePosts() throws Exception {
        startService(config(1, server.httpPort).put("tune_post_min", 3000).put("tune_post_max", 3000), "us");
        awaitLog("connected", 20);
        byte[] packet = new byte[1500];
        new Random(2).nextBytes(packet);
        // more than one response body and one request body long
        for (int i = 0; i < 4; i++) {
            assertArrayEquals(packet, echo(packet));
        }
    }

    @Test
    public void sslTransportConnects() throws Exception {
        startService(config(2, server.tlsPort), "-");
        awaitLog("connected", 20);
        assertArrayEquals("tls".getBytes(), echo("tls".getBytes()));
    }

    @Test
    public void stopEndsTheTunnel() throws Exception {
        MirilixVpnService service = startService(config(0, server.tcpPort), "us");
        awaitLog("connected", 20);
        controller.destroy();
        controller = null;
        service.tunnelThread.join(10000);
        assertFalse(service.tunnelThread.isAlive());
        assertEquals(-1, ShadowTunBuilder.last.farEnd.getInputStream().read());
    }
}
