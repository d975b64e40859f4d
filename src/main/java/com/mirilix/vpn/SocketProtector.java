package com.mirilix.vpn;

import java.net.Socket;

public interface SocketProtector {
    boolean protect(Socket socket);
}
