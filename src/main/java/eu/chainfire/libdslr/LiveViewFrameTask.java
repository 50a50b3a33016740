/*
 * work passes its parameters to readFrame, and the return code it gets back is judged by accept.
 * During the transfer, onProgress stores the byte count in the server's liveViewFrameSize.
 */
package eu.chainfire.libdslr;

/**
 * Runs camera operation 0x9153 with 1 MiB transfer sizes, streaming its data
 * to this task's output.
 */
class LiveViewFrameTask extends PipedStreamTask {
    private final PtpIpServer server;
    
    LiveViewFrameTask(PtpIpServer server) {
        super();
        this.server = server;
    }

    protected Integer readFrame(Long... params) {
        Integer rc;
        int rx = 1024 * 1024;
        int tx = 1024 * 1024;
        boolean tryLargeRx = true;
        boolean tryLargeTx = true;
        
        // The single operation parameter and both transfer sizes are 1 MiB (1048576); data goes to
        // the task's piped output stream, and no input stream is given.
        rc = server.camera.execute(
                0x9153,
                new long[] { 1048576L },
                null,
                0,
                rx,
                tx,
                null, 0,
                tryLargeRx,
                tryLargeTx,
                getOutputStream(),
                null,
                -1L
                );
        
        return rc;
    }

    @Override
    protected Object work(Object... params) {
        // The cast needs params to be a Long[] at runtime, although readFrame does not read their
        // values.
        return readFrame((Long[])params);
    }
    
    @Override
    protected void onProgress(long progress) {
        // Narrowed to int, so a progress above Integer.MAX_VALUE would wrap around.
        server.liveViewFrameSize = (int) progress;
    }
    
    protected boolean succeeded(Integer result) {
        // Only a positive code counts as success, so zero or a negative code is rejected; a null
        // result would throw on unboxing.
        return (result > 0);
    }
    
    @Override
    protected boolean accept(Object result) {
        return succeeded((Integer)result);
    }
}
