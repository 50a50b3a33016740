/*
 * Copies the files of the given review entries from the camera while a progress dialog shows
 * bytes, the current file name and timing. start sets a type mask and runs the task. onPreExecute
 * builds the dialog, which back presses and outside touches cannot dismiss, and records the start
 * time. transferAll sums the sizes of the selected file kinds and then calls transferFile for each
 * file, while reportBytes supplies in-file progress and throttles updates. finishDialog dismisses
 * the dialog and clears activity.transferTask after either completion or cancel.
 */
package eu.chainfire.dslrcontroller;

import android.app.ProgressDialog;
import android.os.AsyncTask;

class TransferTask extends AsyncTask {
   ProgressDialog progressDialog;
   private int typeMask;
   private long lastPublishTime;
   private long lastEstimateTime;
   private long estimatedTotal;
   private long startTime;
   /**
    * These counters and the name are written during the transfer and read in updateProgress, hence
    * volatile.
    */
   private volatile long currentBytes;
   private volatile long completedBytes;
   private volatile long totalBytes;
   private volatile String currentName;
   final ReviewActivity activity;

   protected void onCancelled(Object object) {
      this.handleCancel((Void)object);
   }

   protected void onPostExecute(Object object) {
      this.finishDialog((Void)object);
   }

   /**
    * Byte counts are scaled to 16384-byte units so they fit the int progress bar; 100 MiB gives a
    * max of 6400. The total-time estimate is elapsed / completed * total, refreshed at most every
    * 5000 ms, and the first call always refreshes since lastEstimateTime starts at 0. For example,
    * 20,000 ms for 1600 of 6400 units gives 80,000 ms, leaving 60,000 ms. With completed at 0 the
    * division gives Infinity, which the long cast turns into Long.MAX_VALUE and formatTime shows
    * as 00:00:00.
    */
   protected void updateProgress(Integer... values) {
      int completed = (int)((this.completedBytes + this.currentBytes) / 16384L);
      int total = (int)(this.totalBytes / 16384L);
      String etaText = "";
      long now = System.currentTimeMillis();
      long elapsed = now - this.startTime;
      if (now > this.lastEstimateTime + 5000L) {
         this.estimatedTotal = (long)((float)elapsed / (float)completed * (float)total);
         this.lastEstimateTime = now;
      }

      long totalEstimatedMs = this.estimatedTotal;
      // The timing text, elapsed / remaining / estimated total, appears only after the first 5
      // seconds.
      if (elapsed > 5000L) {
         String prefix = "\n\n";
         String elapsedStr = this.formatTime(elapsed);
         long remainingMs = this.estimatedTotal - elapsed;
         String remainingStr = this.formatTime(remainingMs);
         String etaStr = this.formatTime(totalEstimatedMs);
         etaText = prefix + elapsedStr + " / " + remainingStr + " / " + etaStr;
      }

      String message = "Transferring ...\n\n" + this.currentName + etaText;
      this.progressDialog.setMessage(message);
      this.progressDialog.setMax(total);
      this.progressDialog.setProgress(completed);
      this.lastPublishTime = System.currentTimeMillis();
   }

   /**
    * Times above 1,000,000,000 ms show as zeros; 3,725,000 ms gives 01:02:05.
    */
   private String formatTime(long milliseconds) {
      String result;
      if (milliseconds > 1000000000L) {
         result = "00:00:00";
      } else {
         long seconds = (milliseconds / 1000L) % 60L;
         long minutes = (milliseconds / 60000L) % 60L;
         long hours = milliseconds / 3600000L;
         result = String.format("%02d:%02d:%02d", hours, minutes, seconds);
      }

      return result;
   }

   TransferTask(ReviewActivity activity) {
      super();
      // 7 sets all three flags: 1 for JPEG, 2 for raw, 4 for movie media.
      this.typeMask = 7;
      this.lastPublishTime = 0L;
      this.lastEstimateTime = 0L;
      this.estimatedTotal = 0L;
      this.startTime = 0L;
      this.currentBytes = 0L;
      this.completedBytes = 0L;
      this.totalBytes = 0L;
      this.currentName = "";
      this.activity = activity;
   }

   protected void onPreExecute() {
      this.progressDialog = this.activity.createProgressDialog(this.activity);
      this.progressDialog.setMessage("Transferring ...");
      this.progressDialog.setCancelable(false);
      this.progressDialog.setIndeterminate(false);
      this.progressDialog.setButton(this.activity.getString(R.string.generic_cancel), new CancelTransferListener(this));
      this.progressDialog.setMax(1);
      this.progressDialog.setProgress(0);
      this.progressDialog.setProgressStyle(ProgressDialog.STYLE_HORIZONTAL);
      this.progressDialog.show();
      this.progressDialog.setCanceledOnTouchOutside(false);
      this.startTime = System.currentTimeMillis();
   }

   private boolean hasFlag(int flag) {
      return (this.typeMask & flag) == flag;
   }

   /**
    * Works in two passes. The first sums sourceSize for the selected kinds into totalBytes, and
    * the second transfers each entry's JPEG, raw and movie files in that order. publishProgress
    * before each file shows its name. Afterwards currentBytes resets and the file's size moves
    * into completedBytes, so progress stays completed plus current.
    */
   protected Void transferAll(ReviewEntry... entries) {
      this.totalBytes = 0L;
      for (ReviewEntry entry : entries) {
         if (entry.jpegMedia != null && this.hasFlag(1)) {
            this.totalBytes += entry.jpegMedia.sourceSize;
         }

         if (entry.rawMedia != null && this.hasFlag(2)) {
            this.totalBytes += entry.rawMedia.sourceSize;
         }

         if (entry.movieMedia != null && this.hasFlag(4)) {
            this.totalBytes += entry.movieMedia.sourceSize;
         }
      }

      for (ReviewEntry entry : entries) {
         if (entry.jpegMedia != null && this.hasFlag(1)) {
            this.currentName = entry.jpegMedia.fileName;
            this.publishProgress(new Integer[0]);
            this.activity.connection.service.transferFile(entry.jpegMedia);
            this.currentBytes = 0L;
            this.completedBytes += entry.jpegMedia.sourceSize;
         }

         if (entry.rawMedia != null && this.hasFlag(2)) {
            this.currentName = entry.rawMedia.fileName;
            this.publishProgress(new Integer[0]);
            this.activity.connection.service.transferFile(entry.rawMedia);
            this.currentBytes = 0L;
            this.completedBytes += entry.rawMedia.sourceSize;
         }

         if (entry.movieMedia != null && this.hasFlag(4)) {
            this.currentName = entry.movieMedia.fileName;
            this.publishProgress(new Integer[0]);
            this.activity.connection.service.transferFile(entry.movieMedia);
            this.currentBytes = 0L;
            this.completedBytes += entry.movieMedia.sourceSize;
         }

         // Cancellation is checked only after all of an entry's files have finished.
         if (this.isCancelled()) {
            break;
         }
      }

      return null;
   }

   /**
    * Stores the bytes done in the current file and publishes only when more than 64 ms have passed
    * since updateProgress last ran, which limits dialog redraws.
    */
   public void reportBytes(int bytes) {
      this.currentBytes = bytes;
      if (System.currentTimeMillis() > this.lastPublishTime + 64L) {
         this.publishProgress(new Integer[0]);
      }

   }

   protected Object doInBackground(Object... params) {
      return this.transferAll((ReviewEntry[])params);
   }

   protected void onProgressUpdate(Object... values) {
      this.updateProgress((Integer[])values);
   }

   protected void handleCancel(Void result) {
      this.finishDialog(result);
   }

   protected void finishDialog(Void result) {
      this.progressDialog.dismiss();
      this.activity.transferTask = null;
   }

   /**
    * The mask replaces the default 7; 3, for example, transfers JPEG and raw files and skips
    * movies.
    */
   public void start(ReviewEntry[] entries, int typeMask) {
      this.typeMask = typeMask;
      this.execute(entries);
   }
}
