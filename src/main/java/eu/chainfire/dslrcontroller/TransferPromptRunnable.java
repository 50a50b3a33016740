/*
 * Shows a three-button dialog: transfer all goes to TransferAllListener, select items goes to
 * TransferSelectListener, and cancel just closes it. Touching outside does not dismiss it.
 */
package eu.chainfire.dslrcontroller;

class TransferPromptRunnable implements Runnable {
    final ReviewActivity activity;
    
    TransferPromptRunnable(ReviewActivity activity) {
        this.activity = activity;
    }

    @Override
    public void run() {
        activity.createDialogBuilder(activity)
        .setTitle(R.string.app_name)
        .setMessage("Select which items to transfer, or transfer all ?")
        .setPositiveButton("Transfer all", new TransferAllListener(this))
        .setNeutralButton("Select items", new TransferSelectListener(this))
        .setNegativeButton(R.string.generic_cancel, null)
        .show()
        .setCanceledOnTouchOutside(false);
    }
}
