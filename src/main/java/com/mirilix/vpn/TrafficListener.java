package com.mirilix.vpn;

public interface TrafficListener {
  public void onBytesSent(long bytes);
  public void onBytesReceived(long bytes);
}
