package com.mirilix.vpn;

import java.io.IOException;
import java.net.InetAddress;
import java.net.InetSocketAddress;
import java.net.Socket;
import java.security.KeyManagementException;
import java.security.NoSuchAlgorithmException;
import java.security.SecureRandom;
import java.security.cert.X509Certificate;

import javax.net.ssl.SSLContext;
import javax.net.ssl.SSLSocketFactory;
import javax.net.ssl.TrustManager;
import javax.net.ssl.X509TrustManager;

public class TrustAllSocketFactory extends SSLSocketFactory {
  private SSLContext sslContext;
  private Socket sslSocket;
  private Socket plainSocket;
  private String spoofHost = null;
  private int spoofPort = 0;
  
  public TrustAllSocketFactory() throws KeyManagementException, NoSuchAlgorithmException {
    sslContext = SSLContext.getInstance("TLS");
    sslContext.init(null, new TrustManager[] { new TrustAllManager() }, new SecureRandom());
  }
  
  public Socket getSocket() {
    return sslSocket;
  }
  
  @Override
  public String[] getDefaultCipherSuites() {
    return new String[0];
  }
  
  public void setSpoofPort(int port) {
    spoofPort = port;
  }
  
  public void setSpoofHost(String host) {
    spoofHost = host;
  }
  
  public void setProxySocket(Socket socket) {
    plainSocket = socket;
  }
  
  @Override
  public Socket createSocket() {
    return new Socket();
  }
  
  @Override
  public Socket createSocket(String host, int port) throws IOException {
    sslSocket = sslContext.getSocketFactory().createSocket(host, port);
    return sslSocket;
  }
  
  @Override
  public Socket createSocket(String host, int port, InetAddress localHost, int localPort) {
    return null;
  }
  
  @Override
  public Socket createSocket(InetAddress host, int port) {
    return null;
  }
  
  @Override
  public Socket createSocket(InetAddress address, int port, InetAddress localAddress, int localPort) {
    return null;
  }
  
  @Override
  public Socket createSocket(Socket plainSocket, String host, int port, boolean autoClose) throws IOException {
    if (spoofHost != null) {
      this.plainSocket = new Socket();
      this.plainSocket.connect(new InetSocketAddress(spoofHost, spoofPort));
    }
    if (this.plainSocket != null) {
      try { if (plainSocket != this.plainSocket) plainSocket.close(); } catch (Exception e) {}
      sslSocket = sslContext.getSocketFactory().createSocket(this.plainSocket, host, port, autoClose);
    } else {
      sslSocket = sslContext.getSocketFactory().createSocket(plainSocket, host, port, autoClose);
    }
    
    return sslSocket;
  }
  
  @Override
  public String[] getSupportedCipherSuites() {
    return new String[0];
  }
  
  private final class TrustAllManager implements X509TrustManager
  {
    @Override
    public void checkClientTrusted(X509Certificate[] chain, String authType) {}
    
    @Override
    public void checkServerTrusted(X509Certificate[] chain, String authType) {}
    
    @Override
    public X509Certificate[] getAcceptedIssuers() {
      return null;
    }
  }
}
