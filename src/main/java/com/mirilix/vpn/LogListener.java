package com.mirilix.vpn;

public interface LogListener {
  public void onInfo(String message);
  public void onError(String message);
}
