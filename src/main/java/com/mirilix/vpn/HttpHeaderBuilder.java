package com.mirilix.vpn;

import java.util.ArrayList;
import java.util.List;

public class HttpHeaderBuilder
{
    private List<HttpHeader> headers;
    
    public HttpHeaderBuilder() {
        this.headers = new ArrayList<HttpHeader>();
    }
    
    public String build() {
        StringBuilder builder = new StringBuilder();
        for (HttpHeader h : this.headers) {
            builder.append(String.format("%s: %s\r\n", h.name, h.value));
        }
        return builder.append("\r\n").toString();
    }
    
    public void addHeader(HttpHeader header) {
        this.headers.add(header);
    }
}
