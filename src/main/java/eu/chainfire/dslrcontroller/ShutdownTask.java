/*
 * Shuts down the passthrough in three stages. onPreExecute shows a progress dialog that cannot be
 * cancelled and cancels the activity's connection task. The background step turns passthrough off
 * on the CameraBinder and waits two seconds. onPostExecute then dismisses the dialog and calls
 * exitWithRestore. start has to be used to launch the task, because it sets context and connection
 * before execution.
 */
package eu.chainfire.dslrcontroller;

import android.app.ProgressDialog;
import android.content.Context;

import eu.chainfire.libdslr.CameraBinder;
import eu.chainfire.libdslr.ParallelAsyncTask;

class ShutdownTask extends ParallelAsyncTask {

	ShutdownTask(WiFiPassthroughActivity activityIn) {
		activity = activityIn;
	}

	protected Integer shutdownInBackground(Integer... args) {
		// Runs in the background step; connection is only set through start.
		connection.setPassthrough(false, 0L, 0L);

		/*
		 * Short pause before reporting completion
		 */
		try {
			Thread.sleep(2000);
		} catch (Exception e) {
		}

		// The result 0 goes to finishShutdown, which ignores it.
		return 0;
	}

	public void start(Context cxt, CameraBinder conn) {
		context = cxt;
		connection = conn;

		executeParallel((Object[]) new Integer[] { 0 });
	}

	protected void finishShutdown(Integer result) {
		if (progress != null) {
			progress.dismiss();
		}

		activity.exitWithRestore();
	}

	@Override
	protected Object doInBackground(Object... params) {
		return shutdownInBackground((Integer[]) params);
	}

	@Override
	protected void onPostExecute(Object result) {
		finishShutdown((Integer) result);
	}

	@Override
	protected void onPreExecute() {
		// context comes from start, which assigns it before executeParallel is called.
		progress = activity.createProgressDialog(context);
		progress.setTitle(WiFiPassthroughActivity.dialogTitle);
		progress.setMessage("Shutting down ...");
		progress.setIndeterminate(true);
		progress.setCancelable(false);
		progress.show();
		progress.setCanceledOnTouchOutside(false);

		// cancel the activity's background task if one is running
		if (activity.connectionTask != null) {
			activity.connectionTask.cancel(true);
		}
	}

	private final WiFiPassthroughActivity activity;

	private ProgressDialog progress = null;

	private Context context = null;

	private CameraBinder connection = null;

}
