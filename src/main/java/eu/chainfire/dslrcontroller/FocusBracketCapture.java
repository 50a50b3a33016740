/*
 * Runs a focus-bracketing sequence as a background task. For each of shotCount shots it captures
 * one frame, or a whole exposure bracket through ExposureController when mode is not 0. It then
 * drives the lens by a fixed amount before the next shot. Camera callbacks set captureDone and
 * captureFailed under lock, and captureShot polls them. File results fill savedFiles, so the run
 * can wait until every exposure has been stored. startBracketing sets up the fields, onPreExecute
 * shows the dialog and takes a wake lock, and onBracketFinished releases both and posts at most
 * one outcome callback.
 */
package eu.chainfire.dslrcontroller;

import android.app.ProgressDialog;
import android.content.Context;
import android.content.SharedPreferences;
import android.os.Handler;
import android.os.PowerManager;
import android.os.SystemClock;
import android.preference.PreferenceManager;

import eu.chainfire.libdslr.FlagsListener;
import eu.chainfire.libdslr.FrameListener;
import eu.chainfire.libdslr.ImageFrame;
import eu.chainfire.libdslr.ObjectInfo;
import eu.chainfire.libdslr.PTPActivity;
import eu.chainfire.libdslr.ParallelAsyncTask;
import eu.chainfire.libdslr.PtpDeviceDetector;
import eu.chainfire.libdslr.ResultListener;

import java.util.ArrayList;
import java.util.Collections;
import java.util.List;

class FocusBracketCapture extends ParallelAsyncTask implements FlagsListener, FrameListener, ResultListener {
    final BracketShootController owner;
    /**
     * Counts exposures rather than shots: each successful shot adds one and a successful bracket
     * adds exposuresPerShot - 1 more, so the count matches the number of files to wait for.
     */
    int shotsTaken = 0;
    /**
     * Monitor for captureDone and captureFailed, shared with the flag listener and the capture
     * runnables; cancelled is guarded by the context's monitor instead.
     */
    Integer lock = new Integer(0);
    boolean captureDone = false;
    boolean captureFailed = false;
    boolean cancelled = false;
    private int sessionId = 0;
    private Handler handler = null;
    Context context = null;
    private boolean showProgress = true;
    private Runnable onSuccess = null;
    private Runnable onPartial = null;
    private Runnable onFailure = null;
    private int focusStep = 1;
    private int focusSteps = 1;
    private int focusMultiplier = 1;
    private int shotCount = 3;
    private int mode;
    private int hdrMode;
    private int hdrCenter;
    private int hdrStep;
    int exposuresPerShot;
    private int focusDelay;
    private int strobeRechargeMs = 0;
    private PowerManager.WakeLock wakeLock = null;

    ProgressDialog progressDialog = null;
    private ExposureController exposureController;
	/**
	 * Lower-cased file names without extension, one per stored exposure. The list is synchronized
	 * because results are added by callbacks while the background loop reads its size.
	 */
	private List savedFiles = Collections.synchronizedList(new ArrayList());
	
	@Override public void onLongValue(int session, long value) {
	}

	@Override public void onResult(int session, ObjectInfo oi) {
		if (oi != null && oi.fileName != null) {
            // Dropping the extension and skipping names already seen means photo.jpg and photo.raw
            // from one exposure count only once.
            String resultFile = oi.fileName.toLowerCase();
            if (resultFile.indexOf(".") > -1) {
            	resultFile = resultFile.substring(0, resultFile.indexOf("."));
            }
            if (savedFiles.indexOf(resultFile) == -1) {
            	savedFiles.add(resultFile);
			}
		}
	}

	@Override public void onFrameReady(int session, ImageFrame frame) {
		if (frame != null) {
			frame.release();
		}
	}

    @Override public void onFlagsChanged(int session, boolean busy, boolean failed) {
        synchronized(lock) {
            // A shot is done once the camera is no longer busy or reports a failure, which marks
            // it failed.
            captureDone = (!busy) || failed;
            captureFailed = failed;
        }
    }
	
	private boolean captureShot(boolean isLastShot) {        
        synchronized(lock) {
            // The flags are reset before triggering, so a done state left over from the previous
            // shot cannot end this wait straight away.
            captureDone = false;
            captureFailed = false;
        }
        
        long captureTime = SystemClock.elapsedRealtime();
        // Mode 0 takes a single capture. Any other mode runs a bracket of exposuresPerShot frames,
        // and the bracket's outcome runnables set the same flags.
        if (mode == 0) {
            owner.camera.service.capture(true, 5000);
        } else {
            exposureController.runBracket(sessionId, handler, context, false, hdrMode, hdrCenter, hdrStep, exposuresPerShot, 0, 0, false, 5000,
            		new CaptureSuccessRunnable(this),
            		new CapturePartialRunnable(this),
            		new CaptureAbortRunnable(this), isLastShot);
        }
        
        boolean checkSuccess = true;
        
        // Polls every 32 ms until done. An interrupted sleep marks the shot as failed, but the
        // loop still waits for done.
        while (true) {
            boolean done;
            synchronized(lock) {
                done = captureDone;
            }
            if (done) break;
            try {
            	Thread.sleep(32);
            } catch (Exception e) {
            	checkSuccess = false;
            }
        }
        
        if (checkSuccess) {
	        synchronized(lock) {
	        	checkSuccess = !captureFailed;
	        }
        }

        // give the strobe time to recharge before the next shot
        if (checkSuccess && !isLastShot && mode == 0) {
        	long captureTimeDone = SystemClock.elapsedRealtime();
        	// Sleeps only for the remainder: with a 5000 ms recharge and a shot that took 1200 ms,
        	// it waits 3800 ms.
        	if (captureTimeDone - captureTime < strobeRechargeMs) {
        		try {
        			Thread.sleep(strobeRechargeMs - (captureTimeDone - captureTime));
        		} catch (Exception e) {
        		}
        	}
        }
        
        return checkSuccess;
    }   

    private boolean doBracketing() {
        owner.camera.service.addListener(sessionId, handler, (FlagsListener)this);
        owner.camera.service.addListener(sessionId, handler, (ResultListener)this);
        owner.camera.service.setBatchMode(true);
        owner.camera.service.setCallback(handler, this);
        
        boolean success = true;
        try {
            owner.camera.service.setProperty(53510L, 0L);
            owner.camera.service.setProperty(53721L, 0L);
            owner.camera.service.setProperty(53533L, 0L, 0);
            owner.camera.service.setProperty(53727L, 0L, 0);
            for (int i = 0; i < shotCount; i++) {
                boolean isLastShot = (i == shotCount - 1);

                String message = "Shot " + String.valueOf(i + 1) + " of " + String.valueOf(shotCount) + " ...\n\n";
                // The recharge note is left out for the last shot, matching captureShot, which
                // does not wait after it.
                if (strobeRechargeMs > 0 && !isLastShot) {
                    message += "Strobe recharge: " + String.valueOf(strobeRechargeMs / 1000) + " seconds\n\n";
                }
                setStatusMessage(message + "Capturing ...");
                if (!captureShot(isLastShot)) {
                    success = false;
                    break;
                }
                shotsTaken++;
                if (i < shotCount - 1) {
                	setStatusMessage("Adjusting focus ...");
                	// Runs between shots only. The lens is driven focusSteps times by focusStep *
                	// focusMultiplier, waiting focusDelay ms before each move; for example, 3, 10
                	// and 2 give three moves of 20.
                	for (int s = 0; s < focusSteps; s++) {
                		try {
							Thread.sleep(focusDelay);
						} catch (Exception e) {
						}
						owner.camera.service.driveLens(focusStep * focusMultiplier);
                	}
                }
                // A cancel is seen only after the current shot and its focus moves finish. It
                // leaves success true, so a cancelled run reports success.
                synchronized(context) {
                    if (cancelled) {
                        break;
                    }
                }
            }
        } finally {
        	// This runs even after a failed shot. It stops flag updates and batch mode, then waits
        	// with no time limit until as many distinct files as exposures have arrived. The
        	// result listener is removed only after that, because it is what fills savedFiles.
        	owner.camera.service.clearCallback();
            owner.camera.service.addListener(sessionId, handler, (FlagsListener)null);
            owner.camera.service.setBatchMode(false);
            setStatusMessage("Waiting for files to be saved ...");
            while (savedFiles.size() < shotsTaken) {
            	try {
            		Thread.sleep(32);
            	} catch (Exception e) {
            	}
            }
            owner.camera.service.addListener(sessionId, handler, (ResultListener)null);
        }
        
        return success;
    }
    
    protected Integer runBracketing(Integer... params) {
        // 0 means every shot succeeded or the run was cancelled; 1 means a shot failed.
        return (doBracketing() ? Integer.valueOf(0) : Integer.valueOf(1));
    }
    
    protected void onBracketFinished(Integer result) {
        wakeLock.release();

        if (showProgress) {
        	progressDialog.dismiss();
        }
        
        if (result.intValue() == 0) {
        	if (onSuccess != null) {
        		handler.post(onSuccess);
        	}
        } else {
        	// A failure with at least one exposure taken counts as partial; with none taken it
        	// counts as a failure.
        	if (shotsTaken > 0) {
                if (onPartial != null) {
                	handler.post(onPartial);
                }
        	} else {
        		if (onFailure != null) {
                	handler.post(onFailure);
        		}
        	}
        }

        this.context = null;
        this.handler = null;

        if (PtpDeviceDetector.debug) PtpDeviceDetector.log("GC_EXPLICIT FocusBracketCapture.java#1");
        System.gc();
    }

    protected void setStatusMessage(String message) {
        // Posts to the handler so the dialog is changed on the handler's thread; nothing happens
        // when no dialog is shown.
        if (showProgress) {
            StatusMessageRunnable r = new StatusMessageRunnable(this);
            r.message = message;
            handler.post(r);
        }
    }

    public FocusBracketCapture(BracketShootController owner) {
		this.owner = owner;
    }
    

    //- LAUNCHER -----------------------------------------------------------------------
    
    public boolean startBracketing(int sessionId,
            Handler handler,
            Context context,
            boolean showProgress,
            int focusStep,
            int focusSteps,
            int focusMultiplier,
            int shotCount,
            int mode,
            int hdrMode,
            int hdrCenter,
            int hdrStep,
            int exposuresPerShot,
            int focusDelay,
            Runnable onSuccess,
            Runnable onPartial,
        	Runnable onFailure) {
        
        this.sessionId = sessionId;
        this.handler = handler;
        this.context = context;
        this.showProgress = showProgress;
        this.focusStep = focusStep;
        this.focusSteps = focusSteps;
        this.focusMultiplier = focusMultiplier;
        this.shotCount = shotCount;
        this.mode = mode;
        this.hdrMode = hdrMode;
        this.hdrCenter = hdrCenter;
        this.hdrStep = hdrStep;
        this.exposuresPerShot = exposuresPerShot;
        this.focusDelay = focusDelay;
        this.onSuccess = onSuccess;
        this.onPartial = onPartial;
        this.onFailure = onFailure;
        
        shotsTaken = 0;
        captureDone = false;
        captureFailed = false;
        cancelled = false;

        try {
            SharedPreferences mPrefs = PreferenceManager.getDefaultSharedPreferences(context);
            // The preference holds whole seconds, so "5" becomes 5000 ms. A missing preference
            // gives 0, and a non-numeric one leaves strobeRechargeMs unchanged.
            strobeRechargeMs = Integer.parseInt(mPrefs.getString("strobe_recharge", "0")) * 1000;
        } catch (Exception e) { 
        }
        
        // A new ExposureController is built for each run, which loads its parameters from the
        // camera on construction.
        exposureController = new ExposureController(owner.camera);
        
        executeParallel((Object[]) new Integer[0]);
        
    	return true;
    }

    @Override protected void onPreExecute() {
        if (showProgress) {
            progressDialog = new ProgressDialog(context);
            progressDialog.setTitle("Focus Bracketing Capture");
            progressDialog.setMessage("Capturing ...");
            progressDialog.setIndeterminate(true);
            progressDialog.setCancelable(true);
            progressDialog.setOnCancelListener(new FocusBracketCancelListener(this));
            progressDialog.setButton("Cancel", new CancelClickListener(this));
            ((PTPActivity)context).showDialog(progressDialog);
            progressDialog.setCanceledOnTouchOutside(false);
        }
        // The wake lock taken here is released in onBracketFinished.
        PowerManager mgr = (PowerManager)context.getSystemService(Context.POWER_SERVICE);
        wakeLock = mgr.newWakeLock(PowerManager.PARTIAL_WAKE_LOCK | PowerManager.ACQUIRE_CAUSES_WAKEUP | PowerManager.ON_AFTER_RELEASE, "DSLR Controller Focus Bracket Wakelock");  
        wakeLock.acquire();
    }

    @Override protected Object doInBackground(Object... args) {
    	return runBracketing((Integer[])args);
    }

    @Override protected void onPostExecute(Object result) {
    	onBracketFinished((Integer)result);
    }
}
