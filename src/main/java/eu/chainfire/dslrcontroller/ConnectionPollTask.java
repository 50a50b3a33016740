package eu.chainfire.dslrcontroller;

import android.content.Context;
import android.os.Handler;

import eu.chainfire.libdslr.CameraBinder;
import eu.chainfire.libdslr.ParallelAsyncTask;

/**
 * Polls the connection state and posts a status update whenever it changes.
 */
class ConnectionPollTask extends ParallelAsyncTask {

	/**
	 * Posts an update only when the busy state changes, checking every 250 ms until cancelled.
	 */
	protected Integer pollConnection(Integer... params) {
		// Starting from true means the first poll posts only when the connection is not busy,
		// showing the waiting text.
		boolean wasConnected = true;

		while (!isCancelled()) {
			// isPassthroughConnected is taken as the connected state.
			boolean connected = connection.isPassthroughConnected();

			if (connected != wasConnected) {
				// The update goes through the handler because it changes a view. The handler must
				// run on the thread that owns caption.
				handler.post(new ConnectedStatusRunnable(this, connected));
			}
			wasConnected = connected;

			try {
				Thread.sleep(250);
			} catch (Exception e) {
				// An interrupt ends the loop only after cancellation. Otherwise polling goes on.
				if (isCancelled()) {
					break;
				}
			}
		}

		return null;
	}

	public void start(Context cxt, Handler hdlr, CameraBinder conn) {
		context = cxt;
		handler = hdlr;
		connection = conn;

		// This uses execute, not executeParallel as ShutdownTask does.
		execute(new Integer[] { 0 });
	}

	@Override
	protected Object doInBackground(Object... params) {
		return pollConnection((Integer[]) params);
	}

	ConnectionPollTask(WiFiPassthroughActivity activityIn) {
		activity = activityIn;
	}

	final WiFiPassthroughActivity activity;

	private Context context = null;

	private CameraBinder connection = null;

	private Handler handler = null;
}
