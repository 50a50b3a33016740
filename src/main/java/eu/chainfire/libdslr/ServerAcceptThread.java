/*
 * Accept loop for StreamServer: each connection gets its own StreamClientThread, which registers
 * itself with the server. The loop ends when accept throws, as when stop() closes the socket,
 * since an interrupt alone does not unblock accept.
 */
package eu.chainfire.libdslr;

import java.io.IOException;
import java.net.Socket;

class ServerAcceptThread extends Thread {
    final StreamServer server;
    
    ServerAcceptThread(StreamServer server) {
        super();
        this.server = server;
    }
    
    @Override
    public void run() {
        try {
            server.log("Server created on port " + String.valueOf(server.serverSocket.getLocalPort()));
            
            while (!isInterrupted()) {
                Socket socket = server.serverSocket.accept();
                server.log("Accepted connection");
                new StreamClientThread(server, socket).start();
            }
        } catch (IOException e) {
            PtpDeviceDetector.logException(e);
        }
    }
    
}
