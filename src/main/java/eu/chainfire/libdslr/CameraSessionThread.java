/*
 * Runs one worker thread that owns a PTP camera connection and does all camera work in order.
 * Other threads hand it Runnables through a one-slot queue. The thread's loop opens the
 * connection, waits for tasks with timeouts taken from the camera's poll, frame and command
 * delays, polls camera events and sends keep-alives. Listeners are kept as typed entries, each
 * paired with an Android Handler: the dispatch methods pick entries by type code and post a
 * notification runnable to each entry's handler, and a newly added entry is first sent the current
 * state. startSession fills in the context, power manager and media cache before starting the
 * thread; stopSession queues a stop task and can wait until the loop has released the HTTP file
 * server, the connection and the wake locks.
 */
package eu.chainfire.libdslr;

import android.app.Activity;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.os.Handler;
import android.os.PowerManager;
import android.os.SystemClock;

import java.util.ArrayList;
import java.util.Iterator;
import java.util.Locale;
import java.util.concurrent.ArrayBlockingQueue;
import java.util.concurrent.TimeUnit;

public class CameraSessionThread extends Thread {
    /**
     * Static monitor shared by every instance; it guards sessionActive, which openConnection sets
     * and only clearSessionActive resets.
     */
    private static Integer sessionLock = new Integer(0);
    private static volatile boolean sessionActive = false;

    public static boolean isSessionActive() {
        boolean result;
        synchronized (sessionLock) {
            result = sessionActive;
        }
        return result;
    }

    public static void clearSessionActive() {
        synchronized (sessionLock) {
            sessionActive = false;
        }
    }

    private static void markSessionActive() {
        synchronized (sessionLock) {
            sessionActive = true;
        }
    }

    /**
     * True from the start of run until its very last step; stopSession(true) reads it under
     * stateLock to learn when the loop and its cleanup have finished.
     */
    private volatile boolean threadStarted = false;
    /**
     * Monitor for deviceIndex, openFailed, busy, idle and threadStarted, and for the connection
     * read in isConnectionReady.
     */
    volatile Integer stateLock = new Integer(0);
    private volatile boolean openFailed = false;
    private volatile boolean busy = false;
    /**
     * waiting and waitLock form the start handshake: waitForStart sets waiting and blocks on
     * waitLock, while openConnection spins until waiting is true and then calls notifyAll.
     */
    private volatile boolean waiting = false;
    private volatile Integer waitLock = new Integer(0);
    private volatile Context context = null;
    volatile MediaCacheManager mediaCache = null;
    volatile ConnectionMode connectionMode = ConnectionMode.CAMERA;
    private volatile PowerManager powerManager = null;
    /**
     * One slot only: enqueue blocks its caller while an earlier task has not yet been taken by the
     * loop, so at most one task is ever pending.
     */
    volatile ArrayBlockingQueue taskQueue = new ArrayBlockingQueue(1);
    private volatile BroadcastReceiver usbReceiver = null;
    private volatile PowerManager.WakeLock partialWakeLock = null;
    private volatile PowerManager.WakeLock brightWakeLock = null;

    public volatile boolean connected = false;
    /**
     * Counts autofocus progress: 0 when idle, 1 after a half press or the focus-start event, then
     * raised by each focus-area update until postEvent settles the result and sets it back to 0.
     */
    public volatile int focusState = 0;
    public volatile boolean focusLocked = false;
    public volatile FocusState focusResult = FocusState.None;
    public volatile int lastValue = 0;
    /**
     * Also marks that setCallbacks switched live view on; while true the bright wake lock is held
     * and the loop shortens its waits to the frame delay.
     */
    public volatile boolean keepScreenOn = false;
    public volatile int afMode = 0;
    public volatile boolean liveViewWanted = false;
    public volatile boolean idle = true;
    public volatile Handler callbackHandler = null;
    public volatile FrameListener callbackListener = null;
    public volatile PtpDeviceDetector detector = null;
    public volatile DslrCamera connection = null;
    public volatile int sessionId = 0;
    public volatile int deviceIndex = 0;
    public volatile PtpDevice device = null;
    public volatile EosCamera camera = null;
    /**
     * Holds ListenerEntry objects, each with a type code set by the add methods (1 connect, 2
     * disconnect, 3 property event, 4 focus, 5 capture state, 6 object, 7 device info, 8 status, 9
     * flag, 10 focus areas, 11 availability, 12 message), a handler, and a listener that is cast
     * according to that type.
     */
    public volatile ArrayList listeners = new ArrayList();
    /**
     * Both deadlines are SystemClock.uptimeMillis times, with 0 meaning unset; while either is set
     * the loop runs in grace mode (see run).
     */
    public volatile long offDeadline = 0L;
    public volatile long shutdownDeadline = 0L;
    public volatile Activity foregroundActivity = null;
    public volatile Activity startActivity = null;
    /**
     * Set when connect fails; the value is handed to disconnect listeners, then cleared.
     */
    public volatile boolean retryOpen = false;
    public volatile boolean stopRequested = false;
    /**
     * Pseudo-burst settings read by run after each task: lensDriveRemaining drives of
     * lensDriveStep each, spaced lensDriveIntervalMs apart. lensDrivePending starts the burst and
     * is cleared when it ends.
     */
    public volatile boolean lensDrivePending = false;
    public volatile int lensDriveStep = 1;
    public volatile int lensDriveRemaining = 0;
    public volatile long lensDriveIntervalMs = 125L;

    volatile boolean closing = false;

    /**
     * Follows the last state requested through updatePassthrough; the server is built on the first
     * start and dropped on stop.
     */
    private volatile boolean passthroughStarted = false;
    private volatile PtpIpServer passthroughServer = null;

    private volatile StreamServer httpServer = null;

    /**
     * After a successful open this returns the connection handle, because openConnection
     * overwrites deviceIndex with it.
     */
    public int getDeviceIndex() {
        synchronized (stateLock) {
            return deviceIndex;
        }
    }

    public StorageVolume findDirectory(String path) {
        return mediaCache.findDirectory(path);
    }

    /**
     * The URL is the loopback address, the HTTP server's port, and the key as a decimal path.
     * httpServer is only created in run after the first open attempt, so this needs the thread to
     * have got that far.
     */
    public String getFileUrl(long key) {
        return String.format("http://127.0.0.1:%d/%d", httpServer.getPort(), key);
    }

    /**
     * The option count is filled in only when the camera knows the property and the new value is
     * one of its possible values, or when the key is 53688; in every other case listeners get 0.
     * postEvent also keeps the thread's focus and mode fields, so those updates are reached only
     * through event listener entries.
     */
    void handleEvent(long key, long value) {
        Iterator i = listeners.iterator();
        while (i.hasNext()) {
            ListenerEntry l = (ListenerEntry)i.next();
            if (l.type == 3) {
                int values = 0;
                Settings pv = camera.getProperty(key);
                if (pv != null) {
                    if (pv.isPossibleValue(value) || key == 53688) {
                        values = pv.options.length;
                    }
                }
                postEvent(l, key, value, values);
            }
        }
    }

    void dispatchObjectAdded(ObjectInfo objectInfo) {
        Iterator i = listeners.iterator();
        while (i.hasNext()) {
            ListenerEntry l = (ListenerEntry)i.next();
            if (l.type == 6) postObjectAdded(l, objectInfo);
        }
    }
    private void postConnected(ListenerEntry listener) {
        IntPredicate l = (IntPredicate)listener.listener;
        listener.handler.post(new NotifyConnectedTask(this, l));
    }
    private void postObjectRemoved(ListenerEntry listener, long handle) {
        ResultListener l = (ResultListener)listener.listener;
        listener.handler.post(new LongEventRunnable(this, l, handle));
    }
    /**
     * Before posting, certain keys update thread state: 53690 stores afMode, 53506 stores
     * lastValue, 53693 with value 1 starts a focus cycle when idle, 53715 steps the focus cycle
     * while afMode is 0, and 53509 switches live view on again while keepScreenOn is set.
     */
    private void postEvent(ListenerEntry listener, long key, long value, int values) {
        if (key == 53690) afMode = (int)value;
        else if (key == 53506) lastValue = (int)value;
        else if (key == 53693) {
            if ((value == 1) && (focusState == 0)) {
                focusState = 1;
                setFocusResult(true, FocusState.None);
            }
        } else if (key == 53715) {
            // Focus cycle trace: beginHalfPress leaves focusState at 1. The first area update
            // raises it to 2 and ends the cycle with Focus if any area reports Focus. Otherwise
            // the next update raises it to 3 and ends the cycle with Focus or Fail, taken from
            // that update. At 0 the counter stays put and only focusResult follows the areas.
            if (afMode == 0) {
                if (focusState > 0) focusState++;
                dispatchFocusAreas(camera.focusAreas);
                boolean anyAreaInFocus = false;
                for (int i = 0; i < camera.focusAreas.length; i++) {
                    if (camera.focusAreas[i].state == FocusState.Focus) {
                        anyAreaInFocus = true;
                        break;
                    }
                }
                if ((focusState == 3) || ((focusState == 2) && anyAreaInFocus)) {
                    focusState = 0;
                    setFocusResult(false, anyAreaInFocus ? FocusState.Focus : FocusState.Fail);
                    // Assigned here as well, because postFocusState stores focusResult only when a
                    // focus listener exists.
                    focusResult = anyAreaInFocus ? FocusState.Focus : FocusState.Fail;
                } else {
                    if (focusState == 0) {
                        // When idle, a Focus result that no area supports any more is withdrawn
                        // from focus listeners with None.
                        if ((focusResult == FocusState.Focus) && !anyAreaInFocus) setFocusResult(false, FocusState.None);
                        focusResult = anyAreaInFocus ? FocusState.Focus : FocusState.None;
                    } else {
                        focusResult = anyAreaInFocus ? FocusState.Focus : FocusState.None;
                    }
                }
            }
        } else if (key == 53509) {
            if (keepScreenOn) {
                camera.switchLiveView(LevelSetting.ON);
            }
        }

        PropertyValueListener l = (PropertyValueListener)listener.listener;
        listener.handler.post(new NotifyPropertyValueTask(this, l, key, value, values));
    }

    private void postObjectAdded(ListenerEntry listener, ObjectInfo objectInfo) {
        ResultListener l = (ResultListener)listener.listener;
        listener.handler.post(new NotifyObjectInfoTask(this, l, objectInfo));
    }

    private void postDisconnected(ListenerEntry listener, boolean retry) {
        BoolPredicate l = (BoolPredicate)listener.listener;
        listener.handler.post(new NotifyFlagTask(this, l, retry));
    }

    /**
     * Stores the lock and result on the thread before posting, so a focus listener added later
     * through addListener gets the latest values.
     */
    private void postFocusState(ListenerEntry listener, boolean focusLocked, FocusState focusResult) {
        this.focusLocked = focusLocked;
        this.focusResult = focusResult;
        ModeListener l = (ModeListener)listener.listener;
        listener.handler.post(new NotifyObjectTask(this, l, focusLocked, focusResult));
    }

    /**
     * The handler receives a new array filled through camera.copyFocusArea, not the camera's own
     * array object.
     */
    private void postFocusAreas(ListenerEntry listener, FocusRegion[] afAreas) {
        FocusRegion[] clone = new FocusRegion[afAreas.length];
        for (int i = 0; i < afAreas.length; i++) clone[i] = camera.copyFocusArea(afAreas[i]);

        ArrayListener l = (ArrayListener)listener.listener;
        listener.handler.post(new ArrayRunnable(this, l, clone));
    }

    /**
     * Reports focus lock state to type 4 entries; the focusLocked and focusResult fields change
     * here only when at least one such entry exists.
     */
    void setFocusResult(boolean focusLocked, FocusState focusResult) {
        Iterator i = listeners.iterator();
        while (i.hasNext()) {
            ListenerEntry l = (ListenerEntry)i.next();
            if (l.type == 4) {
                postFocusState(l, focusLocked, focusResult);
            }
        }
    }

    private void dispatchFocusAreas(FocusRegion[] afAreas) {
        Iterator i = listeners.iterator();
        while (i.hasNext()) {
            ListenerEntry l = (ListenerEntry)i.next();
            if (l.type == 10) {
                postFocusAreas(l, afAreas);
            }
        }
    }

    void handleDevicePropertyValue(int status) {
        Iterator i = listeners.iterator();
        while (i.hasNext()) {
            ListenerEntry l = (ListenerEntry)i.next();
            if (l.type == 8) {
                ExposureTimeListener cl = (ExposureTimeListener)l.listener;
                l.handler.post(new ExposureTimeRunnable(this, cl, status));
            }
        }
    }

    /**
     * Registration is itself a queued task: it runs on the worker thread in order with other
     * tasks, and the caller may block while the single slot is occupied.
     */
    private void registerListener(int code, Handler h, Object l) {
        enqueue(new AddListenerRunnable(this, code, h, l));
    }

    void dispatchObjectRemoved(long handle) {
        Iterator i = listeners.iterator();
        while (i.hasNext()) {
            ListenerEntry l = (ListenerEntry)i.next();
            if (l.type == 6) {
                postObjectRemoved(l, handle);
            }
        }
    }

    /**
     * Replays every integer and integer-enum property as an event with its full option count,
     * skipping keys the camera has no property for. Because the replay goes through postEvent, it
     * also reapplies the key-specific state updates.
     */
    private void dispatchInitialEvents(ListenerEntry l) {
        if (camera == null) return;
        long[] keys = camera.getPropertyKeys();
        for (long key : keys) {
            Settings pv = camera.getProperty(key);
            if (pv == null) continue;
            if ((pv.type == ValueType.INT) || (pv.type == ValueType.INT_ENUM)) {
                postEvent(l, pv.code, pv.value, pv.options.length);
            }
        }
    }

    private void dispatchEvents() {
        Iterator i = listeners.iterator();
        while (i.hasNext()) {
            ListenerEntry l = (ListenerEntry)i.next();
            if (l.type == 3) dispatchInitialEvents(l);
        }
    }

    /**
     * Posts the live-view flag to one type 9 entry.
     */
    private void postFlag(ListenerEntry l, boolean flag) {
        BoolListener cl = (BoolListener)l.listener;
        l.handler.post(new BoolRunnable(this, cl, flag));
    }

    private void dispatchDisconnected(boolean retry) {
        Iterator i = listeners.iterator();
        while (i.hasNext()) {
            ListenerEntry l = (ListenerEntry)i.next();
            if (l.type == 2) {
                postDisconnected(l, retry);
            }
        }
    }

    void updatePassthrough(boolean running, long timeout, long options) {
        // Acts only on a change of state. Stopping discards the server, so the next start builds a
        // new one with the new timeout and options.
        if (running != passthroughStarted) {
            if (running) {
                if (passthroughServer == null) passthroughServer = new PtpIpServer(context, connection, timeout, options);
                if (passthroughServer != null) passthroughServer.start();
                passthroughStarted = true;
            } else {
                passthroughStarted = false;
                if (passthroughServer != null) {
                    passthroughServer.stop();
                    passthroughServer = null;
                    // stopping the server reinitialises the device: follow its new state
                    device = connection.getSession();
                    camera = connection.getDeviceState();
                }
            }
        }
    }

    private void postDeviceInfo(ListenerEntry l) {
        IntEventListener cl = (IntEventListener)l.listener;
        l.handler.post(new IntEventRunnable(this, cl));
    }

    final void dispatchDeviceInfo() {
        Iterator i = listeners.iterator();
        while (i.hasNext()) {
            ListenerEntry l = (ListenerEntry)i.next();
            if (l.type == 7) {
                postDeviceInfo(l);
            }
        }
    }

    void dispatchFlag(boolean flag) {
        Iterator i = listeners.iterator();
        while (i.hasNext()) {
            ListenerEntry l = (ListenerEntry)i.next();
            if (l.type == 9) postFlag(l, flag);
        }
    }

    private void postAvailability(ListenerEntry listener) {
        IntFlagListener l = (IntFlagListener)listener.listener;
        // The pending flag and remaining count are read now, so the handler gets the values from
        // dispatch time rather than from when it runs.
        boolean flush = lensDrivePending;
        // lensDriveRemaining is read without a lock while run may be decrementing it, so the value
        // seen is the one current at dispatch.
        int br = lensDriveRemaining;
        listener.handler.post(new IntBoolRunnable(this, l, flush, br));
    }

    // reset clears the target, otherwise the target is derived from the connection mode
    void refresh(boolean reset) {
        if (camera != null) {
            if (reset) {
                // Reset passes -1 as the target together with the media cache's free space.
                camera.setCaptureTarget(-1, mediaCache.getFreeSpace());
            } else {
                // Keeps only the low two bits of the current target, then sets bit value 4 for the
                // DEVICE and BOTH modes. For example, with captureTarget 6 (binary 110), CAMERA
                // keeps 2, BOTH and BOTH_JPEG give 6, and DEVICE gives 4 outright.
                int target = camera.captureTarget & 3;
                switch (connectionMode) {
                    case DEVICE:
                        target = 4;
                        break;
                    case BOTH:
                        target |= 4;
                        break;
                    case BOTH_JPEG:
                        target |= 4;
                        break;
                    default:
                        break;
                }
                camera.setCaptureTarget(target, mediaCache.getFreeSpace());
            }
        }
    }

    /**
     * Registered in startSession right after the thread starts and removed in stopSession before
     * the stop task is queued; the receiver is bound to this thread.
     */
    private void registerUsbReceiver() {
        IntentFilter filter;

        filter = new IntentFilter();
        filter.addAction("eu.chainfire.libdslr.PTPServiceThread.Connected");
        filter.addAction("android.hardware.usb.action.USB_DEVICE_DETACHED");
        filter.addAction("eu.chainfire.libdslr.PTPService.USBDeviceAccess");
        usbReceiver = new UsbEventReceiver(this);
        context.registerReceiver(usbReceiver, filter, Context.RECEIVER_NOT_EXPORTED);
    }

    private void unregisterUsbReceiver() {
        if (usbReceiver != null) {
            context.unregisterReceiver(usbReceiver);
            usbReceiver = null;
        }
    }

    /**
     * The partial lock keeps the CPU running while connected. The bright lock also turns the
     * screen on when acquired and leaves it on for a while after release. Both must exist before
     * updateWakeLocks or releaseWakeLocks runs, so run creates them first.
     */
    private void createWakeLocks() {
        partialWakeLock = powerManager.newWakeLock(PowerManager.PARTIAL_WAKE_LOCK, "DSLR Controller Partial Wakelock");
        brightWakeLock = powerManager.newWakeLock(PowerManager.SCREEN_BRIGHT_WAKE_LOCK | PowerManager.ACQUIRE_CAUSES_WAKEUP | PowerManager.ON_AFTER_RELEASE, "DSLR Controller Bright Wakelock");
    }

    private void releaseWakeLocks() {
        if (partialWakeLock.isHeld()) partialWakeLock.release();
        if (brightWakeLock.isHeld()) brightWakeLock.release();
    }

    /**
     * Called on every loop pass: the partial lock is held while connected, the bright lock only
     * while connected with keepScreenOn, and both are released once disconnected. The isHeld
     * checks keep each reference-counted lock at one acquire.
     */
    private void updateWakeLocks() {
        if (connected) {
            if (!partialWakeLock.isHeld()) partialWakeLock.acquire();
            if (keepScreenOn) {
                if (!brightWakeLock.isHeld()) brightWakeLock.acquire();
            } else {
                if (brightWakeLock.isHeld()) brightWakeLock.release();
            }
        } else {
            if (brightWakeLock.isHeld()) brightWakeLock.release();
            if (partialWakeLock.isHeld()) partialWakeLock.release();
        }
    }


    private void dispatchConnected() {
        Iterator i = listeners.iterator();
        while (i.hasNext()) {
            ListenerEntry l = (ListenerEntry)i.next();
            if (l.type == 1) postConnected(l);
        }
    }

    public void dispatchAvailability() {
        Iterator i = listeners.iterator();
        while (i.hasNext()) {
            ListenerEntry l = (ListenerEntry)i.next();
            if (l.type == 11) postAvailability(l);
        }
    }

    /**
     * Posts (active, failed) pairs to type 5 entries; the capture and shutter methods send (true,
     * false) before the operation and (false, !result) after it.
     */
    public void dispatchState(boolean active, boolean failed) {
        Iterator i = listeners.iterator();
        while (i.hasNext()) {
            ListenerEntry l = (ListenerEntry)i.next();
            if (l.type == 5) {
                FlagsListener cl = (FlagsListener)l.listener;
                l.handler.post(new NotifyTwoFlagsTask(this, cl, active, failed));
            }
        }
    }

    /**
     * Fields are assigned before start(), so run sees them. The USB receiver is registered only
     * after the thread is running.
     */
    public void startSession(Context context, int deviceIndex, MediaCacheManager mediaCache) {
        this.context = context;
        this.powerManager = (PowerManager)context.getSystemService(Context.POWER_SERVICE);
        this.deviceIndex = deviceIndex;
        this.mediaCache = mediaCache;

        start();

        registerUsbReceiver();
    }

    /**
     * With sync, polls threadStarted every 4 ms until run has finished its cleanup. Called with
     * sync from the worker thread itself it would never return, because run cannot finish while
     * this waits. If the thread has already ended, the wait returns on its first check.
     */
    public void stopSession(boolean sync) {
        // The passthrough stop is queued before the stop request, so it runs first.
        schedulePassthrough(false, 0, 0);
        unregisterUsbReceiver();
        enqueue(new StopRequestTask(this));
        if (sync) {
            boolean synched = false;
            while (!synched) {
                synchronized (stateLock) {
                    synched = false;
                    if (!threadStarted) synched = true;
                }
                if (!synched) {
                    try {
                        Thread.sleep(4);
                    } catch (Exception e) {
                        PtpDeviceDetector.logException(e);
                    }
                }
            }
        }
    }

    /**
     * put blocks while the one slot is full. The result is true once the task is queued and false
     * only if put throws, for example when the waiting thread is interrupted.
     */
    public boolean enqueue(Runnable task) {
        boolean result = false;
        try {
            taskQueue.put(task);
            result = true;
        } catch (Exception e) {
            PtpDeviceDetector.logException(e);
        }
        return result;
    }

    /**
     * Returns true only when a device was found, connected and initialised with a device state. On
     * any other outcome the connection fields are cleared and false is returned.
     */
    public boolean openConnection(boolean connect, int logLevel, boolean force) {
        boolean result = false;
        int sidindex;
        // An open session is kept: initializing its connection again would open a second PTP
        // session on it, which the camera refuses, and that failure drops the working one.
        if (connected) {
            markSessionActive();
            return true;
        }
        // Clears the outcome flags of the previous attempt under the lock before searching.
        synchronized (stateLock) {
            sidindex = deviceIndex;
            openFailed = false;
            busy = false;
        }
        // Out-parameter filled by findDevice; it shadows the busy field, which is therefore
        // written through this.busy.
        boolean[] busy = new boolean[1];
        DslrCamera connection = detector.findDevice(context, sidindex, logLevel, force, busy);
        if (PtpDeviceDetector.isNativeUsbAvailable(context)) {
            if (((logLevel & 2) != 0) && (connect)) {
                if (connection == null) {
                    // With native USB available, bit value 2 set in logLevel and connect
                    // requested, the search is retried up to 20 more times, 250 ms apart, so about
                    // 5 seconds in all. run passes 15, which has that bit. An exception or an
                    // interrupted sleep ends the retries early.
                    for (int i = 0; i < 20; i++) {
                        try {
                            connection = detector.findDevice(context, sidindex, logLevel, force, busy);
                            if (connection != null) break;
                        } catch (Exception e) {
                            break;
                        }
                        try {
                            Thread.sleep(250L);
                        } catch (Exception e) {
                            break;
                        }
                    }
                }
            }
        }
        // Busy is reported only when no device was found and the detector flagged the device as
        // busy.
        if ((connection == null) && (busy[0])) {
            synchronized (stateLock) {
                this.busy = true;
            }
        }
        synchronized (stateLock) {
            this.connection = connection;
        }
        boolean success = false;
        if (this.connection == null) {
            if (connect) {
                if (PtpDeviceDetector.debug) PtpDeviceDetector.log("[THREAD] START NOTIFY");
                // In connect mode, whether or not a device was found, the worker blocks here until
                // waitForStart has set waiting, then wakes that caller; some thread must therefore
                // call waitForStart or this never returns.
                while (!waiting) {
                    try {
                        Thread.sleep(16);
                    } catch (Exception e) {
                    }
                }
                synchronized (waitLock) {
                    waitLock.notifyAll();
                }
                if (PtpDeviceDetector.debug) PtpDeviceDetector.log("[THREAD] /START NOTIFY");
            }
        } else if (this.connection != null) {
            // The connection handle replaces deviceIndex, so getDeviceIndex returns the handle
            // from here on.
            sessionId = this.connection.getHandle();

            synchronized (stateLock) {
                deviceIndex = sessionId;
            }
            if (connect) {
                if (PtpDeviceDetector.debug) PtpDeviceDetector.log("[THREAD] START NOTIFY");
                while (!waiting) {
                    try {
                        Thread.sleep(16);
                    } catch (Exception e) {
                    }
                }
                synchronized (waitLock) {
                    waitLock.notifyAll();
                }
                if (PtpDeviceDetector.debug) PtpDeviceDetector.log("[THREAD] /START NOTIFY");
            }

            ((PTPService)context).removeStaleThreads();

            if (PtpDeviceDetector.debug) PtpDeviceDetector.log("[THREAD] CONNECT " + String.valueOf(sessionId));
            // The intent names this app's own LaunchFromPermission action, with no animation and a
            // showcopyright extra, and is passed to connect.
            Intent permissionIntent = new Intent();
            permissionIntent.setAction(context.getPackageName() + ".LaunchFromPermission");
            permissionIntent.addFlags(Intent.FLAG_ACTIVITY_NO_ANIMATION);
            permissionIntent.addCategory(Intent.CATEGORY_DEFAULT);
            permissionIntent.putExtra("showcopyright", true);

            if (this.connection.connect(context, permissionIntent, true, false)) {
                // Every callback object is bound to this thread; a false result from initDevice
                // marks the attempt as openFailed.
                if (!this.connection.initDevice(
                        context,
                        new FocusEventListener(this),
                        new DevicePropertyListener(this),
                        new ObjectCallback(this),
                        new FailureCallback(this),
                        new FocusingCallback(this),
                        new TransferProgressCallback(this),
                        new NewFileCallback(this, this)
                )) {
                    synchronized (stateLock) {
                        openFailed = true;
                        success = false;
                    }
                } else {
                    device = this.connection.getSession();
                    camera = this.connection.getDeviceState();
                    // Success needs a non-null device state. Then, in order, the wake locks are
                    // updated, connect listeners notified and the properties replayed to event
                    // listeners.
                    if (camera != null) {
                        connected = true;
                        updateWakeLocks();

                        dispatchConnected();
                        dispatchEvents();
                        success = true;
                    }
                }
            } else {
                // A failed connect is remembered and reported later to disconnect listeners, on
                // close or when one registers.
                retryOpen = true;
            }
        } else {
            success = false;
        }
        // The static session flag is set on every path that reaches this point, whether or not the
        // open succeeded.
        markSessionActive();
        // On failure every connection field is cleared, so later checks on connected or camera see
        // no session.
        if (!success) {
            this.connection = null;
            sessionId = 0;
            connected = false;
            device = null;
            camera = null;
        } else {
            result = true;
        }
        return result;
    }

    public boolean isOpenFailed() {
        synchronized (stateLock) {
            return openFailed;
        }
    }

    public boolean isBusy() {
        synchronized (stateLock) {
            return busy;
        }
    }

    /**
     * Blocks until openConnection's notifyAll; an interrupt also ends the wait, without reporting
     * it.
     */
    public void waitForStart() {
        if (PtpDeviceDetector.debug) PtpDeviceDetector.log("[THREAD] START WAIT");
        waiting = true;
        synchronized (waitLock) {
            try {
                waitLock.wait();
            } catch (Exception e) {
            }
        }
        waiting = false;
        if (PtpDeviceDetector.debug) PtpDeviceDetector.log("[THREAD] /START WAIT");
    }

    public void resetIdle() {
        synchronized (stateLock) {
            idle = true;
        }
    }

    /**
     * True only when the passthrough server exists and its command channel is connected; run skips
     * event polling in that case.
     */
    public boolean isPassthroughConnected() {
        return ((passthroughServer != null) && passthroughServer.isCommandConnected());
    }

    /**
     * Runs on the calling thread. State listeners see active before the capture and inactive
     * afterwards, with failed set when the capture returned false. Without a connection nothing is
     * posted and false is returned.
     */
    public boolean captureImage(boolean skipFocus, int maxWait) {
        boolean result = false;
        if (connected && (camera != null)) {
            dispatchState(true, false);
            result = camera.capture(skipFocus, maxWait);
            dispatchState(false, result == false);
        }
        return result;
    }

    /**
     * Same reporting as captureImage, around a bulb exposure of the given duration.
     */
    public boolean captureBulb(int duration) {
        boolean result = false;
        if (connected && (camera != null)) {
            dispatchState(true, false);
            result = camera.captureBulb(duration);
            dispatchState(false, result == false);
        }
        return result;
    }

    public void setConnectionMode(ConnectionMode mode) {
        enqueue(new ModeRunnable(this, mode));
    }

    public void requestDownload(StorageVolume item) {
        enqueue(new ValueRunnable(this, item));
    }

    /**
     * Only USB connections queue a task. Otherwise nothing is queued and false
     * is returned.
     */
    public boolean schedulePassthrough(boolean running, long timeout, long options) {
        boolean result = false;
        if (connection instanceof PtpUsbConnection) {
            enqueue(new PassthroughRunnable(this, running, timeout, options));
            result = true;
        }
        return result;
    }

    public StorageVolume[] listDirectories() {
        return mediaCache.getDirectories();
    }

    /**
     * Pressing reports active, and reports failed if the press does not succeed. Releasing is
     * skipped once camera.operationFailed is set. The return value is false in every case, so
     * callers learn the outcome only through state listeners.
     */
    public boolean setShutterPressed(boolean activate, boolean skipFocus) {
        if (connected && (camera != null)) {
            if (activate) {
                dispatchState(true, false);
                if (!camera.setShutterPressed(true, skipFocus)) dispatchState(false, true);
            } else {
                if (!camera.operationFailed) {
                    if (camera.setShutterPressed(false, skipFocus)) dispatchState(false, false);
                    else dispatchState(false, true);
                }
            }
        }
        return false;
    }

    /**
     * Same state reporting as setShutterPressed, for the remote release.
     */
    public boolean setRemoteReleasePressed(boolean activate, boolean skipFocus) {
        if (connected && (camera != null)) {
            if (activate) {
                dispatchState(true, false);
                if (!camera.setRemoteReleasePressed(true, skipFocus)) dispatchState(false, true);
            } else {
                if (!camera.operationFailed) {
                    if (camera.setRemoteReleasePressed(false, skipFocus)) dispatchState(false, false);
                    else dispatchState(false, true);
                }
            }
        }
        return false;
    }

    /**
     * Callbacks are cleared first, while camera is still set, so live view can be switched off. A
     * connected session is closed with doneDevice and any other with releaseDevice. Disconnect
     * listeners get retryOpen before it is reset.
     */
    public void closeConnection() {
        if (connection != null) {
            clearCallbacks();
            if (connected) connection.doneDevice();
            else connection.releaseDevice();
            connection = null;
            connected = false;
            device = null;
            camera = null;
            dispatchDisconnected(retryOpen);
            sessionId = 0;
            retryOpen = false;
        }
    }

    /**
     * Autofocus starts only from idle; while a cycle is running (focusState above 0) this returns
     * false without contacting the camera.
     */
    public boolean beginHalfPress() {
        boolean result = false;
        if (connected && (camera != null)) {
            if (focusState == 0) {
                result = camera.startAutoFocus();
                if (result) {
                    focusState = 1;
                    setFocusResult(true, FocusState.None);
                }
            } else {
                result = false;
            }
        }
        return result;
    }

    /**
     * focusState drops back to 0 only if the camera accepted the cancel.
     */
    public boolean endHalfPress() {
        boolean result = false;
        if (connected && (camera != null)) {
            result = camera.cancelAutoFocus();
            if (result) {
                focusState = 0;
                setFocusResult(false, FocusState.None);
            }
        }
        return result;
    }

    /**
     * False when there is no connection; otherwise the connection decides.
     */
    public boolean isConnectionReady() {
        boolean result;
        synchronized (stateLock) {
            if (connection == null) result = false;
            else result = connection.isReady();
        }
        return result;
    }

    public void addDisconnectListener(Handler handler, BoolPredicate listener) {
        registerListener(2, handler, listener);
    }

    public void addDeviceInfoListener(Handler handler, IntEventListener listener) {
        registerListener(7, handler, listener);
    }

    public void addPropertyListener(Handler handler, ResultListener listener) {
        registerListener(6, handler, listener);
    }

    public void addEventListener(Handler handler, PropertyValueListener listener) {
        registerListener(3, handler, listener);
    }

    public void addConnectListener(Handler handler, IntPredicate listener) {
        registerListener(1, handler, listener);
    }

    public void addStateListener(Handler handler, FlagsListener listener) {
        registerListener(5, handler, listener);
    }

    /**
     * Marks idle, then installs the handler and listener only when both are non-null and otherwise
     * leaves both null. The first call switches live view on and sets keepScreenOn, which makes
     * run fetch frames. camera must be set.
     */
    public void setCallbacks(Handler handler, FrameListener listener) {
        synchronized (stateLock) {
            idle = true;
        }
        callbackHandler = null;
        callbackListener = null;
        if ((handler != null) && (listener != null)) {
            callbackHandler = handler;
            callbackListener = listener;
        }
        if (!keepScreenOn) {
            camera.switchLiveView(LevelSetting.ON);
            keepScreenOn = true;
        }
    }

    /**
     * Live view is switched off only if setCallbacks had switched it on.
     */
    public void clearCallbacks() {
        synchronized (stateLock) {
            idle = true;
        }
        callbackHandler = null;
        callbackListener = null;
        if (keepScreenOn) {
            camera.switchLiveView(LevelSetting.OFF);
            keepScreenOn = false;
        }
    }

    public void addFocusListener(Handler handler, ModeListener listener) {
        registerListener(4, handler, listener);
    }

    public void addFocusAreaListener(Handler handler, ArrayListener listener) {
        registerListener(10, handler, listener);
    }

    public void addStatusListener(Handler handler, ExposureTimeListener listener) {
        registerListener(8, handler, listener);
    }

    public void addFlagListener(Handler handler, BoolListener listener) {
        registerListener(9, handler, listener);
    }

    public void addAvailabilityListener(Handler handler, IntFlagListener listener) {
        registerListener(11, handler, listener);
    }

    public void addMessageListener(Handler handler, TransferListener listener) {
        registerListener(12, handler, listener);
    }

    public void addListener(int code, Handler h, Object l) {
        // A null listener means removal: the list is scanned again and again, removing the first
        // match each time, until none is left. Code 0 matches every type, so a handler with type 3
        // and type 4 entries loses both after two scans.
        if (l == null) {
            // remove every entry of this type (or of any type for code 0) registered on the handler
            while (true) {
                Iterator it = listeners.iterator();
                ListenerEntry entry = null;
                while (it.hasNext()) {
                    ListenerEntry candidate = (ListenerEntry)it.next();
                    if (((candidate.type == code) || (code == 0))
                    && (candidate.handler == h)) {
                        entry = candidate;
                        break;
                    }
                }
                if (entry == null) return;
                listeners.remove(entry);
            }
        }

        // Adding first removes any entry of the same type on the same handler, so each handler
        // keeps at most one listener per type and a new one replaces the old.
        addListener(code, h, null);
        ListenerEntry entry = new ListenerEntry(this, code, h, l);
        listeners.add(entry);
        // notify the new listener of the current state

        if (code == 1) { // connect
            if (connected) postConnected(entry);
        } else if (code == 2) { // disconnect
            if (!connected) {
                postDisconnected(entry, retryOpen);
                // The pending retry flag is consumed by the first disconnect listener that
                // registers while disconnected.
                retryOpen = false;
            }
        } else if (code == 3) { // event
            if (connected) dispatchInitialEvents(entry);
        } else if (code == 7) { // device info
            // Device info is posted only when the connection itself reports connected.
            if ((connection != null) && (connection.connected)) postDeviceInfo(entry);
        } else if (code == 9) { // flag
            // The flag is replayed only when it is true.
            if (connected && (liveViewWanted)) postFlag(entry, liveViewWanted);
        } else if (code == 6) { // property values
            if (connected && (camera != null)) {
                for (int i = 0; i < camera.objectList.size(); i++) {
                    ObjectInfo objectInfo = (ObjectInfo)camera.objectList.get(i);
                    postObjectAdded(entry, objectInfo);
                }
                // After the known objects, a null ObjectInfo is posted, following the last one.
                postObjectAdded(entry, null);
            }
        } else if (code == 4) { // focus
            if (connected && (camera != null)) {
                postFocusState(entry, focusLocked, focusResult);
            }
        } else if (code == 10) { // focus areas
            if (connected && (camera != null)) {
                if (camera.focusAreas != null) {
                    postFocusAreas(entry, camera.focusAreas);
                }
            }
        } else if (code == 11) { // availability
            if (connected && (camera != null)) {
                postAvailability(entry);
            }
        }
    }

    public void requestOperation(boolean silent, boolean sync, Handler h, OperationCallback o) {
        enqueue(new RescanRunnable(this, silent, sync, h, o));
    }

    /**
     * Asks the camera to fetch a live-view frame, handled by a LiveViewFrameHandler bound to this
     * thread. It returns null in every case, so the loop has no task to run on a pass that
     * requested a frame.
     */
    Runnable requestFrame(boolean events) {
        camera.fetchFrame(new LiveViewFrameHandler(this));

        return null;
    }

    /**
     * Worker loop. It opens the connection once, then on each pass updates the wake locks, picks a
     * task or a frame request, runs the task and any pseudo-burst that follows it, closes a failed
     * link, polls events and sends keep-alives, until stopRequested is set. The cleanup after the
     * loop runs whether the loop ended by request or by a camera error.
     */
    @Override
    public void run() {
        super.run();

        Thread.currentThread().setPriority(Thread.MAX_PRIORITY);

        synchronized (stateLock) {
            threadStarted = true;
        }

        stopRequested = false;
        createWakeLocks();
        this.detector = PtpDeviceDetector.getInstance();

        // First open, in connect mode with logLevel 15 and no force; this blocks in the
        // waitForStart handshake. The HTTP server is created only afterwards.
        openConnection(true, 15, false);
        httpServer = new StreamServer(this);

        while (!stopRequested) {
            // Grace mode is on while either deadline is set.
            boolean grace = (offDeadline + shutdownDeadline > 0);
            updateWakeLocks();
            Runnable task = null;
            try {
                if (grace) {
                    // A deadline is dropped once its reason is gone: the live-view deadline when
                    // callbacks are installed again, the shutdown deadline when any listener is
                    // registered.
                    if ((offDeadline > 0) && (callbackHandler != null) && (callbackListener != null)) offDeadline = 0;
                    if ((shutdownDeadline > 0) && (listeners.size() > 0)) shutdownDeadline = 0;
                    grace = (offDeadline + shutdownDeadline > 0);
                }

                if (grace) {
                    if (offDeadline > 0) {
                        // When offDeadline passes, live view is switched off through
                        // clearCallbacks.
                        if (SystemClock.uptimeMillis() > offDeadline) {
                            clearCallbacks();
                            offDeadline = 0;
                        }
                    }
                    if (shutdownDeadline > 0) {
                        if (SystemClock.uptimeMillis() > shutdownDeadline) {
                            // The service is stopped only when the foreground activity is the one
                            // that started the session. foregroundActivity is cleared either way,
                            // and otherwise shutdownDeadline stays set, so the check repeats on
                            // each pass.
                            if (foregroundActivity == startActivity) {
                                PtpDeviceDetector.log(String.format(Locale.ENGLISH, "automatic shutdown (%d)", Thread.currentThread().getId()));
                                PTPService.stop(context);
                                shutdownDeadline = 0;
                            }
                            foregroundActivity = null;
                        }
                    }
                    // In grace mode the queue is polled with a 100 ms timeout, so the deadlines
                    // are checked about ten times a second.
                    task = (Runnable)taskQueue.poll(100, TimeUnit.MILLISECONDS);
                } else {
                    if (connected) {
                        int delay = 0;
                        try {
                            // If the camera throws while giving its poll delay, the loop ends as
                            // though a stop had been requested.
                            delay = camera.getPollDelay();
                        } catch (Exception e) {
                            stopRequested = true;
                            break;
                        }

                        if (passthroughStarted) {
                            // After the server handled something the queue is polled without
                            // waiting so it is served again at once. Otherwise it waits up to the
                            // poll delay.
                            boolean handled = passthroughServer.poll();
                            if (!handled) {
                                task = (Runnable)taskQueue.poll(delay, TimeUnit.MILLISECONDS);
                            } else {
                                task = (Runnable)taskQueue.poll(0, TimeUnit.MILLISECONDS);
                            }
                        } else {
                            int fd = camera.getFrameDelay();
                            // With live view on, a shorter frame delay caps the wait: a poll delay
                            // of 50 and a frame delay of 20 give a wait of at most 20 ms.
                            if (keepScreenOn && (fd < delay)) delay = fd;

                            // A frame is due only when live view is on, the frame delay has run
                            // out and the camera has a free buffer.
                            if (keepScreenOn && (fd == 0) && camera.hasFreeBuffers()) {
                                if ((callbackHandler != null) && (callbackListener != null)) {
                                    // Queued tasks go first. With the queue empty, a frame is
                                    // requested instead, and no task is run on this pass.
                                    if (taskQueue.peek() != null) {
                                        task = (Runnable) taskQueue.poll(0, TimeUnit.MILLISECONDS);
                                    } else {
                                        task = requestFrame(true);
                                    }
                                } else {
                                    // Without installed callbacks a due frame is not fetched, and
                                    // the loop just waits for a task.
                                    task = (Runnable) taskQueue.poll(delay, TimeUnit.MILLISECONDS);
                                }
                            } else {
                                task = (Runnable) taskQueue.poll(delay, TimeUnit.MILLISECONDS);
                            }
                        }
                    } else {
                        // While disconnected and not in grace, the loop blocks until a task
                        // arrives, so ending the thread needs a queued task such as StopRequestTask.
                        task = (Runnable)taskQueue.take();
                    }
                }
            } catch (Exception e) {
                PtpDeviceDetector.logException(e);
                task = null;
            }

            if (task != null) {
                task.run();

                // perform pseudo-burst

                if (connected && lensDrivePending) {
                    // The priority is saved, raised, and restored in the finally block even if a
                    // lens drive throws.
                    int oldPriority = Thread.currentThread().getPriority();
                    Thread.currentThread().setPriority(Thread.MAX_PRIORITY);

                    try {
                        dispatchAvailability();

                        int sleepMs = 0;
                        long startsm = SystemClock.elapsedRealtime();
                        long shotsDone = 0;
                        while (lensDriveRemaining > 0) {
                            camera.driveLens(lensDriveStep);

                            lensDriveRemaining--;
                            shotsDone++;

                            // There is no availability post, frame or wait after the final drive.
                            if (lensDriveRemaining > 0) {
                                dispatchAvailability();

                                int fd = camera.getFrameDelay();

                                if (fd == 0) {
                                    requestFrame(false);
                                }

                                // Each drive is timed from the burst start, not from the previous
                                // wake-up, so delays do not add up: with 125 ms intervals, the
                                // wait after the third drive ends at start plus 375 ms.
                                long targetsm = startsm + lensDriveIntervalMs * shotsDone;
                                sleepMs = (int) (targetsm - SystemClock.elapsedRealtime());
                                // Sleeps in steps of at most half the remaining time, capped at
                                // 100 ms, while more than 16 ms remain, then spins for the rest.
                                // From 120 ms it sleeps about 60 ms, then about 30 ms, then spins
                                // through the last 15 ms.
                                while (sleepMs > 16) {
                                    SystemClock.sleep(Math.min(100, sleepMs / 2));
                                    sleepMs = (int) (targetsm - SystemClock.elapsedRealtime());
                                }
                                while (sleepMs > 0) sleepMs = (int) (targetsm - SystemClock.elapsedRealtime());
                            }
                        }
                        // The pending flag is cleared only after every drive, and availability is
                        // posted once more so listeners see the burst end.
                        lensDrivePending = false;
                        dispatchAvailability();
                    } finally {
                        Thread.currentThread().setPriority(oldPriority);
                    }
                }
            }

            // camera listener processing

            // A failed link is closed, which reports the lost camera to the screens.
            if (connected && connection.failed) closeConnection();

            if (connected && (camera != null)) {
                // Events are polled only when no passthrough client is connected and the poll delay
                // has run out.
                if (!isPassthroughConnected() && (camera.getPollDelay() == 0)) {
                    // pollEvents gets a runnable bound to this thread. When it returns true, the
                    // current value of property 53509 is passed to handleEvent under key 0.
                    if (camera.pollEvents(new QueueDrainRunnable(this))) {
                        Settings pv = camera.getProperty(new Long(53509L));
                        if (pv != null) {
                            handleEvent(0, pv.value);
                        }
                    }
                }

                // A keep-alive is sent whenever the camera's command delay has run out.
                int cd = camera.getCommandDelay();
                if (cd == 0) {
                    camera.sendKeepAlive();
                }
            }
        }

        // Cleanup order: the HTTP server is stopped, the connection is closed (which also clears
        // callbacks and notifies disconnect listeners), and the wake locks are released. Only then
        // is threadStarted cleared, so stopSession(true) returns after all of it.
        httpServer.stop();

        closeConnection();

        releaseWakeLocks();

        synchronized (stateLock) {
            threadStarted = false;
        }
    }
}
