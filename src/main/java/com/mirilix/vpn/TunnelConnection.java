package com.mirilix.vpn;

import android.util.Log;

import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.InetSocketAddress;
import java.net.Socket;
import java.nio.channels.SocketChannel;
import java.security.KeyManagementException;
import java.security.NoSuchAlgorithmException;

import org.json.JSONException;
import org.json.JSONObject;

public class TunnelConnection {
  private final ServerProfile config;
  private Socket socket;
  private InputStream inputStream;
  private OutputStream outputStream;
  private LogListener listener;
  HttpPayloadTunnel httpTunnel;
  HttpsTunnel sslTunnel;
  
  final int MODE_DIRECT = 0;
  final int MODE_HTTP = 1;
  final int MODE_SSL = 2;

  private SocketProtector protector = null;
  private final int timeoutMs = 30000;
  
  public TunnelConnection(ServerProfile config, SocketProtector protector) {
    this.config = config;
    this.protector = protector;
  }
  
  static void drainResponse(InputStream inputStream) throws IOException {
    String headers = StreamUtil.readHeaders(inputStream);
    System.out.println(headers);
    HttpResponse response = HttpResponse.parse(headers);
    if (response.hasBody()) {
      byte[] buffer = StreamUtil.readBytes(inputStream, response.getContentLength());
      System.out.println(new String(buffer));
    } else if (headers.toLowerCase().contains("transfer-encoding: chunked")) {
      while (true) {
        int length = StreamUtil.readLine(inputStream);
        if (length == 0) break;
        byte[] buffer = StreamUtil.readBytes(inputStream, length);
        System.out.println(new String(buffer));
      }
    }
  }
  
  static void checkProxyResponse(InputStream inputStream) throws IOException {
    String rawHeaders = StreamUtil.readHeaders(inputStream);
    Log.d("TAG", rawHeaders);
    int status = -1;
    String msg = "unknown reason";
    try {
      String statusLine = rawHeaders.split("\r\n")[0];
      int startIdx = statusLine.indexOf(' ') + 1;
      int endIdx = rawHeaders.indexOf(' ', startIdx);
      status = Integer.parseInt(rawHeaders.substring(startIdx, endIdx));
      msg = rawHeaders.substring(endIdx + 1);
    } catch (Exception e) {}
    if (status != 200) {
      throw new IOException("HTTP Proxy Error: " + msg);
    }
  }
  
  public void connect() throws IOException, KeyManagementException, NoSuchAlgorithmException, JSONException {
    JSONObject json = new JSONObject(config.config);
    int mode = json.optInt("connection_mode");
    String remoteHost = json.optString("server_host");
    int remotePort = json.optInt("server_port");
    boolean useProxy = json.optString("using_proxy").equals("1");
    String proxyHost = json.optString("proxy_host");
    int proxyPort = json.optInt("proxy_port");
    // http injection
    boolean useHeaders = json.optString("using_http_headers").equals("1");
    String headers = json.optString("http_headers");
    boolean serverResponse = false;
    if (!json.optString("http_inject_method").equals("")) {
        serverResponse = !json.optString("http_inject_method").equals("0");
    }
    // upstream/downstream
    int rangeStart = json.optInt("tune_get_min", 100000000);
    int rangeEnd = json.optInt("tune_get_max", 150000000);
    int uploadMin = json.optInt("tune_post_min", 100000000);
    int uploadMax = json.optInt("tune_post_max", 150000000);
    // advssl
    boolean advSslEnable = json.optString("using_advssl").equals("1");
    boolean advSslTruessl = json.optString("using_advssl_truessl").equals("1");
    boolean advSslSpoofssl = json.optString("using_advssl_spoofssl").equals("1");
    String advSslSpoofHost = json.optString("adv_ssl_spoofhost");
    int advSslSfoofPort = json.optInt("adv_ssl_spoofport");
    // read but not used by any mode
    boolean useMill = json.optString("using_mill").equals("1");
    String millFrontedHost = json.optString("mill_fronted_host");
    int millFrontedPort = json.optInt("mill_fronted_port", 443);
    String millOriginHost = json.optString("mill_origin_host");
   
    switch (mode) {
    case MODE_DIRECT:
      socket = SocketChannel.open().socket();
      if (protector != null) protector.protect(socket);
      String rawHeaders = "";
      if (!useProxy) { 
        proxyHost = remoteHost;
        proxyPort = remotePort;
      }
      // build custom headers
      if (useHeaders) {
        rawHeaders = headers
          .replace("[host]", remoteHost)
          .replace("[port]", ""+remotePort)
          .replace("[host_port]", remoteHost+":"+remotePort)
          .replace("[ua]", System.getProperty("http.agent"))
          .replace("[cr]", "\r")
          .replace("[lf]", "\n")
          .replace("[crlf]", "\r\n")
          .replace("[lfcr]", "\n\r");
      } else {
        if (useProxy) {
          rawHeaders +=
            String.format ("CONNECT %s:%s HTTP/1.1\r\n", remoteHost, remotePort) + "\r\n";
        } else {
          rawHeaders = "";
        }
      }
      Log.d("GEN_HEADERS", rawHeaders);
      socket.connect(new InetSocketAddress(proxyHost, proxyPort), timeoutMs);
      if (!rawHeaders.equals("")) {
        socket.getOutputStream().write(rawHeaders.getBytes());
        if (serverResponse) {
          drainResponse(socket.getInputStream());
        }
        checkProxyResponse(socket.getInputStream());
      }
      socket.setSoTimeout(5000);
      inputStream = socket.getInputStream();
      outputStream = socket.getOutputStream();
      
      break;
    case MODE_HTTP:
      httpTunnel = new HttpPayloadTunnel(remoteHost, remotePort, this.protector);
      if (useProxy) httpTunnel.setProxy(proxyHost, proxyPort);
      if (useHeaders) httpTunnel.setCustomHeaders(headers);
      httpTunnel.setHeadersEnabled(serverResponse);
      httpTunnel.setRangeStart(rangeStart);
      httpTunnel.setRangeEnd(rangeEnd);
      
      httpTunnel.setUploadMin(uploadMin);
      httpTunnel.setUploadMax(uploadMax);
      httpTunnel.start();
      
      inputStream = httpTunnel.getInputStream();
      outputStream = httpTunnel.getOutputStream();
      
      break;
    case MODE_SSL:
      sslTunnel = new HttpsTunnel(remoteHost, remotePort);
      sslTunnel.setListener(listener);
      sslTunnel.setProtector(protector);
      if (useProxy) sslTunnel.setRemoteAddress(proxyHost, proxyPort);
      // advssl
      if (advSslEnable) {
          sslTunnel.useFronting = advSslTruessl;
          sslTunnel.useLocalProxy = advSslSpoofssl;
          sslTunnel.sniHost = advSslSpoofHost;
          sslTunnel.sniPort = advSslSfoofPort;
      }
      sslTunnel.connect(timeoutMs);
      socket = sslTunnel.getTunnelSocket();
      if (protector != null) protector.protect(socket);
      inputStream = socket.getInputStream();
      outputStream = socket.getOutputStream();
      break;
    }
  }
  
  public void setListener(LogListener listener) {
    this.listener = listener;
  }
  
  public Socket getSocket() {
    return socket;
  }
  
  public InputStream getInputStream() {
    return inputStream;
  }
  
  public OutputStream getOutputStream() {
    return outputStream;
  }
  
  public void close() {
    try { socket.close(); } catch (Exception e) {}
    try { httpTunnel.closeSockets(); } catch (Exception e) {}
    try { sslTunnel.close(); } catch (Exception e) {}
  }
}
