/*
 * Deletes review entries one by one off the UI thread while a horizontal progress dialog shows the
 * current file name and count. Each entry is recorded only after activity.deleteItem returns for
 * it. When the loop ends or the task is cancelled, just the recorded entries are removed from the
 * adapter. The dialog is then closed and the first remaining item is shown. If nothing remains and
 * followShotMode is 0, the review is exited.
 */
package eu.chainfire.dslrcontroller;

import android.app.ProgressDialog;
import android.os.AsyncTask;

import java.util.ArrayList;

class DeleteItemsTask extends AsyncTask<Void, Integer, Void> {
	final ReviewActivity activity;
	private final ReviewEntry[] items;
	private ArrayList<ReviewEntry> deleted = new ArrayList<ReviewEntry>();
	private String currentName = "";
	private ProgressDialog progressDialog;
	
	DeleteItemsTask(final ReviewActivity activity, final ReviewEntry[] items) {
		this.activity = activity;
        this.items = items;
    }
    
	@Override
	protected Void doInBackground(Void... values) {
		int idx = 0;
		for(ReviewEntry item : items) {
			currentName = item.key;
			// Only the part after the last slash is shown, e.g. "DCIM/100/IMG_1.JPG" gives
			// "IMG_1.JPG"; onProgressUpdate reads this field on the UI thread.
			if (currentName.lastIndexOf("/") > -1) currentName = currentName.substring(currentName.lastIndexOf("/") + 1);
			publishProgress(idx);
			activity.deleteItem(item);
			deleted.add(item);
			idx++;
			// Cancellation is checked after each item, so the item in progress is deleted and
			// recorded before the loop stops.
			if (isCancelled()) break;
		}
		return null;
	}

	@Override
	protected void onPreExecute() {
		progressDialog = activity.createProgressDialog(activity);
		progressDialog.setMessage("Deleting ...");
		progressDialog.setCancelable(false);
		progressDialog.setButton(activity.getString(R.string.generic_cancel), new CancelDeleteListener(this));
		progressDialog.setIndeterminate(false);
		progressDialog.setMax(items.length);
		progressDialog.setProgress(0);
		progressDialog.setProgressStyle(ProgressDialog.STYLE_HORIZONTAL);
		progressDialog.show();
		progressDialog.setCanceledOnTouchOutside(false);
	}
	
	protected void onProgressUpdate(Integer... idx) {
		progressDialog.setMessage("Deleting ...\n\n" + currentName);
		progressDialog.setProgress(idx[0]);
	}

	protected void onPostExecute(Void x) {
	    onDeleteComplete(x);
	}

	@Override
    protected void onCancelled(Void x) {
        finishDelete(x);
    }

    protected void finishDelete(Void v) {
        onDeleteComplete(v);
	}
    
	protected void onDeleteComplete(Void v) {
		for(ReviewEntry item : deleted) activity.adapter.remove(item);
		activity.deleting = false;

		progressDialog.dismiss();

		ReviewEntry next = activity.adapter.getNextItem(null);
		
		activity.showItem(activity.adapter.getNextItem(null));
		if (next == null) {
			if (activity.followShotMode == 0) activity.exitReview();
		}
	}
}
