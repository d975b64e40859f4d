package com.mirilix.vpn;

import java.math.BigInteger;
import java.security.SecureRandom;

public class RandomToken {
    private static SecureRandom random = new SecureRandom();

    public String nextToken() {
        return new BigInteger(130, random).toString(32);
    }
}
