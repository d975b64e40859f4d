// Stand-in for Android starting the service: runs MirilixVpnService under Robolectric with the tun device stand-in.
// The profile comes from the JSON file -Dmirilix.profile (its location_code and location_label beside the settings);
// the device's far end is relayed to the first client of 127.0.0.1:-Dmirilix.tun.port, for IP packets in and out.
// When that client leaves, the service is destroyed.
package com.mirilix.vpn;

import android.content.Intent;

import java.net.InetAddress;
import java.net.ServerSocket;
import java.net.Socket;
import java.nio.file.Files;
import java.nio.file.Paths;

import org.json.JSONObject;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ServiceController;
import org.robolectric.annotation.Config;
import org.robolectric.shadows.ShadowLog;

@RunWith(RobolectricTestRunner.class)
@Config(shadows = ShadowTunBuilder.class)
public class VpnServiceHost {
    @Test
    public void run() throws Exception {
        ShadowLog.stream = System.err;
        // Android sets the user agent that the [ua] header placeholder names
        System.setProperty("http.agent", System.getProperty("http.agent", "Dalvik/2.1.0 (Linux; U; Android 15)"));
        JSONObject profile = new JSONObject(new String(Files.readAllBytes(Paths.get(System.getProperty("mirilix.profile")))));
        Intent intent = new Intent(RuntimeEnvironment.getApplication(), MirilixVpnService.class).putExtra("config", profile.toString())
                .putExtra("location_code", profile.getString("location_code")).putExtra("location_label", profile.getString("location_label"));
        ServiceController<MirilixVpnService> controller = Robolectric.buildService(MirilixVpnService.class, intent).create().startCommand(0, 1);
        while (ShadowTunBuilder.last == null && controller.get().tunnelThread.isAlive()) {
            Thread.sleep(100);
        }
        if (ShadowTunBuilder.last != null) {
            try (ServerSocket tun = new ServerSocket(Integer.getInteger("mirilix.tun.port", 0), 1, InetAddress.getByName("127.0.0.1"))) {
                System.err.println("tun device: 127.0.0.1:" + tun.getLocalPort());
                Socket client = tun.accept();
                Socket farEnd = ShadowTunBuilder.last.farEnd;
                LocalProxy.relay(farEnd.getInputStream(), client.getOutputStream(), client);
                client.getInputStream().transferTo(farEnd.getOutputStream());
            }
        }
        controller.destroy();
    }
}
