/*
 * Serves one loopback HTTP client per thread: it reads the request header, answers GET / with an
 * empty reply, and treats other paths as a decimal camera object id to stream as video/quicktime.
 * The size comes from an ObjectInfoTask and the bytes from successive ReadRangeTasks, each piped
 * back to this thread and copied to the socket; of a Range header only the start offset is
 * honoured. The thread and its socket are registered with the server on construction and removed
 * at the end of run.
 */
package eu.chainfire.libdslr;

import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.Socket;

class StreamClientThread extends Thread {
    final StreamServer server;
    private final Socket socket;
    
    /**
     * Registration happens on the accepting thread, so stop() can see this client before run()
     * begins.
     */
    public StreamClientThread(StreamServer server, Socket socket) {
        super();
        this.server = server;
        this.socket = socket;
        this.server.threads.add(this);
        this.server.clients.add(socket);
    }
    
    @Override
    public void run() {
        try {
            InputStream in = socket.getInputStream();
            OutputStream out = socket.getOutputStream();
            
            
            int rc = 0;
            // Caps the request header at 32 KiB; a larger header fails the request with
            // IOException.
            byte[] inbuf = new byte[32768];
            String text;
            
            while (true) {
                if (rc >= inbuf.length) {
                    throw new IOException("Request header too large");
                }
                
                int read = in.read(inbuf, rc, inbuf.length - rc);
                if (read < 0) {
                    throw new IOException("Connection closed before end of request header");
                }
                rc += read;
                
                // The whole buffer is decoded again after each read, so the blank-line terminator
                // is found even when it spans two reads; anything after it is ignored.
                text = new String(inbuf, 0, rc, "US-ASCII");
                if (text.contains("\r\n\r\n")) {
                    break;
                }
            }
            
            String objectName = "";
            
            // Only the path of the GET line is kept.
            for (String s : text.split("\\r\\n")) {
                if (s.startsWith("GET ")) {
                    s = s.substring(4);
                    objectName = s.substring(0, s.indexOf(" "));
                }
            }
            
            server.log("GET: [" + objectName + "]");

            if (objectName.equals("/")) {
                out.write((              
                        "HTTP/1.1 200 OK\r\n" + 
                        "Server: DSLR Controller\r\n" +
                        "Connection: close\r\n" +
                        "Content-Type: text/plain\r\n" +
                        "Content-Length: 0\r\n" +
                        "Accept-Ranges: bytes\r\n" + 
                        "\r\n"
                    ).getBytes("US-ASCII")
                );
            } else {
                try {
                    // The path minus its leading slash must parse as a decimal id, so /1234 gives
                    // 1234, while a non-numeric path such as /abc ends in the 404 branch below.
                    long objectId = Long.parseLong(objectName.substring(1), 10);
                    // The object's sourceSize is the total length reported to the client.
                    long fileLengthLong = ((ObjectInfo)server.runTask(new ObjectInfoTask(this, server, server.engine, objectId))).sourceSize;
                    String rangeStartLongStr = "0";
                    
                    // Only N of a 'Range: bytes=N-' header is used and the reply always runs to
                    // the end of the object. Example: 'Range: bytes=1000-' on a 5000-byte object
                    // gives 206, Content-Length 4000 and Content-Range bytes 1000-4999/5000.
                    for (String s : text.split("\\r\\n")) {
                        if (s.startsWith("Range: bytes=")) {
                            s = s.substring(13);
                            rangeStartLongStr = s.substring(0, s.indexOf("-"));
                        }
                    }
                    
                    server.log("SEEK [" + rangeStartLongStr +  "]");
                    
                    long pos = Long.parseLong(rangeStartLongStr, 10);
                    
                    // A start of 0 is answered as 200 OK even when a Range header was sent.
                    out.write(("HTTP/1.1 " + (pos > 0 ? "206 Partial Content" : "200 OK") + "\r\n" + 
                            "Server: DSLR Controller\r\n" +
                            "Connection: close\r\n" +
                            "Content-Type: video/quicktime\r\n" +
                            "Content-Length: " + String.valueOf(fileLengthLong - pos) + "\r\n" +
                            "Content-Range: bytes " + String.valueOf(pos) + "-" + String.valueOf(fileLengthLong - 1) + "/" + String.valueOf(fileLengthLong) + "\r\n" +
                            "Accept-Ranges: bytes\r\n" + 
                            "\r\n"
                            ).getBytes("US-ASCII"));
                    
                    // Read sizes ramp up from 64 KiB to 256 KiB to 1 MiB, the size of buffer,
                    // which then stays the cap.
                    long readLength = 64 * 1024;
                    PipedStreamTask task;
                    byte[] buffer = new byte[1024 * 1024];
                    byte[] transfer = new byte[16 * 1024];
                    
                    while (true) {
                        server.log("READ [" + String.valueOf(readLength) + "] @ [" + String.valueOf(pos) + "] / [" + server.threads.size() + "]");
                        // The offset and length go in as the Long[] that ReadRangeTask.work casts
                        // back.
                        task = (new ReadRangeTask(this, objectId)).start(buffer, (Object[])new Long[] { pos, readLength });
                        readLength *= 4;
                        if (readLength > buffer.length) readLength = buffer.length;
                        
                        InputStream input = task.getInputStream();
                        
                        try {
                            // Copies the piped chunk to the socket until the pipe reports end of
                            // stream; an IOException on either side ends the whole transfer.
                            while ((rc = input.read(transfer)) >= 0) {
                                server.log("WRITE [" + String.valueOf(rc) + "]");
                                out.write(transfer, 0, rc);
                            }
                        } catch (IOException e) {
                            server.log("IOEXCEPTION#1 [" + e.getMessage() + "]");
                            break;
                        }
                        
                        // The chunk's return code advances pos as a byte count; zero or a negative
                        // code, -1 on failure, ends streaming.
                        int count = (Integer) task.getResult();
                        if (count <= 0) break;
                        
                        pos += count;
                    }
                } catch (NumberFormatException e) {
                    out.write(("HTTP/1.1 404 Not Found\r\n" + 
                            "Server: DSLR Controller\r\n" +
                            "Connection: close\r\n" +
                            "Content-Type: text/plain\r\n" +
                            "Content-Length: 0\r\n" +
                            "Accept-Ranges: bytes\r\n" + 
                            "\r\n"
                            ).getBytes("US-ASCII"));
                }
                
            }
                
            // Closing the streams and socket ends the response, as the Connection: close header
            // announces.
            in.close();
            out.close();
            socket.close();
            
        } catch (IOException e) {
            server.log("IOEXCEPTION#2 [" + e.getMessage() + "]");
            try { socket.close(); } catch (IOException ignored) { }
        }
        
        // Removal also runs after an IOException, since it follows the catch.
        this.server.threads.remove(this);
        this.server.clients.remove(socket);
        
    }
    
    
}
