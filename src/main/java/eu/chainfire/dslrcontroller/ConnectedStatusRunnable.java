/*
 * Writes the connection state into the caption of the poll task's activity; the state is fixed
 * when the runnable is built, so each change needs a new instance.
 */
package eu.chainfire.dslrcontroller;

class ConnectedStatusRunnable implements Runnable {

	ConnectedStatusRunnable(ConnectionPollTask taskIn, boolean connectedIn) {
		task = taskIn;
		connected = connectedIn;
	}

	@Override
	public void run() {
		if (!connected) {
			task.activity.caption.setText("Waiting for connection ...");
		} else {
			task.activity.caption.setText("Connected !");
		}
	}

	final ConnectionPollTask task;

	private final boolean connected;
}
