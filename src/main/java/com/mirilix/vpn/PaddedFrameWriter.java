package com.mirilix.vpn;

public class PaddedFrameWriter {
  byte[] buffer;
  
  private static RandomFiller rng = new RandomFiller();
  PacketBuffer target;
  
  public PaddedFrameWriter(PacketBuffer packetBuffer) {
    buffer = new byte[4];
    target = packetBuffer;
  }
  
  public void resetCounter() {
    target.index = 5;
  }
  
  void writePadding(int blockSize) {
    int blockPad = blockSize;
    int needed = target.index;
    int fullyEncSize = blockPad - 1;
    int padlen = -needed & fullyEncSize;
    if (padlen < blockPad) 
      padlen += blockPad;
    blockPad = needed + padlen - 4;
    
    buffer[0] = (byte) (blockPad >>> 24);
    buffer[1] = (byte) (blockPad >>> 16);
    buffer[2] = (byte) (blockPad >>> 8);
    buffer[3] = (byte) (blockPad);
    
    System.arraycopy(buffer, 0, target.buffer, 0, 4);
    target.buffer[4] = (byte) padlen;
    synchronized (rng) {
      rng.fillBuffer(target.buffer, target.index, padlen);
    }
    target.advance(padlen);
  }
}
