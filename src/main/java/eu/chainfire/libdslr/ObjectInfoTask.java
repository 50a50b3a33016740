/*
 * Fetches one camera object's metadata by calling getObjectInfo on the session's device; as a
 * queued ResultTask it runs on the session thread and its caller gets the info back through
 * runTask.
 */
package eu.chainfire.libdslr;

class ObjectInfoTask extends ResultTask {
    final StreamClientThread thread;
    private final long objectId;
    
    ObjectInfoTask(StreamClientThread thread, StreamServer server, CameraSessionThread engine, long objectId) {
        super(server, engine);
        this.thread = thread;
        this.objectId = objectId;
    }
    
    @Override
    public Object execute(CameraSessionThread engine) {
        return engine.device.getObjectInfo(objectId);
    }
}
