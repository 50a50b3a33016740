/*
 * Handles the delete-all choice: if there is no load task or it is not done, only a notice is
 * shown; otherwise a confirmation for every adapter item is asked, with DeleteAllRunnable as the
 * confirmed action.
 */
package eu.chainfire.dslrcontroller;

import android.content.DialogInterface;

class DeleteAllListener implements DialogInterface.OnClickListener {
    final DeletePromptRunnable owner;
    
    DeleteAllListener(DeletePromptRunnable owner) {
        this.owner = owner;
    }

    @Override
    public void onClick(DialogInterface dialog, int which) {
        if ((owner.activity.loadTask == null) || (!owner.activity.loadTask.isDone())) {
            owner.activity.createDialogBuilder(owner.activity)
            .setTitle(R.string.app_name)
            .setMessage("Still loading item list. Please try again in a minute")
            .setNeutralButton(R.string.generic_ok, null)
            .show()
            .setCanceledOnTouchOutside(false);
        } else {
            // The count in the prompt is taken now; the items themselves are read again from the
            // adapter when DeleteAllRunnable runs.
            owner.activity.confirmDelete(owner.activity.adapter.getCount(), new DeleteAllRunnable(this));
        }
    }
}
