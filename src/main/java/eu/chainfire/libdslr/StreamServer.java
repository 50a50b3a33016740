/*
 * Loopback-only HTTP streaming server on a system-chosen port: an accept thread spawns a
 * StreamClientThread per connection, and those threads run camera work by queuing ResultTasks on
 * the shared CameraSessionThread through runTask. clients and threads hold the live sockets and
 * handler threads so stop() can close and join them.
 */
package eu.chainfire.libdslr;

import java.net.InetAddress;
import java.net.ServerSocket;
import java.net.Socket;
import java.util.ArrayList;
import java.util.Collections;
import java.util.List;

public class StreamServer {
    final List clients = Collections.synchronizedList(new ArrayList());
    final List threads = Collections.synchronizedList(new ArrayList());
    final CameraSessionThread engine;
    final ServerSocket serverSocket;
    private final ServerAcceptThread acceptThread;

    public StreamServer(CameraSessionThread engine) {
        ServerSocket serverSocket = null;
        
        this.engine = engine;
        
        try {
            // Port 0 lets the system pick a free port, read back by getPort, with a backlog of 50
            // on the loopback address only; if creation throws, serverSocket stays null.
            serverSocket = new ServerSocket(0, 50, InetAddress.getLoopbackAddress());
        } catch (Exception e) {
            PtpDeviceDetector.logException(e);
        };

        this.serverSocket = serverSocket;
        this.acceptThread = new ServerAcceptThread(this);
        this.acceptThread.start();
        
    }
    
    /**
     * Blocks the caller until the session thread has run the task, checking done every millisecond
     * under the task's monitor; it returns -1 once the server socket is closed, and whatever
     * result is set, possibly null, if interrupted.
     */
    Object runTask(ResultTask task) {
        Object rc = null;
        
        task.session.enqueue(task);
        
        try {
            while (true) {
                synchronized(task) {
                    if (task.done) break;
                    // Once stopped, the session thread runs no more tasks: the read fails.
                    if (serverSocket.isClosed()) return -1;
                    task.wait(1);
                }
            }
        } catch (InterruptedException ex) {
            PtpDeviceDetector.logException(ex);
        }
        
        synchronized(task) {
            rc = task.result;
        }
        
        return rc;
    }
    
    void log(String text) {
        PtpDeviceDetector.log("[MXSTREAMER][" + String.valueOf(Thread.currentThread().getId()) + "]" + (text.startsWith("[") ? "" : " ") + text);
    }
    
    public int getPort() {
        return serverSocket.getLocalPort();
    }
    
    /**
     * Closing the server socket first makes the blocked accept throw so the accept thread can be
     * joined; client sockets are closed next so handlers blocked on socket I/O fail, and then each
     * handler is interrupted and joined.
     */
    public void stop() {
        try {
            serverSocket.close();
        } catch (Exception e) {
        }
        
        acceptThread.interrupt();
        
        try {
            acceptThread.join();            
        } catch (InterruptedException e) {
        }
        
        Socket socket;
        
        try {
            // The loop ends when get(0) throws on the empty list, which the surrounding catch
            // absorbs.
            while ((socket = (Socket)clients.get(0)) != null) {
                clients.remove(socket);
                try { socket.close(); } catch (Exception e) { }
            }
        } catch (Exception e) {
        }
        
        Thread thread;
        
        try {
            while ((thread = (Thread)threads.get(0)) != null) {
                threads.remove(thread);
                thread.interrupt();
                try {
                    thread.join();
                } catch (InterruptedException e) {
                }
            }
        } catch (Exception e) {
        }
        
        log("shutdown");
    }
                
    
}
