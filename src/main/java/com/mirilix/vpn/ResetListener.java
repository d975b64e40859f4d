package com.mirilix.vpn;

public interface ResetListener {
  public void reset();
}
