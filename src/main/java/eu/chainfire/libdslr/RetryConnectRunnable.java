package eu.chainfire.libdslr;

import android.content.Context;
import android.os.Handler;

class RetryConnectRunnable implements Runnable {
    final ConnectTask owner;

    private final Context activity;
    private final CameraBinder settings;
    private final Handler handler;
    private final TaskCallback callback;

    RetryConnectRunnable(ConnectTask owner, Context activity, CameraBinder settings, Handler handler, TaskCallback callback) {
        this.owner = owner;
        this.activity = activity;
        this.settings = settings;
        this.handler = handler;
        this.callback = callback;
    }

    public void run() {
        ConnectTask task = new ConnectTask(this.owner.activity);
        task.connect(this.activity, this.settings, this.handler, this.callback, false, this.owner.activityAlive);
    }
}
