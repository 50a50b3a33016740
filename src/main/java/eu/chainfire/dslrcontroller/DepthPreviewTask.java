/*
 * Turns on the camera's LCD live view and a depth-of-field preview property, waits until the user
 * presses OK or cancels the dialog, then undoes both in reverse order. onPreExecute builds the
 * dialog and, when silent shooting is on, clears the service callback. runPreview does the camera
 * work, with one-second pauses between steps, and posts status text through the handler.
 * finishPreview dismisses the dialog and reattaches the callback. The cancelled flag is shared
 * with the two dialog listeners and guarded by the context monitor, so startPreview must set
 * context before the task runs.
 */
package eu.chainfire.dslrcontroller;

import android.app.ProgressDialog;
import android.content.Context;
import android.os.Handler;

import eu.chainfire.libdslr.LevelSetting;
import eu.chainfire.libdslr.ParallelAsyncTask;

class DepthPreviewTask extends ParallelAsyncTask {

    final TimeLapseActivity activity;

    boolean cancelled = false;

	private Handler handler = null;
	Context context = null;
	ProgressDialog progressDialog = null;

	DepthPreviewTask(TimeLapseActivity activity) {
		this.activity = activity;
	}

	protected Integer runPreview(Integer... params) {
        try {
            Thread.sleep(1000);
        } catch (Exception e) {
        }
        // enable LCD
		activity.connection.service.switchLiveView(LevelSetting.LCD_ON);
		try {
            Thread.sleep(1000);
        } catch (Exception e) {
        }
		// enable depth of field preview
		activity.connection.service.setProperty(0xD1B2L, 1);

		// loop to disable when user clicks OK
		showMessage("Enabled !\n\nAfter twisting the lens, press OK to continue ...");
        // Polls every 32 ms. OK and cancel set the same flag, so both lead to the disable steps
        // below.
        while (true) {
            synchronized(context) {
                if (cancelled) break;
            }
            try {
                Thread.sleep(32);
            } catch (Exception e) {
            }
        }

		// disable depth of field preview
		showMessage("Disabling ...");
		activity.connection.service.setProperty(0xD1B2L, 0);
		try {
            Thread.sleep(1000);
        } catch (Exception e) {
        }
		// disable LCD
		activity.connection.service.switchLiveView(LevelSetting.OFF);
		try {
            Thread.sleep(1000);
        } catch (Exception e) {
        }

		return 0;
	}

	protected void finishPreview(Integer result) {
		progressDialog.dismiss();
		// Casts context to TimeLapseActivity, so when silent shooting is on only that activity may
		// be passed to startPreview.
		if (activity.silentShooting) activity.connection.service.setCallback(handler, (TimeLapseActivity)context);
	}

	protected void showMessage(String message) {
		DepthPreviewMessageRunnable messageRunnable = new DepthPreviewMessageRunnable(this);
		messageRunnable.message = message;
		handler.post(messageRunnable);
	}

	public boolean startPreview(Handler handler, Context context) {
		this.handler = handler;
		this.context = context;
		// Reset before launch so a flag left over from an earlier run does not skip the wait.
		cancelled = false;
        executeParallel((Object[]) new Integer[0]);
        return true;
	}

	@Override
	protected Object doInBackground(Object... params) {
		return runPreview((Integer[])params);
	}

	@Override
	protected void onPostExecute(Object result) {
		finishPreview((Integer)result);
	}
	@Override protected void onPreExecute() {
		progressDialog = activity.createProgressDialog(context);
		progressDialog.setTitle("Depth-of-Field Preview");
		progressDialog.setMessage("Enabling ...");
		progressDialog.setIndeterminate(true);
		progressDialog.setCancelable(true);
		progressDialog.setOnCancelListener(new DepthPreviewCancelListener(this));
		progressDialog.setButton("OK", new DepthPreviewOkListener(this));
		progressDialog.show();
		progressDialog.setCanceledOnTouchOutside(false);
		// stop live view while the preview runs
		if (activity.silentShooting) activity.connection.service.clearCallback();
	}
}
