package com.mirilix.vpn;

public interface ConnectListener {
  public void onConnected();
}
