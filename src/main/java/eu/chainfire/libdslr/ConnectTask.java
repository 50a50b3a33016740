package eu.chainfire.libdslr;

import android.app.ProgressDialog;
import android.content.Context;
import android.net.wifi.WifiManager;
import android.os.Handler;
import android.os.SystemClock;

import java.util.concurrent.CountDownLatch;

/**
 * Connects a PTPActivity to a camera: shows progress while Wi-Fi is enabled, local storage is
 * waited for and devices are searched for. When no camera is found it asks whether to retry,
 * reset the registration, or give up.
 */
public class ConnectTask {
    final PTPActivity activity;
    /** Copy of PTPActivity.alive: false once the activity is gone */
    boolean activityAlive = true;
    boolean finished = false;
    boolean cancelled = false;
    boolean confirmed = false;
    /** Released when the question is answered or the activity goes away */
    CountDownLatch answerLatch = null;
    ProgressDialog progressDialog = null;

    private Context context;
    private CameraBinder binder;
    private Handler handler;
    private TaskCallback taskCallback;

    public ConnectTask(PTPActivity activity) {
        this.activity = activity;
    }

    public void connect(Context context, CameraBinder binder, Handler handler, TaskCallback callback, boolean forceFailover, boolean activityAlive) {
        this.context = context;
        this.binder = binder;
        this.handler = handler;
        this.taskCallback = callback;
        this.activityAlive = activityAlive;
        if (!activityAlive) return;

        this.answerLatch = new CountDownLatch(1);
        progressDialog = activity.createProgressDialog(context);
        progressDialog.setMessage("Connecting ...");
        progressDialog.setIndeterminate(true);
        progressDialog.setCancelable(false);
        activity.showDialog(progressDialog);

        new Thread(() -> run(forceFailover), "ConnectTask").start();
    }

    private void run(boolean forceFailover) {
        WifiManager wm = (WifiManager)context.getApplicationContext().getSystemService(Context.WIFI_SERVICE);
        if ((wm != null) && !wm.isWifiEnabled()) {
            handler.post(new WifiMessageRunnable(this));
            wm.setWifiEnabled(true);
            long end = SystemClock.uptimeMillis() + 10000;
            while (!wm.isWifiEnabled() && (SystemClock.uptimeMillis() < end)) SystemClock.sleep(100);
        }
        if (!binder.isStorageScanned()) {
            handler.post(new StorageWaitMessageTask(this));
            long end = SystemClock.uptimeMillis() + 30000;
            while (!binder.isStorageScanned() && (SystemClock.uptimeMillis() < end)) SystemClock.sleep(100);
        }
        handler.post(new DeviceSearchMessageTask(this));

        boolean found = binder.waitForConnection(handler, taskCallback, true, 15, forceFailover);

        handler.post(() -> {
            // A message the session posted meanwhile (the camera could not be opened) replaces the
            // progress dialog and is answered instead of the retry question.
            boolean ours = (activity.currentDialog == progressDialog);
            if (ours) PTPActivity.dismissCurrentDialog(activity);
            if (!found && ours && activity.alive && !finished) {
                ask();
            } else {
                finished = true;
                answerLatch.countDown();
            }
        });
        if (found) return;
        try {
            answerLatch.await();
        } catch (InterruptedException e) {
        }
        if (cancelled && !confirmed && activity.alive && activity.isCameraRequired()) {
            handler.post(new ExitActivityRunnable(activity));
        }
    }

    /** The retry dialog */
    private void ask() {
        activity.showDialog(activity.createDialogBuilder(context)
                .setTitle("No camera found")
                .setMessage("Connect the camera by USB, or join its Wi-Fi network, then retry.")
                .setPositiveButton("Retry", new ConfirmClickListener(this))
                .setNeutralButton("Reset", new ResetClickListener(this))
                .setNegativeButton("Exit", new NegativeClickListener(this))
                .setOnCancelListener(new DialogCancelListener(this))
                .create());
    }

    /** Starts a new attempt; after Retry it looks for a camera that needs registering as well */
    static void reconnect(ConnectTask task) {
        task.finished = true;
        task.answerLatch.countDown();
        task.handler.post(task.confirmed
                ? new ConnectRunnable(task, task.context, task.binder, task.handler, task.taskCallback, true)
                : new RetryConnectRunnable(task, task.context, task.binder, task.handler, task.taskCallback));
    }
}
