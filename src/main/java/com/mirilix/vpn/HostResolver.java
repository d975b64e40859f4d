package com.mirilix.vpn;

import java.net.InetAddress;
import java.net.UnknownHostException;

public class HostResolver {
  final String hostName;
  String resolvedAddress = "";
  long resolvedAt = 0;

  public HostResolver(String name) {
    hostName = name;
  }

  public String resolveAddress() throws UnknownHostException {
    String newAddress;
    if (!resolvedAddress.equals("")) {
      newAddress = resolvedAddress;
    } else {
      newAddress = InetAddress.getByName(hostName).getHostAddress();
      resolvedAt = System.currentTimeMillis();
      resolvedAddress = newAddress;
    }
    return newAddress;
  }
}
