/*
 * Sends the device's current time to the camera on a background thread while a non-cancelable,
 * indeterminate progress dialog is shown. The dialog is created in onPreExecute and dismissed in
 * onPostExecute, both on the UI thread.
 */
package eu.chainfire.dslrcontroller;

import android.app.ProgressDialog;
import android.os.AsyncTask;

import java.util.Date;

class SyncTimeTask extends AsyncTask<Void,Void,Void> {
	final LiveViewActivity activity;
	
	private ProgressDialog progressDialog;
	
	SyncTimeTask(LiveViewActivity activity) {
		this.activity = activity;
	}
	
	@Override
	protected void onPreExecute() {
		progressDialog = this.activity.createProgressDialog(activity);
		progressDialog.setCancelable(false);
		progressDialog.setIndeterminate(true);
		progressDialog.setTitle("Sync time");
		progressDialog.setMessage("Synchronizing to camera ...");
		progressDialog.show();
		progressDialog.setCanceledOnTouchOutside(false);
	}

	@Override
	protected Void doInBackground(final Void... arg0) {
		activity.connection.service.setDateTime(new Date());
		
		// Keeps the dialog up for 1.5 s after the call returns; an interrupt just ends the wait
		// early.
		try { Thread.sleep(1500); } catch(Exception e) { }
		
		return null;
	}

	@Override
	protected void onPostExecute(final Void result) {
		progressDialog.dismiss();
	}
}
