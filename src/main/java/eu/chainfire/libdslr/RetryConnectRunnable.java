/*
 * Runnable that retries a connection by starting a new ConnectTask for the owner's activity with
 * the captured context, binder, handler and callback. It differs from ConnectRunnable only in
 * always passing false for failover. The owner's activityAlive is read when run executes.
 */
package eu.chainfire.libdslr;

import android.content.Context;
import android.os.Handler;

class RetryConnectRunnable implements Runnable {
    final ConnectTask owner;

    private final Context context;
    private final CameraBinder binder;
    private final Handler handler;
    private final TaskCallback callback;

    RetryConnectRunnable(ConnectTask owner, Context context, CameraBinder binder, Handler handler, TaskCallback callback) {
        this.owner = owner;
        this.context = context;
        this.binder = binder;
        this.handler = handler;
        this.callback = callback;
    }

    public void run() {
        ConnectTask task = new ConnectTask(this.owner.activity);
        task.connect(this.context, this.binder, this.handler, this.callback, false, this.owner.activityAlive);
    }
}
