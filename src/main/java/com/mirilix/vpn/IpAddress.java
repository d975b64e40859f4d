package com.mirilix.vpn;

import java.net.InetAddress;

public class IpAddress implements Comparable
{
    private final int address;
    private final String text;
    
    public IpAddress(int addr) {
        super();
        this.address = addr;
        this.text = this.toString();
    }
    
    public IpAddress(String addr) {
        super();
        this.text = addr;
        final String[] parts = addr.split("\\.");
        if (parts.length != 4) {
            throw new IllegalArgumentException();
        }
        final int value = Integer.parseInt(parts[0], 10) << 24 & 0xFF000000
                | Integer.parseInt(parts[1], 10) << 16 & 0xFF0000
                | Integer.parseInt(parts[2], 10) << 8 & 0xFF00;
        this.address = (Integer.parseInt(parts[3], 10) & 0xFF | value);
    }
    
    public int asInt() {
        return this.address;
    }
    
    public int getOctet(final int index) {
        if (index < 0 || index >= 4) {
            throw new IndexOutOfBoundsException();
        }
        return this.address >> index * 8 & 0xFF;
    }
    
    @Override
    public int compareTo(final Object other) {
        int result = 0;
        byte[] left = new byte[1];
        byte[] right = new byte[1];
        try {
            left = InetAddress.getByName(toString()).getAddress();
            right = InetAddress.getByName(other.toString()).getAddress();
        } catch(Exception e) {}
        if (left.length < right.length) {
            result = -1;
        } else {
            if (left.length <= right.length) {
                for (int i = 0; i < left.length; i++) {
                    final int leftValue = left[i] & 0xFF;
                    final int rightValue = right[i] & 0xFF;
                    if (leftValue != rightValue) {
                        return (leftValue < rightValue) ? -1 : 1;
                    }
                }
                return result;
            }
            result = 1;
        }
        return result;
    }
    
    @Override
    public boolean equals(final Object obj) {
        return obj instanceof IpAddress && this.address == ((IpAddress)obj).address;
    }
    
    @Override
    public int hashCode() {
        return this.address;
    }
    
    @Override
    public String toString() {
        final StringBuilder sb = new StringBuilder();
        int i = 3;
        while (i >= 0) {
            sb.append(this.getOctet(i));
            if (i != 0) {
                sb.append(".");
            }
            --i;
        }
        return sb.toString();
    }
}
