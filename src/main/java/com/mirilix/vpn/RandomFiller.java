package com.mirilix.vpn;

import java.security.NoSuchAlgorithmException;
import java.security.SecureRandom;

public class RandomFiller {
  private byte[] buffer;
  private SecureRandom random;
  
  public RandomFiller() {
    buffer = new byte[16];
    try {
      random = SecureRandom.getInstance("SHA1PRNG");
    } catch (NoSuchAlgorithmException e) {
      random = new SecureRandom();
    }
  }
  
  public void fillBuffer(byte[] buffer, int offset, int length) {
    if (length > this.buffer.length) {
      this.buffer = new byte[length];
    }
    random.nextBytes(this.buffer);
    System.arraycopy(this.buffer, 0, buffer, offset, length);
  }
}
