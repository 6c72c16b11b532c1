package com.brinotro.net;

import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.Socket;

public class SocketConnection {

    public Socket socket;

    public OutputStream outputStream;

    public InputStream inputStream;

    public boolean connect(String host, int port) throws IOException {
        close();
        socket = new Socket(host, port);
        outputStream = socket.getOutputStream();
        inputStream = socket.getInputStream();
        return true;
    }

    public void close() {
        if (socket != null) {
            try {
                socket.close();
            } catch (IOException e) {
            }
        }
        socket = null;
        outputStream = null;
        inputStream = null;
    }
}
