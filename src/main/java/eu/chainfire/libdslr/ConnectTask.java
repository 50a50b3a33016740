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
    /** Copy of PTPActivity.l: false once the activity is gone */
    boolean activityInfo = true;
    boolean finished = false;
    boolean cancelled = false;
    boolean confirmed = false;
    /** Released when the question is answered or the activity goes away */
    CountDownLatch callback = null;
    ProgressDialog camera = null;

    private Context context;
    private CameraBinder settings;
    private Handler handler;
    private TaskCallback taskCallback;

    public ConnectTask(PTPActivity activity) {
        this.activity = activity;
    }

    public void connect(Context context, CameraBinder settings, Handler handler, TaskCallback callback, boolean forceFailover, boolean activityInfo) {
        this.context = context;
        this.settings = settings;
        this.handler = handler;
        this.taskCallback = callback;
        this.activityInfo = activityInfo;
        if (!activityInfo) return;

        this.callback = new CountDownLatch(1);
        camera = activity.createProgressDialog(context);
        camera.setMessage("Connecting ...");
        camera.setIndeterminate(true);
        camera.setCancelable(false);
        activity.showDialog(camera);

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
        if (!settings.isStorageScanned()) {
            handler.post(new StorageWaitMessageTask(this));
            long end = SystemClock.uptimeMillis() + 30000;
            while (!settings.isStorageScanned() && (SystemClock.uptimeMillis() < end)) SystemClock.sleep(100);
        }
        handler.post(new DeviceSearchMessageTask(this));

        boolean found = settings.waitForConnection(handler, taskCallback, true, 15, forceFailover);

        handler.post(() -> {
            // A message the session posted meanwhile (the camera could not be opened) replaces the
            // progress dialog and is answered instead of the retry question.
            boolean ours = (activity.currentDialog == camera);
            if (ours) PTPActivity.access$100(activity);
            if (!found && ours && activity.l && !finished) {
                ask();
            } else {
                finished = true;
                callback.countDown();
            }
        });
        if (found) return;
        try {
            callback.await();
        } catch (InterruptedException e) {
        }
        if (cancelled && !confirmed && activity.l && activity.isCameraRequired()) {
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
    static void access$500(ConnectTask task) {
        task.finished = true;
        task.callback.countDown();
        task.handler.post(task.confirmed
                ? new ConnectRunnable(task, task.context, task.settings, task.handler, task.taskCallback, true)
                : new RetryConnectRunnable(task, task.context, task.settings, task.handler, task.taskCallback));
    }
}
