/*
 * AsyncTask base whose executeParallel runs tasks on the shared thread pool from Honeycomb on,
 * where plain execute runs them one at a time. On older releases it falls back to execute.
 */
package eu.chainfire.libdslr;

import android.os.AsyncTask;
import android.os.Build;

public abstract class ParallelAsyncTask extends AsyncTask {
	public final ParallelAsyncTask executeParallel(Object... params) {
		return (Build.VERSION.SDK_INT >= Build.VERSION_CODES.HONEYCOMB ? (ParallelAsyncTask)executeOnExecutor(THREAD_POOL_EXECUTOR, params) : (ParallelAsyncTask)execute(params));
	}
}
