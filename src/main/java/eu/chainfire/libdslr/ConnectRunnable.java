/*
 * Runnable that starts a fresh ConnectTask for the owner's activity. It passes the captured
 * context, binder, handler, callback and failover flag. The owner task itself is not reused. Its
 * activity and activityAlive are read when run executes, not when the runnable is built.
 */
package eu.chainfire.libdslr;

import android.content.Context;
import android.os.Handler;

class ConnectRunnable implements Runnable {
    final ConnectTask owner;
    private final Context context;
    private final CameraBinder binder;
    private final Handler handler;
    private final TaskCallback callback;
    private final boolean forceFailover;

    ConnectRunnable(ConnectTask owner, Context context, CameraBinder binder, Handler handler, TaskCallback callback, boolean forceFailover) {
        this.owner = owner;
        this.context = context;
        this.binder = binder;
        this.handler = handler;
        this.callback = callback;
        this.forceFailover = forceFailover;
    }

    public void run() {
        ConnectTask task = new ConnectTask(this.owner.activity);
        task.connect(this.context, this.binder, this.handler, this.callback, this.forceFailover, this.owner.activityAlive);
    }
}
