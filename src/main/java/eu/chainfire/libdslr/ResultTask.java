/*
 * Base for work that must run on the camera session thread: a caller enqueues it, run() executes
 * it there, then publishes result and done under the task's own monitor and wakes waiters such as
 * StreamServer.runTask.
 */
package eu.chainfire.libdslr;

abstract class ResultTask implements Runnable {
    final StreamServer owner;
    CameraSessionThread session;
    public Object result;
    public boolean done;

    public ResultTask(StreamServer owner, CameraSessionThread session) {
        this.owner = owner;
        this.result = null;
        this.done = false;
        this.session = session;
    }
    
    public abstract Object execute(CameraSessionThread engine);

    @Override
    public void run() {
        // execute runs outside the lock, so a waiter polling done is never held up by camera I/O.
        Object result = execute(this.session);
        synchronized(this) {
            this.result = result;
            this.done = true;
            this.notifyAll();
        }
    }

}
