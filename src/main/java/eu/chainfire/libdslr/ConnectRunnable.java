package eu.chainfire.libdslr;

import android.content.Context;
import android.os.Handler;

class ConnectRunnable implements Runnable {
    final ConnectTask owner;
    private final Context activity;
    private final CameraBinder settings;
    private final Handler handler;
    private final TaskCallback callback;
    private final boolean forceFailover;

    ConnectRunnable(ConnectTask owner, Context activity, CameraBinder settings, Handler handler, TaskCallback callback, boolean forceFailover) {
        this.owner = owner;
        this.activity = activity;
        this.settings = settings;
        this.handler = handler;
        this.callback = callback;
        this.forceFailover = forceFailover;
    }

    public void run() {
        ConnectTask task = new ConnectTask(this.owner.activity);
        task.connect(this.activity, this.settings, this.handler, this.callback, this.forceFailover, this.owner.activityAlive);
    }
}
