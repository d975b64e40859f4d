package com.mirilix.vpn;

import android.util.Log;

import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.InetSocketAddress;
import java.net.Socket;
import java.nio.channels.SocketChannel;
import java.util.Random;

public class HttpPayloadTunnel {
  private static RandomToken keyGenerator = new RandomToken();
  private static boolean cookieEnabled;
  public String hostHeader;
  static {
    System.setProperty("http.keepAlive", "false");
    cookieEnabled = true;
  }
  private String host;
  private int port;
  private String proxyHost;
  private int proxyPort;
  private String sessionKey;
  private TunnelInputStream readStream;
  private TunnelOutputStream writeStream;
  private Socket uploadSocket;
  private Socket downloadSocket;
  private InputStream uploadInput;
  private OutputStream uploadOutput;
  private int timeout;
  private SocketProtector protector;
  private boolean absoluteUri;
  private boolean defaultPort;
  int rangeStart;
  int rangeEnd;
  int uploadMin;
  int uploadMax;
  
  protected String customHeaders;
  boolean headersEnabled;
  HostResolver resolver;
  
  public HttpPayloadTunnel(String host, int port, SocketProtector protector) {
    this.hostHeader = "";
    this.sessionKey = HttpPayloadTunnel.keyGenerator.nextToken();
    this.timeout = 30000;
    this.protector = null;
    this.absoluteUri = false;
    this.defaultPort = true;
    this.rangeStart = 100000000;
    this.rangeEnd = 150000000;
    this.uploadMin = 100000000;
    this.uploadMax = 150000000;
    this.customHeaders = "";
    this.headersEnabled = false;
    this.host = host;
    this.port = port;
    this.proxyHost = host;
    this.proxyPort = port;
    this.protector = protector;
  }
  
  private void sendUploadRequest() throws IOException {
    String sessionFile = sessionKey + ".html";
    
    String headers;
    if (customHeaders.equals("")) {
      String localUri = "/" + (cookieEnabled ? "" : sessionFile);
      String fmtRequestLine = "POST" + " %s HTTP/1.1\r\n";
      String uri = String.format(fmtRequestLine, absoluteUri ? "http://" + host + (defaultPort ? "" : (":" + port)) + localUri : localUri);
      HttpHeaderBuilder builder = new HttpHeaderBuilder();
      String host = hostHeader.equals("") ? this.host : hostHeader;
      builder.addHeader(new HttpHeader("Host", host));
      builder.addHeader(new HttpHeader("Content-Length", "0"));
      builder.addHeader(new HttpHeader("Range", "bytes=" + rangeStart + "-" + rangeEnd));
      if (cookieEnabled) {
        builder.addHeader(new HttpHeader("Cookie", new String(PayloadCodec.encode(sessionFile.getBytes()))));
      }
      builder.addHeader(new HttpHeader("Connection", "close"));
      headers = uri + builder.build();
    } else {
      headers = this.customHeaders
          .replace("[host]", host)
          .replace("[port]", ""+port)
          .replace("[host_port]", host+":"+port)
          .replace("[ua]", System.getProperty("http.agent"))
          .replace("[cr]", "\r")
          .replace("[lf]", "\n")
          .replace("[crlf]", "\r\n")
          .replace("[lfcr]", "\n\r");
      HttpHeaderBuilder builder = new HttpHeaderBuilder();
      builder.addHeader(new HttpHeader("Content-Length", "0"));
      builder.addHeader(new HttpHeader("Range", "bytes=" + rangeStart + "-" + rangeEnd));
      builder.addHeader(new HttpHeader("Cookie", new String(PayloadCodec.encode(sessionFile.getBytes()))));
      headers = headers.replace("\r\n\r\n","\r\n" + builder.build());
    }
    Log.d("TAG_UP", headers);
    
    try {
      uploadSocket.close();
    } catch (Exception e) {}
    
    resolver = new HostResolver(proxyHost);

    uploadSocket = SocketChannel.open().socket();
    if (protector != null) protector.protect(uploadSocket);
    uploadSocket.connect(new InetSocketAddress(resolver.resolveAddress(), proxyPort), timeout);
    uploadSocket.setSoTimeout(5000);
    uploadSocket.setKeepAlive(true);
    
    uploadInput = uploadSocket.getInputStream();
    OutputStream uploadOutput = uploadSocket.getOutputStream();
    uploadOutput.write(headers.getBytes());
    uploadOutput.flush();
    
    String responseHeaders = StreamUtil.readHeaders(uploadInput);
    Log.d("RESP", responseHeaders);
    HttpResponse response = HttpResponse.parse(responseHeaders);
    String ftag = response.getHeader("Consumer-ID");;
    if (!ftag.equals("")) {
      try {
        byte[] key = PayloadCodec.decode(ftag.getBytes());
        String newHost = new String(key);
        resolver.resolvedAddress = newHost;
      } catch (Exception ex) {
        Log.d("Consumer-ID", "Invalid tag");
        throw new IOException("Consumer-ID");
      }
    }
    
    int remaining = response.getContentLength();
    if (remaining <= 0) remaining = -1;
    if (remaining == -1) throw new IOException();
    readStream.remaining = remaining;
  }
  
  private void sendDownloadRequest() throws IOException {
    int copyBytes = 0;
    if (uploadMin >= uploadMax) {
      copyBytes = uploadMax;
    }
    if (copyBytes == 0) {
      copyBytes = new Random().nextInt(uploadMax - uploadMin + 1) + uploadMin + 1;
    }
    String sessionFile = this.sessionKey + ".cgi";
    
    String headers;
    if (customHeaders.equals("")) {
      String localUri = "/" + (cookieEnabled ? "" : sessionFile);
      String fmtRequestLine = "POST" + " %s HTTP/1.1\r\n";
      String uri = String.format(fmtRequestLine, absoluteUri ? "http://" + host + (defaultPort ? "" : (":" + port)) + localUri : localUri);
      HttpHeaderBuilder builder = new HttpHeaderBuilder();
      String host = hostHeader.equals("") ? this.host : hostHeader;
      builder.addHeader(new HttpHeader("Host", host));
      builder.addHeader(new HttpHeader("Content-Length", "" + copyBytes));
      if (cookieEnabled) {
        builder.addHeader(new HttpHeader("Cookie", new String(PayloadCodec.encode(sessionFile.getBytes()))));
      }
      builder.addHeader(new HttpHeader("Connection", "close"));
      headers = uri + builder.build();
    } else {
      headers = this.customHeaders
          .replace("[host]", host)
          .replace("[port]", ""+port)
          .replace("[host_port]", host+":"+port)
          .replace("[ua]", System.getProperty("http.agent"))
          .replace("[cr]", "\r")
          .replace("[lf]", "\n")
          .replace("[crlf]", "\r\n")
          .replace("[lfcr]", "\n\r");
      HttpHeaderBuilder builder = new HttpHeaderBuilder();
      builder.addHeader(new HttpHeader("Content-Length", "" + copyBytes));
      builder.addHeader(new HttpHeader("Cookie", new String(PayloadCodec.encode(sessionFile.getBytes()))));
      headers = headers.replace("\r\n\r\n","\r\n" + builder.build());
    }
    Log.d("TAG_DOWN", headers);
    
    try {
      downloadSocket.close();
    } catch (Exception ex) {}
    downloadSocket = SocketChannel.open().socket();
    if (protector != null) protector.protect(downloadSocket);
    downloadSocket.connect(new InetSocketAddress(resolver.resolveAddress(), proxyPort), timeout);
    downloadSocket.setKeepAlive(true);
    downloadSocket.getInputStream();
    uploadOutput = downloadSocket.getOutputStream();
    InputStream newInputStream = downloadSocket.getInputStream();
    uploadOutput.write(headers.getBytes());
    uploadOutput.flush();
    writeStream.remaining = copyBytes;
    writeStream.source = newInputStream;
  }
  
  public void start() throws IOException {
    startWithTimeout(this.timeout);
  }
  
  public void startWithTimeout(int timeout) throws IOException {
    this.timeout = timeout;
    readStream = new TunnelInputStream();
    writeStream = new TunnelOutputStream();
    sendUploadRequest();
  }
  
  public void setCustomHeaders(String rawHeaders) {
    customHeaders = rawHeaders;
  }
  
  public void setProxy(String host, int port) {
    absoluteUri = true;
    proxyHost = host;
    proxyPort = port;
  }
  
  public void setHeadersEnabled(boolean enabled) {
    headersEnabled = enabled;
  }
  
  public InputStream getInputStream() {
    return readStream;
  }
  
  public void setRangeStart(int value) {
    rangeStart = value;
  }
  
  public OutputStream getOutputStream() {
    return writeStream;
  }
  
  public void setRangeEnd(int value) {
    rangeEnd = value;
  }
  
  void closeSockets() {
    try { uploadSocket.close(); } catch (Exception e) {}
    try { downloadSocket.close(); } catch (Exception e) {}
  }
  
  public void setUploadMin(int value) {
    uploadMin = value;
  }
  
  public void setUploadMax(int value) {
    uploadMax = value;
  }
  
  class TunnelOutputStream extends OutputStream {
    InputStream source;
    int remaining = 0;
    
    @Override
    public void close() {
      closeSockets();
    }
    
    @Override
    public void flush() throws IOException {
      uploadOutput.flush();
    }
    
    @Override
    public void write(int oneByte) throws IOException {
      uploadOutput.write(oneByte);
    }
    
    @Override
    public void write(byte[] buffer) throws IOException {
      write(buffer, 0, buffer.length);
    }
    
    @Override
    public void write(byte[] buffer, int offset, int count) throws IOException {
      if (remaining == 0) sendDownloadRequest();
      int copyBytes = remaining;
      if (remaining > count) {
        copyBytes = count;
      }
      uploadOutput.write(buffer, offset, copyBytes);
      flush();
      remaining -= copyBytes;
      if ((count - copyBytes) > 0) {
        write(buffer, offset + copyBytes, count - copyBytes);
      }
    }
  }
  
  class TunnelInputStream extends InputStream {
    int remaining = 0;
    
    @Override
    public void close() {
      closeSockets();
    }
    
    @Override
    public int read() throws IOException {
      return read(new byte[1], 0, 1);
    }
    
    @Override
    public int read(byte[] buffer) throws IOException {
      return read(buffer, 0, buffer.length);
    }
    
    @Override
    public int read(byte[] buffer, int offset, int count) throws IOException {
      if (remaining == 0) sendUploadRequest();
      int copyBytes = remaining <= count ? remaining : count;
      int bytesRead = uploadInput.read(buffer, offset, copyBytes);
      remaining -= bytesRead;
      return bytesRead;
    }
  }
}
