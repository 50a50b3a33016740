/*
 * Shows a three-button dialog: delete all goes to DeleteAllListener, select items goes to
 * DeleteSelectListener, and cancel just closes it. Touching outside the dialog does not dismiss
 * it.
 */
package eu.chainfire.dslrcontroller;

class DeletePromptRunnable implements Runnable {
    final ReviewActivity activity;
    
    DeletePromptRunnable(ReviewActivity activity) {
        this.activity = activity;
    }

    @Override
    public void run() {
        activity.createDialogBuilder(activity)
        .setTitle(R.string.app_name)
        .setMessage("Select which items to delete, or delete all ?")
        .setPositiveButton("Delete all", new DeleteAllListener(this))
        .setNeutralButton("Select items", new DeleteSelectListener(this))
        .setNegativeButton(R.string.generic_cancel, null)
        .show()
        .setCanceledOnTouchOutside(false);
    }
}
