package com.mirilix.vpn;

import android.content.Intent;
import android.net.VpnService;
import android.util.Log;

// The start: Android starts this service with the profile in the intent's extras
public class MirilixVpnService extends VpnService implements BuilderProvider, SocketProtector, ConnectListener, LogListener, TrafficListener {
    static final String TAG = "MirilixVpn";
    VpnTunnel tunnel;
    Thread tunnelThread;

    @Override
    public int onStartCommand(Intent intent, int flags, int startId) {
        final ServerProfile profile = new ServerProfile();
        profile.config = intent.getStringExtra("config");
        profile.locationCode = intent.getStringExtra("location_code");
        profile.locationLabel = intent.getStringExtra("location_label");
        tunnel = new VpnTunnel();
        tunnel.setBuilderProvider(this);
        tunnel.setProtector(this);
        tunnel.setStateListener(this);
        tunnel.setStatusListener(this);
        tunnel.setTrafficListener(this);
        tunnelThread = new Thread(new Runnable() {
            @Override
            public void run() {
                try {
                    // Lost connections and busy servers are tried again, until stopped or closed by the server
                    do {
                        tunnel.start(profile);
                    } while (!tunnel.stopped && !tunnel.serverClosed);
                } catch (Exception e) {
                    Log.e(TAG, "start: " + e);
                }
                Log.i(TAG, "stopped");
            }
        });
        tunnelThread.start();
        return START_NOT_STICKY;
    }

    @Override
    public void onDestroy() {
        if (tunnel != null) {
            tunnel.stopped = true;
            tunnel.stop();
        }
        super.onDestroy();
    }

    @Override
    public Builder createBuilder() {
        return new Builder();
    }

    @Override
    public void onConnected() {
        Log.i(TAG, "connected");
    }

    @Override
    public void onInfo(String message) {
        Log.i(TAG, message);
    }

    @Override
    public void onError(String message) {
        Log.e(TAG, message);
    }

    @Override
    public void onBytesSent(long bytes) {
        Log.v(TAG, "sent " + bytes);
    }

    @Override
    public void onBytesReceived(long bytes) {
        Log.v(TAG, "received " + bytes);
    }
}
