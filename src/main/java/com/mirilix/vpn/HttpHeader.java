package com.mirilix.vpn;

public class HttpHeader
{
    final String name;
    final String value;
    public HttpHeader(String name, String value) {
        this.name = name;
        this.value = value;
    }
}
