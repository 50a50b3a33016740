/*
 * Background consumer of a RingBufferOutputStream: it waits for bytes in the circular buffer,
 * optionally throttles to the stream's speed limit, copies up to 64 KiB at a time to the sink,
 * then frees that space and wakes the writer. readPos and used are shared with the writer and only
 * changed under stream.lock; the writer grows used after copying in, this thread shrinks it after
 * sending. The loop only ends when the thread is interrupted while waiting or sleeping, which
 * close() does.
 */
package eu.chainfire.libdslr;

import java.io.IOException;

class RingBufferDrainer implements Runnable {
    final RingBufferOutputStream stream;
    
    
    RingBufferDrainer(RingBufferOutputStream stream) {
        this.stream = stream;
    }

    @Override
    public void run() {
        final int chunkSize = 64 * 1024;
        int writeSize;
        int pos;
        int used;
        int index;
        int available;
        int scheduled;
        long timeSinceLast;
        long sleepTime;
        boolean fastStarted;

        Thread.currentThread().setPriority(Thread.MAX_PRIORITY);
        
        while (true) {
            if (PtpDeviceDetector.debug) PtpDeviceDetector.log("[WRITE-S] Waiting for buffer written");
            
            // wait for data to become available
            used = 0;
            // Waits 16 ms at a time as well as on notify, so a missed notification costs at most
            // one wait interval.
            while (true) {
                synchronized(stream.lock) {
                    pos = stream.readPos;
                    used = stream.used;
                }
                
                if (used != 0) break;

                synchronized(stream.lock) {
                    try {
                        stream.lock.wait(16);
                    } catch (InterruptedException e) {
                        return; // interrupted by close()
                    }
                }
            }
            
            if (PtpDeviceDetector.debug) PtpDeviceDetector.log(String.format("[WRITE-S] pos[%d] used[%d]", pos, used));
            
            // speed limiting
            if (stream.speedLimit > 0) {
                timeSinceLast = System.currentTimeMillis() - stream.lastTime;
                fastStarted = false;
                // Throttling starts only after at least 16 ms and more than 32 KiB since the
                // window began. Example at a 1,000,000 bytes/s limit: 100,000 bytes sent in 40 ms
                // gives 100 ms scheduled and a 60 ms sleep.
                if ((stream.lastTime > 0) && (timeSinceLast >= 16) && (stream.bytesSinceTime > 32 * 1024)) {
                    // time the transferred bytes should have taken at the limit, minus the time actually taken
                    scheduled = (int)((float)stream.bytesSinceTime * (float)1000.0 / (float)stream.speedLimit);
                    sleepTime = scheduled - timeSinceLast;
                    if (PtpDeviceDetector.debug) PtpDeviceDetector.log(
                            String.format("[SPEEDLIMIT] %d bytes, %d ms taken, %d ms scheduled, %d ms sleep", 
                                    stream.bytesSinceTime, 
                                    timeSinceLast, 
                                    scheduled,
                                    (scheduled > (timeSinceLast + 4)) ? sleepTime - 1 : 0L
                                    ));
                    // A sleep happens only when the schedule runs more than 4 ms past the elapsed
                    // time.
                    fastStarted = (scheduled > (timeSinceLast + 4));
                    if (fastStarted) {
                        try { Thread.sleep(sleepTime); } catch (InterruptedException e) { return; } // interrupted by close()
                    }
                }
                
                // The measurement window restarts after a sleep, on first use, after more than a
                // second without a reset, or once a full second's worth of bytes at the limit has
                // gone out; otherwise bytes keep accumulating.
                if (fastStarted || (stream.lastTime == 0) || (timeSinceLast > 1000) || (stream.bytesSinceTime >= stream.speedLimit)) {
                    stream.bytesSinceTime = 0;
                    stream.lastTime = System.currentTimeMillis();
                }
            }
                            
            if (used > 0) {
                // A chunk running past the end of the array is sent in two writes. Example with
                // the 4194304-byte buffer: pos 4194000 and used 100000 give available 65536, 304
                // bytes from the end, then 65232 from index 0.
                index = pos % stream.buffer.length;
                available = Math.min(used, chunkSize);
                writeSize = Math.min(available, stream.buffer.length - index);

                try {
                    if (PtpDeviceDetector.debug) PtpDeviceDetector.log(String.format("[WRITE-S] index[%d] writeSize[%d]", index, writeSize));
                    
                    stream.sink.write(stream.buffer, index, writeSize);
                    
                    if (writeSize < available) {
                        if (PtpDeviceDetector.debug) PtpDeviceDetector.log(String.format("[WRITE-S] index[%d] writeSize[%d]", 0, available - writeSize));
    
                        stream.sink.write(stream.buffer, 0, available - writeSize);
                    }
                } catch (IOException e) {
                    // Client/sink consumer disappeared
                    stream.closed = true;
                }

                // bytesSinceTime is updated outside the lock; in the shown code only this thread
                // changes it after construction.
                stream.bytesSinceTime += available;

                // notify done reading
                if (PtpDeviceDetector.debug) PtpDeviceDetector.log("[WRITE-S] notify");
                // used and readPos change together under the lock so the writer always sees a
                // consistent pair.
                synchronized(stream.lock) {
                    stream.used -= available;
                    stream.readPos = (stream.readPos + available);
                    stream.readPos = stream.readPos % stream.buffer.length;
                    stream.lock.notifyAll();
                }
                
                if (stream.used == 0) if (PtpDeviceDetector.debug) PtpDeviceDetector.log("[SYNC] buffer empty");
            }
        }
    }
    
}
