/*
 * Sends one ranged read of a camera object as operation 0x9107 and streams the returned bytes
 * straight into the owning ReadRangeTask's output stream; the session thread runs it and hands
 * back the command's integer return code.
 */
package eu.chainfire.libdslr;

class ReadChunkTask extends ResultTask {
    final ReadRangeTask task;
    private final long objectId;
    private final long pos;
    private final long count;
    
    ReadChunkTask(ReadRangeTask task, StreamServer server, CameraSessionThread engine, long objectId, long pos, long count) {
        super(server, engine);
        this.task = task;
        this.objectId = objectId;
        this.pos = pos;
        this.count = count;
    }
    
    @Override
    public Object execute(CameraSessionThread engine) {
        Integer rc;
        
        try {
            // The parameters are the object id, the start offset and the byte count; count is cast
            // to int for both size arguments, so it must stay within int range.
            rc = engine.connection.sendCommand(
                    0x9107, 
                    new long[] { objectId, pos, count, 0 }, 
                    null, 
                    0, 
                    (int)count,
                    (int)count,
                    null, 0,
                    true,
                    true,
                    task.getOutputStream()
                    );
        } catch (Exception e) {
            // Any exception is logged and reported as -1, which ReadRangeTask.succeeded treats as
            // failure.
            task.thread.server.log("EXCEPTION [" + e.getMessage() + "]");
            rc = -1;
        }
        
        return rc;
    }
}
