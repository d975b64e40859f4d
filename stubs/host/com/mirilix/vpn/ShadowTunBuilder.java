// Stand-in for the tun device: a Robolectric shadow of VpnService.Builder. establish() has no kernel here, so it
// gives back one end of a loopback socket pair as the device; farEnd is the other end, where IP packets are
// written in and the server's packets read out. Reads block here, where Android's non-blocking tun gives 0.
// The builder's settings are kept for a look.
package com.mirilix.vpn;

import android.net.VpnService;
import android.os.ParcelFileDescriptor;

import java.io.FileDescriptor;
import java.io.IOException;
import java.net.InetSocketAddress;
import java.net.Socket;
import java.nio.channels.ServerSocketChannel;
import java.nio.channels.SocketChannel;
import java.util.ArrayList;
import java.util.List;

import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;
import org.robolectric.annotation.RealObject;

@Implements(VpnService.Builder.class)
public class ShadowTunBuilder {
    static volatile ShadowTunBuilder last;
    @RealObject VpnService.Builder builder;
    final List<String> addresses = new ArrayList<>();
    final List<String> routes = new ArrayList<>();
    final List<String> dnsServers = new ArrayList<>();
    int mtu;
    SocketChannel device;
    volatile Socket farEnd;

    @Implementation
    protected VpnService.Builder addAddress(String address, int prefix) {
        addresses.add(address + "/" + prefix);
        return builder;
    }

    @Implementation
    protected VpnService.Builder addRoute(String address, int prefix) {
        routes.add(address + "/" + prefix);
        return builder;
    }

    @Implementation
    protected VpnService.Builder addDnsServer(String address) {
        dnsServers.add(address);
        return builder;
    }

    @Implementation
    protected VpnService.Builder setMtu(int mtu) {
        this.mtu = mtu;
        return builder;
    }

    @Implementation
    protected ParcelFileDescriptor establish() throws IOException, ReflectiveOperationException {
        ServerSocketChannel server = ServerSocketChannel.open().bind(new InetSocketAddress("127.0.0.1", 0));
        device = SocketChannel.open(server.getLocalAddress());
        farEnd = server.accept().socket();
        server.close();
        // The channel's file descriptor (needs --add-opens java.base/sun.nio.ch)
        java.lang.reflect.Method getFD = device.getClass().getMethod("getFD");
        getFD.setAccessible(true);
        last = this;
        return new ParcelFileDescriptor((FileDescriptor) getFD.invoke(device)) {
            // As a closed tun device does, wake a blocked read
            @Override
            public void close() throws IOException {
                device.shutdownInput();
            }
        };
    }
}
