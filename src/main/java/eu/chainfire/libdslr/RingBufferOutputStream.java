/*
 * An OutputStream that copies each write into a 4 MiB circular buffer and returns at once, while a
 * RingBufferDrainer thread started in the constructor moves the bytes to the real sink, optionally
 * throttled to speedLimit bytes per second. A writer blocks only while the buffer lacks room for
 * its whole write. It also builds PTP/IP data-phase packets in a reusable little-endian scratch
 * buffer and pushes them through the same ring. close() marks the stream closed and interrupts the
 * drainer.
 */
package eu.chainfire.libdslr;

import java.io.OutputStream;

public class RingBufferOutputStream extends OutputStream {

    final PtpIpServer server;
    
    final OutputStream sink;
    /**
     * write waits until the whole length fits, so a single write must not exceed this 4 MiB
     * capacity.
     */
    final byte[] buffer = new byte[4 * 1024 * 1024]; 
    private volatile Thread thread = null;
    volatile boolean closed = false;
    /**
     * Monitor shared with the drainer; readPos and used are read and changed under it.
     */
    volatile Integer lock = new Integer(0);
    /**
     * readPos is the index of the oldest unsent byte and used the count of buffered bytes; the
     * next write index is (readPos + used) modulo the buffer length.
     */
    volatile int readPos = 0;
    volatile int used = 0;
    /**
     * Zero disables throttling; lastTime and bytesSinceTime form the drainer's throttle window.
     */
    volatile long speedLimit = 0;
    volatile long lastTime = 0;
    volatile long bytesSinceTime = 0;
    private final LittleEndianOutputStream packet;
    
    
    public RingBufferOutputStream(PtpIpServer server, OutputStream sink, long speedLimitBytesPerSecond) {
        super();

        this.server = server;
        
        speedLimit = speedLimitBytesPerSecond;
        
        this.sink = sink;
        
        // 32 KiB scratch shared by writeDataHeader and writeDataResponse and reset on each call,
        // so those two must not run at the same time.
        packet = new LittleEndianOutputStream(32 * 1024);

        thread = new Thread(new RingBufferDrainer(this));
        thread.start();
    }
    
    
    /**
     * Emits two PTP/IP packets back to back: a 20-byte Start Data packet (type 9) with the
     * transaction id and the total length as a 64-bit value in low and high words, then the
     * 12-byte header of an End Data packet (type 12). The caller must then write exactly length
     * payload bytes with writePacket; code is only logged. Example: length 1000 gives an End Data
     * length field of 1012.
     */
    public boolean writeDataHeader(int code, long transactionId, int length) {
        boolean success = false;
        
        if (!closed) {
            if (PtpDeviceDetector.debug) PtpDeviceDetector.log(String.format("[PTPIPSERV] Data header [%04x][%d]", code, length));
            packet.reset();
            
            packet.writeInt(12 + 8);                  // Packet length
            packet.writeInt(9);
            packet.writeInt(transactionId);
            
            packet.writeInt(length);
            packet.writeInt(0);
            
            packet.writeInt(12 + length);
            packet.writeInt(12);
            packet.writeInt(transactionId);
            
            try {
                packet.writeTo(this);
                success = true;
            } catch (Exception e) {
                success = false;
            }
        }
        
        return success;
    }
    
    /**
     * Builds one PTP/IP Operation Response packet (type 7): 14 header bytes of length, type,
     * 16-bit response code and transaction id, then the optional response bytes; a null response
     * sends just the header.
     */
    public boolean writeDataResponse(int code, long transactionId, byte[] response) {
        boolean success = false;
        
        if (!closed) {
            if (PtpDeviceDetector.debug) PtpDeviceDetector.log(String.format("[PTPIPSERV] Data response [%04x][%d]", code, response == null ? 0 : response.length));
            packet.reset();
             
            packet.writeInt(14 + (response == null ? 0 : response.length));
            packet.writeInt(7);
            packet.writeShort(code);
            packet.writeInt(transactionId);
            
            try {
                if (response != null) packet.write(response);
                packet.writeTo(this);
                success = true;
            } catch (Exception e) {
                success = false;
            }
        }
        
        return success;
    }

    /**
     * Returns false once closed or if the copy throws; otherwise the bytes are queued for the
     * drainer, blocking while the ring is too full.
     */
    public boolean writePacket(byte[] packet, int offset, int length) {
        boolean success = false;
        
        if (!closed) {
            if (PtpDeviceDetector.debug) PtpDeviceDetector.log(String.format("[PTPIPSERV] Data packet [%d]", length));
            
            try {
                write(packet, offset, length);
                success = true;
            } catch (Exception e) {
                success = false;
            }
        }
        
        return success;
    }
    
    
    @Override
    public void close() {
        // Setting closed first turns every later write into a silent no-op.
        closed = true;
        if (thread != null) thread.interrupt();
        thread = null;
    }

    @Override
    public void flush() {
    }

    @Override
    public void write(int oneByte) {
        write(new byte[] { (byte)oneByte });
    }
    
    @Override
    public void write(byte[] buffer) {
        write(buffer, 0, buffer.length);
    }
    
    @Override
    public void write(byte[] buf, int off, int len) {
        // Writes after close are dropped silently instead of raising IOException.
        if (closed) return;
        
        int pos;
        int used;
        int index;
        int writeSize;
        
        if (PtpDeviceDetector.debug) PtpDeviceDetector.log("[WRITE-M] Waiting for buffer space");
        
        // wait for space to become available
        while (true) {
            // With a single writing thread, free space can only grow between this snapshot and the
            // update below, since the drainer only shrinks used.
            synchronized(lock) {
                pos = readPos;
                used = this.used;
            }
            
            if ((buffer.length - used) >= len) {
                // enough room, dump data into buffer for read

                if (PtpDeviceDetector.debug) PtpDeviceDetector.log(String.format("[WRITE-M] pos[%d] used[%d]", pos, used));
                
                // Example with the 4194304-byte buffer: readPos 4194000, used 200 and len 500 give
                // index 4194200, 104 bytes at the end and the remaining 396 at index 0.
                index = (pos + used) % buffer.length;
                writeSize = Math.min(len, buffer.length - index);
                
                if (PtpDeviceDetector.debug) PtpDeviceDetector.log(String.format("[WRITE-M] index[%d] writeSize[%d]", index, writeSize));
                
                System.arraycopy(buf, off, buffer, index, writeSize);
                
                if (writeSize < len) {
                    if (PtpDeviceDetector.debug) PtpDeviceDetector.log(String.format("[WRITE-M] index[%d] writeSize[%d]", 0, len - writeSize));
                    
                    System.arraycopy(buf, off + writeSize, buffer, 0, len - writeSize);
                }
                
                // notify data is available
                if (PtpDeviceDetector.debug) PtpDeviceDetector.log("[WRITE-M] notify");
                synchronized(lock) {
                    // used grows only after the copy is complete, so the drainer never sends
                    // unfilled space.
                    this.used += len;
                    lock.notifyAll();
                }
                return;
            }

            // not enough room, wait
            synchronized(lock) {
                try {
                    // The 1 ms timed wait doubles as a poll; an interrupt is swallowed and the
                    // wait retried.
                    lock.wait(1);
                } catch (InterruptedException e) { }
            }
        }
    }
}
