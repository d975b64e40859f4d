package com.mirilix.vpn;

import java.util.Base64;

// Header-safe text for the Cookie and Consumer-ID values of the HTTP transport
public class PayloadCodec {
    public static byte[] encode(byte[] data) {
        return Base64.getEncoder().encode(data);
    }

    public static byte[] decode(byte[] data) {
        return Base64.getDecoder().decode(data);
    }
}
