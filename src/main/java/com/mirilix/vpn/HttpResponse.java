package com.mirilix.vpn;

import java.util.HashMap;

public class HttpResponse {
    private String raw = "";
    private String connectionHeader = "";
    private String contentType = "";
    private String serverHeader = "";
    private int statusCode = 0;
    private String dateHeader = "";
    private String locationHeader = "";
    private String serverName = "";
    HashMap<String, String> headers = new HashMap();
    
    private HttpResponse(String rawHeaders) {
        this.raw = rawHeaders;
    }
    
    public static HttpResponse parse(String rawHeaders) {
        HttpResponse response = new HttpResponse(rawHeaders);
        response.parseHeaders();
        return response;
    }
    
    private void parseHeaders() {
        try {
            String[] parts = this.raw.split("\r\n", 2);
            if(parts.length > 1) {
                String[] headers = parts[1].replace("\r\n\r\n", "").split("\r\n");
                
                for(int i = 0; i < headers.length; ++i) {
                    String[] tokens = headers[i].split(": ");
                    this.headers.put(tokens[0], tokens[1]);
                }
            }
        } catch (Exception e) {}
    }
    
    public boolean hasBody() {
      boolean result = false;
      int length = 0;
      try {
        length = Integer.parseInt(getHeader("Content-Length"));
      } catch (NumberFormatException ex) {}
      if (length > 0) result = true;
      return result;
    }
    
    public int getContentLength() {
      if (!hasBody()) return 0;
      return Integer.parseInt(getHeader("Content-Length"));
    }
    
    public String getHeader(String header) {
      String value = headers.containsKey(header) ? headers.get(header) : "";
      if (value == null) value = "";
      return value;
    }
    
    @Override
    public String toString() {
        return this.raw;
    }
}
