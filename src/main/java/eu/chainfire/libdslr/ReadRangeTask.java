/*
 * Reads one byte range of an object on a PipedStreamTask worker: it queues a ReadChunkTask on the
 * server's session and waits for it through runTask, while the chunk's data arrives through this
 * task's piped output stream.
 */
package eu.chainfire.libdslr;

class ReadRangeTask extends PipedStreamTask {
    final StreamClientThread thread;
    private final long objectId;
    
    ReadRangeTask(StreamClientThread thread, long objectId) {
        super();
        this.thread = thread;
        this.objectId = objectId;
    }

    protected Integer readRange(Long... params) {
        Integer rc = 0;
        
        // params holds the start offset and then the byte count, as passed by StreamClientThread.
        long pos = params[0];
        long count = params[1];
        
        rc = (Integer) thread.server.runTask(new ReadChunkTask(this, thread.server, thread.server.engine, objectId, pos, count));
        
        return rc;
    }

    @Override
    protected Object work(Object... params) {
        return readRange((Long[])params);
    }
    
    /**
     * Only a negative code, such as -1 from a failed chunk or a stopped server, marks failure;
     * zero counts as success.
     */
    protected boolean succeeded(Integer result) {
        return (result >= 0);
    }
    
    @Override
    protected boolean accept(Object result) {
        return succeeded((Integer)result);
    }
}
