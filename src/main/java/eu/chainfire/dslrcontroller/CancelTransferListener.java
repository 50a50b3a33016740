/*
 * Handles the cancel button of a file transfer's progress dialog. It puts an indeterminate waiting
 * dialog in place of the task's progress dialog, then asks the owning task to stop.
 */
package eu.chainfire.dslrcontroller;

import android.content.DialogInterface;

class CancelTransferListener implements DialogInterface.OnClickListener {
   final TransferTask owner;

   CancelTransferListener(TransferTask task) {
      this.owner = task;
   }

   /**
    * Replaces the dialog so finishDialog dismisses the waiting dialog. cancel(false) does not
    * interrupt the running transfer.
    */
   public void onClick(DialogInterface dialog, int pos) {
      this.owner.progressDialog = this.owner.activity.createProgressDialog(this.owner.activity);
      this.owner.progressDialog.setMessage("Waiting for current file to be completed ...");
      // Neither back nor an outside touch can close the waiting dialog, so it stays until the task
      // dismisses it.
      this.owner.progressDialog.setCancelable(false);
      this.owner.progressDialog.setIndeterminate(true);
      this.owner.progressDialog.show();
      this.owner.progressDialog.setCanceledOnTouchOutside(false);
      this.owner.cancel(false);
   }
}
