/*
 * Runs an intervalometer: after an optional wait for an hhmm start time, it takes shotCount shots
 * spaced intervalMs apart, measured from the start of one shot to the start of the next. Each shot
 * is a single capture, a bulb capture or a bracket run through ExposureController. start stores
 * the settings and launches the task, and onPreExecute shows the dialog and takes a wake lock.
 * runCapture does the shooting, and finishCapture releases resources and posts one outcome
 * runnable. cancelled is guarded by the context monitor, the shot flags by lock.
 */
package eu.chainfire.dslrcontroller;

import android.app.ProgressDialog;
import android.content.Context;
import android.os.Handler;
import android.os.PowerManager;
import android.os.SystemClock;
import android.preference.PreferenceManager;

import eu.chainfire.libdslr.PTPActivity;
import eu.chainfire.libdslr.FlagsListener;
import eu.chainfire.libdslr.ObjectInfo;
import eu.chainfire.libdslr.ParallelAsyncTask;
import eu.chainfire.libdslr.ResultListener;

import java.util.ArrayList;
import java.util.Collections;
import java.util.Date;
import java.util.List;

class TimeLapseCaptureTask extends ParallelAsyncTask implements FlagsListener, ResultListener {

    final TimeLapseManager manager;

    /**
     * Counts shots that completed without error. runCapture waits for this many saved files, and
     * finishCapture uses it to choose between partial and failure.
     */
    int shotsTaken = 0;
	/**
	 * Monitor shared by onFlagsChanged, which sets finished and failed, and captureShot, which
	 * resets and polls them.
	 */
	Integer lock = new Integer(0);
	boolean finished = false;
	boolean failed = false;
	/**
	 * Read under the context monitor; the dialog's cancel listeners set it from the UI side.
	 */
	boolean cancelled = false;
	private ExposureController sequencer;
	private int cameraSlot = 0;
	private Handler handler = null;
	Context context = null;
	/**
	 * Start time as hhmm; -1 means start at once.
	 */
	private int startTime = -1;
	/**
	 * When false, no dialog is created, showMessage does nothing and finishCapture dismisses
	 * nothing.
	 */
	private boolean waitForSave = true;
	private int intervalMs;
	private int shotCount;
	private int shotType;
	private int exposure;
	private int hdrMode;
	private int hdrCenter;
	private int hdrStep;
	int hdrShots;
	private int afMode;
	private Runnable onSuccess = null;
	private Runnable onPartial = null;
	private Runnable onFailure = null;
	/**
	 * Minimum time, measured from a shot's trigger, before captureShot returns after a non-final
	 * single shot.
	 */
	private int strobeRechargeMs = 0;
	volatile ProgressDialog progressDialog = null;
	private PowerManager.WakeLock wakeLock = null;

	/**
	 * Holds lowercase file names with the extension removed, each at most once, so its size counts
	 * distinct received files.
	 */
	private List savedFiles = Collections.synchronizedList(new ArrayList());
	
	private TimeLapseCallbacks callbacks = TimeLapseManager.defaultCallbacks;

	TimeLapseCaptureTask(TimeLapseManager manager) {
		this.manager = manager;
	}

	/**
	 * Returns true when the shot finished without a reported failure or an interrupted sleep. It
	 * resets the flags, triggers the shot, polls every 32 ms, restores the exposure value and then
	 * sleeps out any remaining strobe recharge time.
	 */
	private boolean captureShot(ExposureParam exposureParam, long value, boolean skipFocus, boolean lastShot) {
		// Reset before triggering, so a finished flag left from the previous shot cannot end the
		// wait at once.
		synchronized (lock) {
			finished = false;
			failed = false;
		}

		boolean error = false;
		long cTime = SystemClock.elapsedRealtime();
        boolean done;
        if (shotType == 0) {
            if (exposure > 0) {
                manager.camera.service.captureBulb(exposure);
            } else {
                manager.camera.service.capture(skipFocus);
            }
        } else {
            sequencer.runBracket(cameraSlot, handler, context, false, hdrMode, hdrCenter, hdrStep, hdrShots, exposure, skipFocus ? 0 : 1, true, 0, new CounterUpdateRunnable(this), new ShotPartialRunnable(this), new ShotFailureRunnable(this), lastShot);
        }

        while (true) {
            synchronized (lock) {
                done = finished;
            }
            if (done) break;
            try {
                Thread.sleep(32);
            } catch (Exception e) {
                // An interrupted sleep marks an error, but polling still continues until finished
                // is set.
                error = true;
            }
        }

        if (!error) {
            synchronized (lock) {
                done = failed;
                error = done;
            }
        }

        // done is reused from here on as the retry flag for restoring the value.
        done = false;

        // restore the exposure value
        while (true) {
            // Retries trySetValue until it reports success. Bracket shots skip the restore, and
            // the callbacks may replace the value through adjustRestoredValue.
            if (done) break;
            if (shotType == 0) {
                done = exposureParam.trySetValue(callbacks.adjustRestoredValue(value));
            } else {
                done = true;
            }
        }

        // Example: strobeRechargeMs 5000 and a shot lasting 1200 ms gives a 3800 ms sleep. No
        // sleep happens after an error, after the last shot or after a bracket shot.
        if ((!error) && (!lastShot) && (shotType == 0)) {
            long newCTime = SystemClock.elapsedRealtime();
            if (newCTime - cTime < strobeRechargeMs) {
                try {
                    Thread.sleep((long)strobeRechargeMs - (newCTime - cTime));
                } catch (Exception e) {
                }
            }
        }
        return !error;
    }

	/**
	 * Returns 0 when all shots ran or the run was cancelled, and 1 when a shot failed. The value
	 * of exposure parameter 2 is read once before shooting and restored after every single shot.
	 */
	protected Integer runCapture(Integer... params) {
		Integer result = Integer.valueOf(0);
		ExposureParam exposureParam = sequencer.getParam(2);
		long initialValue = exposureParam.getCurrentValue();
		manager.camera.service.addListener(cameraSlot, handler, (ResultListener)this);
		manager.camera.service.setBatchMode(true);

		if (shotType == 0) {
			// Only shot type 0 waits on camera flags for shot completion.
			manager.camera.service.addListener(cameraSlot, handler, (FlagsListener)this);
			// Live view stays paused during single shots and is unpaused on both the normal and
			// the exception path.
			manager.camera.service.setLiveViewPaused(true);
		}
		// Any Throwable from here on runs the same teardown as the normal path and is then
		// rethrown.
		try {
			manager.camera.service.setProperty(53510L, 0L);
			manager.camera.service.setProperty(53721L, 0L);
			manager.camera.service.setProperty(53533L, 0L, 0);
			manager.camera.service.setProperty(53727L, 0L, 0);

			boolean startCancelled = false;
			if (startTime > -1)
			{
				while (true)
				{
					int beginTime = (startTime / 100 * 60 * 60 + startTime % 100 * 60); //convert input time (hhmm) into total seconds (hh * 60 * 60 + mm * 60)

					Date d = new Date();
					int currentTime = d.getHours() * 60 * 60 + d.getMinutes() * 60 + d.getSeconds();

					// The start window is 30 seconds. Example: startTime 730 gives beginTime
					// 27000, so shooting begins at any time of day from 27000 to 27030 s. At 27100
					// s the delay is -100 + 86400 = 86300, so the task waits until the next day.
					if (currentTime >= beginTime && currentTime <= (beginTime + 30)) break;

					synchronized (context)
					{
						if (cancelled) break;
						if (callbacks.isCancelled()) break;
					}

					int delay = beginTime - currentTime;
					if (delay < 0) delay += 60 * 60 * 24;

					showMessage("Starting at: " + String.valueOf(startTime) + "\n\nRemaining: " + TimeLapseManager.formatSeconds(delay) + "\n\nWaiting ...");
					callbacks.onWaitingToStart(startTime, delay);
					// Polls every 256 ms, refreshing the dialog and onWaitingToStart each round.
					SystemClock.sleep(256);
				}

				// no shots when cancelled while waiting
				synchronized (context)
				{
					startCancelled = cancelled || callbacks.isCancelled();
				}
			}

			// shotNumber is 1-based for display, and shotsDone is the 0-based loop index.
			int shotNumber = 1;
			for (int shotsDone = 0; !startCancelled && shotsDone < shotCount; shotsDone++) {
				boolean lastShot = shotsDone == shotCount - 1;
				// Example: 10 shots at 5000 ms with shotsDone 3 gives 6 * 5000 = 30000, shown as
				// "30s 000ms".
				String status = "Shot " + String.valueOf(shotNumber) + " of " + String.valueOf(shotCount) + " ...\n\n" + "Approximate time remaining: \n" + TimeLapseManager.formatDurationPrecise(Math.max(0, (shotCount - shotsDone - 1) * intervalMs)) + "\n\n";
				if ((strobeRechargeMs > 0) && (!lastShot)) {
					status = status + "Strobe recharge: " + String.valueOf(strobeRechargeMs / 1000) + " seconds" + '\n' + '\n';
				}
				showMessage(status + "Capturing ...");
				callbacks.onCapturing(shotNumber, shotCount, Math.max(0, (shotCount - shotsDone - 1) * intervalMs), strobeRechargeMs / 1000);
				// The interval runs from this point, so capture time and the strobe recharge sleep
				// count toward it.
				long shotStart = SystemClock.elapsedRealtime();
                // afMode 0 skips focus on every shot, 1 on all but the first, other values
                // never.
                boolean skipFocus = afMode == 0 || (afMode == 1 && shotNumber != 1);

                // result 1 stops the series; finishCapture then posts onPartial if any shot
                // succeeded, otherwise onFailure.
                if (!captureShot(exposureParam, initialValue, skipFocus, lastShot)) {
                    result = Integer.valueOf(1);
                    break;
                }
                shotsTaken++;
                shotNumber++;

                // Cancelling ends the loop with result still 0, so it is reported as success.
                synchronized (context) {
                    if (cancelled) break;
                    if (callbacks.isCancelled()) break;
                }

                // No wait follows the last shot.
                if (shotsDone < shotCount - 1) {
                    long elapsedTime = SystemClock.elapsedRealtime();
                    long timeLeft = intervalMs - (elapsedTime - shotStart);

                    if (timeLeft > 100) {
                        showMessage(status + "Waiting ... " + TimeLapseManager.formatDurationPrecise((int) timeLeft));
                        callbacks.onWaiting(shotNumber, shotCount, (int) timeLeft, Math.max(0, (shotCount - shotsDone - 1) * intervalMs), strobeRechargeMs / 1000);
                    }

                    long remaining = intervalMs - (SystemClock.elapsedRealtime() - shotStart);
                    boolean stop = false;

                    // Sleeps at most 100 ms or half of what is left, e.g. 1000 left gives 100 and
                    // 60 left gives 30. Display and cancel checks run roughly every 100 ms, only
                    // while more than 100 ms remain.
                    while (remaining > 32 && !stop) {
                        SystemClock.sleep(Math.min(100, remaining / 2));

                        if (SystemClock.elapsedRealtime() - elapsedTime > 100) {
                            remaining = intervalMs - (SystemClock.elapsedRealtime() - shotStart);

                            if (remaining > 100) {
                                showMessage(status + "Waiting ... " + TimeLapseManager.formatDurationPrecise((int) remaining));
                                callbacks.onWaiting(shotNumber, shotCount, (int) remaining, Math.max(0, (shotCount - shotsDone - 1) * intervalMs), strobeRechargeMs / 1000);
                                synchronized (context) {
                                    if (cancelled) stop = true;
                                    if (callbacks.isCancelled()) stop = true;
                                }
                            }
                            elapsedTime = SystemClock.elapsedRealtime();
                        } else {
                            remaining = intervalMs - (SystemClock.elapsedRealtime() - shotStart);
                        }
                    }

                    // busy-wait for the last few milliseconds
                    while (remaining > 0 && !stop) {
                        // Spins until the interval has fully elapsed.
                        remaining = intervalMs - (SystemClock.elapsedRealtime() - shotStart);
                    }

                    if (stop) break;
                }
            }
		} catch (Throwable e) {
			// Same teardown as after a normal run, done before rethrowing.
			if (shotType == 0) {
				manager.camera.service.setLiveViewPaused(false);
				manager.camera.service.addListener(cameraSlot, handler, (FlagsListener)null);
			}
			manager.camera.service.setBatchMode(false);
			if (waitForSave) {
				showMessage("Waiting for files to be saved ...");
				// Ends only when onResult has recorded at least as many distinct names as shots
				// taken.
				while (savedFiles.size() < shotsTaken) {
                    try {
                        Thread.sleep(32);
                    } catch (Exception ignored) {
                    }
                }
			}
			callbacks.onStop();
			manager.camera.service.addListener(cameraSlot, handler, (ResultListener)null);
			throw e;
		}

		if (shotType == 0) {
			manager.camera.service.setLiveViewPaused(false);
			manager.camera.service.addListener(cameraSlot, handler, (FlagsListener)null);
		}

		manager.camera.service.setBatchMode(false);

		if (waitForSave) {
			showMessage("Waiting for files to be saved ...");
			while (savedFiles.size() < shotsTaken)
				try {
					Thread.sleep(32);
				} catch (Exception ignored) {
                }
		}
		callbacks.onStop();
		this.manager.camera.service.addListener(cameraSlot, handler, (ResultListener)null);
		return result;
	}

	@Override
	public void onLongValue(int slot, long value)
	{
	}

    /**
     * Strips everything from the first dot and lowercases the name, so "DSC_0001.NEF" and
     * "DSC_0001.JPG" both become "dsc_0001" and count once.
     */
    @Override
    public void onResult(int slot, ObjectInfo info) {
        if (info == null) return;
        if (info.fileName == null) return;

        String file = info.fileName.toLowerCase();
        int lastIx = file.indexOf(".");
        if (lastIx > -1) {
            file = file.substring(0, file.indexOf("."));
        }

        if (savedFiles.indexOf(file) == -1) {
            savedFiles.add(file);
        }

        // Called for every result with a file name, including names that were already recorded.
        callbacks.onFileReceived(slot, info);
    }

    /**
     * Flag change listener. Marks the current shot as finished once the camera is no longer busy or reports an error.
     * @param slot - Slot
     * @param busy - Busy
     * @param error - Failed
     */
	@Override
	public void onFlagsChanged(int slot, boolean busy, boolean error) {
		synchronized (lock) {
			// failed is overwritten on each notice, so a later non-error notice clears an earlier
			// error that captureShot has not read yet.
			finished = ((!busy) || (error));
			failed = error;
		}
	}

	/**
	 * Example: 10 shots planned, shot 4 fails, shotsTaken is 3, so onPartial is posted. With
	 * result 0, onSuccess is posted whatever shotsTaken is.
	 */
	protected void finishCapture(Integer result) {
		callbacks.onFinish();
		// Releases the wake lock acquired in onPreExecute.
		wakeLock.release();

		if (waitForSave) {
			progressDialog.dismiss();
		}

		if (result == 0)  {
			if (onSuccess != null) handler.post(onSuccess);
		} else if (shotsTaken > 0) {
			if (onPartial != null) handler.post(onPartial);
		} else {
			if (onFailure != null) handler.post(onFailure);
		}

		// Cleared after the outcome runnable has been posted through the handler.
		context = null;
		handler = null;

		if (eu.chainfire.libdslr.PtpDeviceDetector.debug) eu.chainfire.libdslr.PtpDeviceDetector.log("GC_EXPLICIT TimeLapseCapture.java#1");
		System.gc();
	}

	protected void showMessage(String message) {
		if (waitForSave) {
			TimeLapseMessageRunnable messageRunnable = new TimeLapseMessageRunnable(this);
			messageRunnable.message = message;
			handler.post(messageRunnable);
		}
	}

	/**
	 * Returns true once the task has been launched. The strobe_recharge preference is read as
	 * whole seconds, so "5" gives 5000 ms. A value that fails to parse leaves strobeRechargeMs
	 * unchanged, which is 0 on a new task.
	 */
	public boolean start(int cameraSlot, Handler handler, Context context, int startTime, boolean waitForSave, int intervalMs, int shotCount, int shotType, int exposure, int hdrMode, int hdrCenter, int hdrStep, int hdrShots, int afMode, TimeLapseCallbacks callbacks, Runnable onSuccess, Runnable onPartial, Runnable onFailure) {
		this.cameraSlot = cameraSlot;
		this.handler = handler;
		this.context = context;
		this.startTime = startTime;
		this.waitForSave = waitForSave;
		this.intervalMs = intervalMs;
		this.shotCount = shotCount;
		this.shotType = shotType;
		this.exposure = exposure;
		this.hdrMode = hdrMode;
		this.hdrCenter = hdrCenter;
		this.hdrStep = hdrStep;
		this.hdrShots = hdrShots;
		this.afMode = afMode;
		this.onSuccess = onSuccess;
		this.onPartial = onPartial;
		this.onFailure = onFailure;
		
		shotsTaken = 0;
		failed = false;
		finished = false;
		cancelled = false;
		
		try {
			strobeRechargeMs = Integer.parseInt(PreferenceManager.getDefaultSharedPreferences(context).getString("strobe_recharge", "0")) * 1000;
		} catch (Exception e) {
		}
		
		sequencer = new ExposureController(manager.camera);
		
		// A null callbacks argument keeps defaultCallbacks.
		if (callbacks != null) this.callbacks = callbacks;


        // Launched last, after every field the task reads has been set.
        executeParallel((Object[]) new Integer[0]);

        return true;
	}

	@Override
	protected Object doInBackground(Object... params) {
		return runCapture((Integer[])params);
	}

	@Override
	protected void onPostExecute(Object result) {
		finishCapture((Integer)result);
	}

	/**
	 * With waitForSave, the dialog's back/cancel goes to TimeLapseCancelListener and its Cancel
	 * button to CancelFlagListener. The wake lock turns the screen on when acquired, and
	 * ON_AFTER_RELEASE keeps it on briefly after release.
	 */
	@Override
	protected void onPreExecute() {
        if (waitForSave) {
            // show progress dialog while exposures are taken
            progressDialog = new ProgressDialog(context);
            progressDialog.setTitle("Timelapse Capture");
            progressDialog.setMessage("Capturing ...");
            progressDialog.setIndeterminate(true);
            progressDialog.setCancelable(true);
            progressDialog.setOnCancelListener(new TimeLapseCancelListener(this));
            progressDialog.setButton("Cancel", new CancelFlagListener(this));
            ((PTPActivity)context).showDialog(progressDialog);
            progressDialog.setCanceledOnTouchOutside(false);
        }
        // keep the device awake while capturing
        PowerManager wakeMan = ((PowerManager)context.getSystemService(Context.POWER_SERVICE));
        wakeLock = wakeMan.newWakeLock(PowerManager.PARTIAL_WAKE_LOCK | PowerManager.ACQUIRE_CAUSES_WAKEUP | PowerManager.ON_AFTER_RELEASE, "DSLR Controller Timelapse Wakelock");
        wakeLock.acquire();
        // Called before any shooting work begins.
        callbacks.onStart();
	}
}
