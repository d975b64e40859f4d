package com.mirilix.vpn;

import static org.junit.Assert.assertEquals;

import org.junit.Test;

public class ServerSelectorTest extends VpnTestSupport {

    private ServerProfile profile(String node) throws Exception {
        ServerProfile p = new ServerProfile();
        p.config = config(0, server.tcpPort).put("node", node).toString();
        return p;
    }

    @Test
    public void nodeXxGetsTheBalancersServerOnceWithALimitOfThree() throws Exception {
        ServerSelector selector = new ServerSelector("127.0.0.1", "localhost");
        int asked = server.accepted.get();
        assertEquals("127.0.0.1", selector.selectServer(profile("xx")));
        assertEquals("127.0.0.1", selector.selectServer(profile("xx")));
        assertEquals(3, selector.connectionLimit);
        assertEquals(asked + 1, server.accepted.get());
    }

    @Test
    public void nodeHostsAreUsedInTurnUntilReset() throws Exception {
        ServerSelector selector = new ServerSelector("localhost", "127.0.0.1");
        int asked = server.accepted.get();
        assertEquals("127.0.0.1", selector.selectServer(profile("us")));
        assertEquals("localhost", selector.selectServer(profile("us")));
        assertEquals("127.0.0.1", selector.selectServer(profile("us")));
        assertEquals(10, selector.connectionLimit);
        assertEquals(asked + 1, server.accepted.get());
        selector.reset();
        assertEquals("localhost", selector.selectServer(profile("us")));
        assertEquals(asked + 2, server.accepted.get());
    }
}
