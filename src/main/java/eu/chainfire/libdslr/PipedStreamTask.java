/*
 * Base for background work fed through a byte buffer. start installs the caller's buffer, or a new
 * 16 KiB one that the task owns, and launches an AsyncRunner thread with the given parameters.
 * Subclasses implement accept and work and may override onProgress. The input and output streams
 * are built around this task and share its buffer, positions, lock and done fields. getResult
 * waits until done is set and then returns result.
 */
package eu.chainfire.libdslr;

import android.annotation.SuppressLint;

import java.io.InputStream;
import java.io.OutputStream;

@SuppressLint("UseValueOf")
public abstract class PipedStreamTask {
    volatile Object result;
    volatile int length = 0;
    volatile byte[] buffer = null;
    volatile boolean ownsBuffer = false;
    volatile Integer progress = new Integer(0);
    volatile int position = 0;
    volatile int readPosition = 0;
    volatile Integer lock = new Integer(0);
    volatile boolean done = false;

    protected abstract boolean accept(Object obj);
    
    protected abstract Object work(Object... params);
    
    protected void onProgress(long value) {};
    
    public boolean isDone() {
    	return done;
    }
    
    public Object getResult() {
    	// Waits in 1 ms slices rather than relying on a notify, so it returns about a millisecond
    	// after done becomes true. Interrupts are swallowed and the wait continues.
    	while (!done) {
    		synchronized (lock) {
                try {
    				lock.wait(1);
    			} catch (InterruptedException e) {
    			}
    		}
    	}
        return result;
    }
    
    public int getLength() {
    	return length;
    }
    
    private volatile InputStream input = new BufferInputStream(this);
    
    public InputStream getInputStream() {
    	return input;
    }
    
    private volatile OutputStream output = new BufferedStream(this, this);
    
    public OutputStream getOutputStream() {
    	return output;
    }
    
    public PipedStreamTask start(byte[] buffer, Object... params) {
    	if (buffer != null) {
    		this.buffer = buffer;
    		ownsBuffer = false;
    	} else {
    		this.buffer = new byte[16384];
    		ownsBuffer = true;
    	}
    	// length always matches the buffer just installed, whether it was supplied or allocated.
    	this.length = this.buffer.length;
        new Thread(new AsyncRunner(this, params)).start();
    	return this;
    }
}
