package eu.chainfire.dslrcontroller;

import android.app.ProgressDialog;
import android.content.Context;
import android.os.Handler;
import android.os.PowerManager;
import android.os.SystemClock;
import android.preference.PreferenceManager;

import eu.chainfire.libdslr.ObjectInfo;
import eu.chainfire.libdslr.PTPActivity;
import eu.chainfire.libdslr.ParallelAsyncTask;
import eu.chainfire.libdslr.PtpDeviceDetector;
import eu.chainfire.libdslr.ResultListener;
import eu.chainfire.libdslr.FlagsListener;
import eu.chainfire.libdslr.PropertyValueListener;

import java.util.ArrayList;
import java.util.Collections;
import java.util.List;

/**
 * An AsyncTask that manages the HDR autobracketing capture process
 */
class HdrCaptureTask extends ParallelAsyncTask implements FlagsListener, ResultListener, PropertyValueListener {
    /** Controller object reference */
    final ExposureController controller;
    
    /** How many shots have been taken so far */
    private int shotsTaken = 0;
    
    /** Lock */
    private Integer lock = new Integer(0);
    
    /** Is the current capture finished? */
    private boolean captureDone = false;
    
    /** Did the current shot encounter an error? */
    private boolean captureFailed = false;
    
    /** The autobracketing process was cancelled before it could finish */
    boolean cancelled = false;
    
    /** The libdslr session id to use */
    private int sessionId = 0;
    
    /** The handler that updates and receives events are posted to */
    private Handler handler = null;
    
    /** The current context (used for the dialog, the wakelock and as cancel lock) */
    Context context = null;
    
    /** Show progress window? */
    private boolean showProgress = true;
    
    /** Runnable to run on successful completion */
    private Runnable onSuccess = null;
    
    /** Runnable to run on partial completion */
    private Runnable onPartial = null;
    
    /** Runnable to run on failure */
    private Runnable onFailure = null;
    
    /** Capture mode */
    private int captureMode = 4;
    
    /** Base exposure */
    private int baseExposure = 0;
    
    /** Step between shots, in sixths of an EV */
    private int stepSize = 6;
    
    /** How many shots to capture */
    private int shotCount = 5;
    
    /** Use bulb exposure using this value for shutter length */
    private int bulbMilliseconds = 0;
    
    /** Auto-focus mode */
    private int afMode = 0;
    
    /** Keep connection to camera open */
    private boolean keepOpen = true;
    
    /** Auto-focus timeout in milliseconds */
    private int focusTimeout = 0;
    
    /** Property code of the tracked parameter */
    private long trackedCode = 0;
    
    /** Last reported value of the tracked parameter */
    private long trackedValue = 0;
    
    /** Flash recharge time in milliseconds */
    private int strobeRechargeMs = 0;
    
    /** Do more shots follow this sequence? */
    private boolean moreShotsFollow = false;
    
    /** Wakelock held during bracketing */
    private PowerManager.WakeLock wakeLock = null;
    
    /** progress dialog */
    ProgressDialog progressDialog = null;
    
    /** Used to keep track of successful file saving */
    private List savedFiles = Collections.synchronizedList(new ArrayList());
    
    /**
     * Constructor
     * 
     * @param controller The autobracketing controller class
     */
    HdrCaptureTask(ExposureController controller) {
        super();
        this.controller = controller;
    }
    
    /**
     * Trigger a single shot
     * 
     * @param param The parameter to track
     * @param skipFocus Take the shot without auto-focus?
     * @param first Is this the first shot?
     * @param last Is this the last shot?
     * @return Capture success?
     * 
     * TODO split this into smaller blocks
     */
    @SuppressWarnings("deprecation")
    private boolean captureShot(ExposureParam param, boolean skipFocus, boolean first, boolean last) {
        // Both flags are cleared under the lock before triggering, so a completion left over from
        // the previous shot is not taken as this one's.
        synchronized (lock) {
            captureDone = false;
            captureFailed = false;
        }
        // Recharge is timed from the trigger, so the time spent capturing counts toward it.
        long rechargeStart = SystemClock.elapsedRealtime();
        // Mode 3 passes the tracked value to captureBulb instead of calling capture; only the
        // first shot of a sequence passes focusTimeout, later shots pass 0.
        if (captureMode == 3) {
            // special case for bulb mode
        	controller.camera.service.captureBulb((int)param.getCurrentValue());
        } else {
            // all other modes perform capture
        	controller.camera.service.capture(skipFocus, first ? focusTimeout : 0);
        }
        // wait for picture to finish, checking for errors every 32 milliseconds
        boolean timeout = false;
        boolean error = false;
        // There is no time limit: the loop ends only once onFlagsChanged marks the capture done.
        // An interrupted sleep marks the shot as failed but keeps waiting.
        while(!timeout) {
            synchronized (lock) {
                timeout = captureDone;
            }
            if (!timeout) {
                try { Thread.sleep(32); } catch (Exception e) { error = true; }
            }
        }
        synchronized (lock) {
            // A shot fails if the camera reported failure or a sleep was interrupted.
            error = error || captureFailed;
        }
        // if the capture encountered no error and this is not the last shot,
        // we wait until recharge time (in milliseconds) has passed
        if (!error && !last) {
            long rechargeTime = SystemClock.elapsedRealtime();
            // Example: strobeRechargeMs 3000 and a capture taking 1200 ms gives an 1800 ms sleep.
            // A capture over 3000 ms gives no wait. There is no wait after a failed or last shot.
            if ((rechargeTime - rechargeStart) < strobeRechargeMs) {
                try {
                    Thread.sleep(strobeRechargeMs - (rechargeTime - rechargeStart));
                } catch (Exception e) {}
            }
        }
        return (error ? false : true);
    }
    
    /**
     * Capture a complete sequence of HDR/AEB frames
     * 
     * @param params Not used
     * @return 0 for success, 1 for failure
     * 
     * TODO split this into smaller blocks
     */
    @SuppressWarnings("deprecation")
    protected Integer captureSequence(Integer... params) {
        // get reference to parameter that is being tracked
        ExposureParam track = controller.getParam(captureMode);
        // trackedCode holds the tracked parameter's property code; onPropertyValue compares against it
        // before updating trackedValue.
        trackedCode = track.getPropertyCode();
        trackedValue = track.getCurrentValue();
        
        // get some more references and store current values
        ExposureParam isoParam = controller.getParam(2);
        long origIsoValue = isoParam.getCurrentValue();
        // In mode 3 the tracked parameter is set to the bulb length before its value is pushed.
        if (captureMode == 3) track.trySetValue(bulbMilliseconds); // HACK bulb
        
        // setup listeners / camera for capture
        controller.camera.service.addListener(sessionId, handler, (PropertyValueListener)(this));
        controller.camera.service.addListener(sessionId, handler, (FlagsListener)(this));
        if (showProgress) controller.camera.service.addListener(sessionId, handler, (ResultListener)(this));
        controller.camera.service.setBatchMode(true);
        controller.camera.service.setLiveViewPaused(keepOpen);
        
        // push current value onto param stack
        long origValue = track.pushValue();
        
        // reset some camera properties before capturing
        try {
            controller.camera.service.setProperty(53510L, 0L);
            controller.camera.service.setProperty(53721L, 0L);
            controller.camera.service.setProperty(53533L, 0L, 0);
            controller.camera.service.setProperty(53727L, 0L, 0);
            ExposureSeries spec =
                    controller.createValueSpec(captureMode, baseExposure, stepSize, shotCount, bulbMilliseconds);
            
            // shoot until we run out of values
            int index = 1;
            // One shot per entry in spec.steps, numbered from 1; each entry is an exposure offset
            // from origValue.
            for (int r : spec.steps) {
                long value = track.getValueAtOffset(r, origValue);
                boolean ok = false;
                // Retries with no limit until accepted. In mode 3, success is judged by setting
                // parameter 2 back to its original value.
                while (!ok) {
                    if (captureMode == 3) { // HACK bulb
                        track.trySetValue(value);
                        ok = isoParam.trySetValue(origIsoValue);
                    } else {
                        ok = track.trySetValue(value);
                    }
                }
                // moreShotsFollow is the inverse of start's lastShot, so only the final step of a run
                // started with lastShot true counts as last.
                boolean lastShot = index == spec.steps.length && !moreShotsFollow;
                String message = 
                    "Shot " + index + " of " + spec.steps.length + " ...";
                message += "\n\nExposure compensation: " + controller.formatEv(r) + " EV";
                if (captureMode != 4) {
                    message += "\n\n" + track.formatValue(value);
                }
                if (strobeRechargeMs > 0 && !lastShot) {
                    // Integer division: 2500 ms is shown as "2 seconds".
                    message += "\n\nStrobe recharge: " + String.valueOf(strobeRechargeMs / 1000) + " seconds";
                }
                showMessage(message + '\n' + '\n' + "Capturing ...");
                // afMode 0 skips focus on every shot, mode 1 on every shot but the first, and any
                // other mode on none.
                if (captureShot(
                        track, afMode == 0 ||
                        (afMode == 1 && index != 1), index == 1, lastShot
                )) {
                    shotsTaken++;
                } else {
                    // A failed shot ends the sequence with 1; finally still restores the camera,
                    // and onCaptureFinished reports partial if shotsTaken > 0.
                    return 1;
                }
                index++;
                // Cancel is checked only after a shot completes, so the shot in progress is always
                // finished; a cancelled run returns 0.
                synchronized (context) {
                    if (cancelled) {
                        return 0;
                    }
                }
            }
        } finally {
            // pop back to origin value
            long restoredValue = track.popValue();
            boolean ok = false;
            while (!ok) {
                if (captureMode == 3) { // HACK bulb
                    track.trySetValue(restoredValue);
                    ok = isoParam.trySetValue(origIsoValue);
                } else {
                    ok = track.trySetValue(restoredValue);
                }
            }
            // restore same camera state as before
            controller.camera.service.setLiveViewPaused(false);
            controller.camera.service.addListener(sessionId, handler, (FlagsListener)null);
            controller.camera.service.setBatchMode(false);
            if (showProgress) {
                showMessage("Waiting for files to be saved ...");
                // Waits with no limit for one saved name per counted shot. Names are stored
                // without extension, so IMG_1.JPG and IMG_1.CR2 count once. This wait only happens
                // when progress is shown.
                while (savedFiles.size() < shotsTaken) { 
                    try { Thread.sleep(32); } catch (Exception e) { }
                }
                controller.camera.service.addListener(sessionId, handler, (ResultListener)null);
            }
            // Outside mode 3, the original value is re-sent every 16 ms until onPropertyValue reports it
            // back in trackedValue.
            if (captureMode != 3) {
                boolean ok2 = false;
                while (!ok2) {
                    track.trySetValue(restoredValue);
                    synchronized (lock) {
                        ok2 = (trackedValue == restoredValue);
                    }
                    if (!ok2) {
                        try { Thread.sleep(16); } catch (Exception e) { }
                    }
                }
            }
            // The event listener is detached last, after the restored value has been confirmed.
            controller.camera.service.addListener(sessionId, handler, (PropertyValueListener)null);
        }
        return 0;
    }

    @Override
    public void onLongValue(int code, long value) {
    }
    
    @Override
    public void onPropertyValue(int session, long code, long value, int count) {
        synchronized (lock) {
            // Only reports for the tracked property code update trackedValue; the restore loop
            // reads it under the same lock.
            if (code == trackedCode) trackedValue = value;
        }
    }

    @Override
    public void onResult(int session, ObjectInfo info) {
        // Names are lowercased and cut at the first dot, e.g. "IMG_0001.JPG" becomes "img_0001"; a
        // null info, a null name or a repeat is ignored.
        if ((info != null) && (info.fileName != null)) {
            String n = info.fileName.toLowerCase();
            if (n.indexOf(".") > -1) {
                n = n.substring(0, n.indexOf("."));
            }
            if (savedFiles.indexOf(n) == -1) {
                savedFiles.add(n);
            }
        }
    }
    
    @Override
    public void onFlagsChanged(int session, boolean busy, boolean failed) {
        synchronized (lock) {
            // A failure also ends the wait, even while the camera still reports busy.
            captureDone = !busy || failed;
            captureFailed = failed;
        }
    }
    
    /**
     * Called when capture sequence has finished
     * 
     * @param params The return code (0 on success, anything else triggers failure)
     */
    protected void onCaptureFinished(Integer params) {
        // release wakelock
        wakeLock.release();
        // hide progress dialog
        if (showProgress) progressDialog.dismiss();
        // 0, which includes a cancelled run, counts as success; any other value is partial if at
        // least one shot was counted, else failure.
        if (params == 0) {
            // all went well
            if (onSuccess != null) handler.post(onSuccess);
        } else if (shotsTaken > 0) {
            // something went wrong, but at least we got some frames
            if (onPartial != null) handler.post(onPartial);
        } else {
            // total failure, not one single frame
            if (onFailure != null) handler.post(onFailure);
        }
        // clear variables
        context = null;
        // The context and handler are dropped once the callbacks are posted.
        handler = null;
        if (PtpDeviceDetector.debug) {
            PtpDeviceDetector.log("GC_EXPLICIT HDRCapture.java#1");
        }
        System.gc();
    }
    
    /**
     * Show progress message to the user
     * 
     * @param msg The message to show
     */
    protected void showMessage(final String msg) {
        // Posted through the handler because captureSequence runs on the background thread.
        if (showProgress) {
            // post update to message dialog
            MessageUpdater m = new MessageUpdater(this);
            m.message = msg;
            handler.post(m);
        }
    }
    
    /**
     * Start the autobracketing operation
     * 
     * @param sessionId PTPLib session id to use
     * @param handler The handler that listener callbacks and progress updates are posted to
     * @param context The context from which we executed
     * @param progress Show progress? (uses a progress dialog)
     * @param mode Capture mode (see ExposureController)
     * @param base Base exposure (see ExposureController)
     * @param step Step between frames (see ExposureController)
     * @param shots Frame count (see ExposureController)
     * @param bulb Number of milliseconds that the shutter should be open in bulb mode
     * @param afMode Auto-focus mode (see ExposureController)
     * @param open Should the camera connection be kept open after captures?
     * @param focusTimeout Not used
     * @param onSuccess Run on successful completion
     * @param onPartial Run when only some frames were captured
     * @param onFailure Run when no frames could be captured
     * @param lastShot Last shot used for sequence?
     * @return success? (false if mode is not supported)
     * 
     */
    @SuppressWarnings("hiding")
    public boolean start(
            int sessionId, Handler handler, Context context,
            boolean progress,
            int mode, int base, int step, int shots,
            int bulb,
            int afMode, boolean open, int focusTimeout,
            Runnable onSuccess, Runnable onPartial, Runnable onFailure,
            boolean lastShot) {
        this.sessionId = sessionId;
        this.handler = handler;
        this.context = context;
        this.showProgress = progress;
        this.captureMode = mode;
        this.baseExposure = base;
        this.stepSize = step;
        this.shotCount = shots;
        this.bulbMilliseconds = bulb;
        this.afMode = afMode;
        this.keepOpen = open;
        this.onSuccess = onSuccess;
        this.onPartial = onPartial;
        this.onFailure = onFailure;
        // Counters and flags are reset so nothing from an earlier call carries into this run.
        this.shotsTaken = 0;
        this.captureDone = false;
        this.captureFailed = false;
        this.cancelled = false;
        
        // decode strobe recharge preference
        try {
            // The preference holds seconds as a string: "3" gives 3000 ms. Non-numeric text leaves
            // the previous value, initially 0.
            strobeRechargeMs = Integer.parseInt(
                    PreferenceManager.getDefaultSharedPreferences(context).getString("strobe_recharge", "0")
                    ) * 1000;
        } catch (Exception e) { }
        // Stored inverted; captureSequence treats a step as last only when this is false.
        moreShotsFollow = !(lastShot);
        
        // For an unsupported mode the task is never executed, so no dialog or wakelock is created.
        if (controller.isSupported(this.captureMode)) {
            // mode is supported, start sequence
            executeParallel((Object[]) new Integer[0]);
            return true;
        }
        return false;
    }

    /**
     * Runs the capture sequence on the background thread
     */
    @Override
    protected Object doInBackground(Object... params) {
        return captureSequence((Integer[])(params));
    }

    @Override
    protected void onPostExecute(Object result) {
        onCaptureFinished((Integer)(result));
    }

    /**
     * Show message dialog that prevents further changes to camera state
     */
    @SuppressWarnings("deprecation")
    @Override
    protected void onPreExecute() {
        // show progress dialog with a cancel button/function
        if (showProgress) {
            // Both cancelling the dialog and pressing its button only set cancelled; the running
            // shot still completes.
            progressDialog = new ProgressDialog(context);
            progressDialog.setTitle("HDR/AEB Capture");
            progressDialog.setMessage("Capturing ...");
            progressDialog.setIndeterminate(true);
            progressDialog.setCancelable(true);
            progressDialog.setOnCancelListener(new HdrCancelListener(this));
            progressDialog.setButton("Cancel", new HdrCancelClickListener(this));
            ((PTPActivity)(context)).showDialog(progressDialog);
            // Touching outside the dialog does not cancel, while back still does.
            progressDialog.setCanceledOnTouchOutside(false);
        }
        
        // acquire wakelock
        PowerManager wm = (PowerManager)context.getSystemService(Context.POWER_SERVICE);
        // Held for the whole sequence and released in onCaptureFinished.
        wakeLock = wm.newWakeLock(
                PowerManager.PARTIAL_WAKE_LOCK | PowerManager.ACQUIRE_CAUSES_WAKEUP | PowerManager.ON_AFTER_RELEASE,
                "DSLR Controller HDR/AEB Wakelock"
        );
        wakeLock.acquire();
    }
}
