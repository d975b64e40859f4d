package com.mirilix.vpn;

public class ServerProfile {
    // The profile's settings as JSON: connection_mode, server_host, server_port, proxy and header options...
    public String config;
    public String locationCode;
    public String locationLabel;
}
