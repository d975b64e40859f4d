package com.mirilix.vpn;

import android.content.Intent;

import org.json.JSONObject;
import org.junit.After;
import org.junit.Before;
import org.junit.BeforeClass;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ServiceController;
import org.robolectric.annotation.Config;
import org.robolectric.shadows.ShadowLog;

// Starts the service as Android does, against the stand-in server on 127.0.0.1
@RunWith(RobolectricTestRunner.class)
@Config(shadows = ShadowTunBuilder.class)
public abstract class VpnTestSupport {
    static StubServer server;
    ServiceController<MirilixVpnService> controller;

    @BeforeClass
    public static void startServer() throws Exception {
        if (server == null) {
            server = new StubServer("127.0.0.1", 10, 0, "us,-", "");
            server.start(0, 0, 0, 0);
        }
    }

    @Before
    public void forgetDevice() {
        ShadowTunBuilder.last = null;
    }

    @After
    public void stopService() {
        if (controller != null) {
            controller.destroy();
        }
    }

    static JSONObject config(int mode, int port) throws Exception {
        return new JSONObject().put("connection_mode", mode).put("server_port", port).put("node", "us")
                .put("app-version-code", 1).put("app-version-name", "1.0").put("app-version-xxxx", "test")
                .put("vpn_compression", "true").put("vpn_mtu_size", "1400");
    }

    MirilixVpnService startService(JSONObject config, String locationCode) {
        Intent intent = new Intent(RuntimeEnvironment.getApplication(), MirilixVpnService.class)
                .putExtra("config", config.toString()).putExtra("location_code", locationCode).putExtra("location_label", "Test");
        controller = Robolectric.buildService(MirilixVpnService.class, intent).create().startCommand(0, 1);
        return controller.get();
    }

    // Waits for a message of the service's log that starts with text
    static void awaitLog(String text, int seconds) throws InterruptedException {
        for (int i = 0; i < seconds * 10; i++) {
            for (ShadowLog.LogItem item : ShadowLog.getLogsForTag(MirilixVpnService.TAG)) {
                if (item.msg.startsWith(text)) {
                    return;
                }
            }
            Thread.sleep(100);
        }
        throw new AssertionError("no log '" + text + "' in " + ShadowLog.getLogsForTag(MirilixVpnService.TAG));
    }

    // Writes a packet at the device's far end and reads back what the server sent
    static byte[] echo(byte[] packet) throws Exception {
        ShadowTunBuilder tun = ShadowTunBuilder.last;
        tun.farEnd.getOutputStream().write(packet);
        tun.farEnd.setSoTimeout(10000);
        byte[] back = new byte[packet.length];
        StreamUtil.readFully(tun.farEnd.getInputStream(), back, 0, back.length);
        return back;
    }
}
