/*
 * Handles transfer-all. If there is no load task or it is not done, only a notice is shown.
 * Otherwise every adapter item is passed to transferItems with the flag true, unlike the
 * single-item path, which passes false.
 */
package eu.chainfire.dslrcontroller;

import android.content.DialogInterface;

class TransferAllListener implements DialogInterface.OnClickListener {
    final TransferPromptRunnable owner;
    
    TransferAllListener(TransferPromptRunnable owner) {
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
            owner.activity.transferItems(owner.activity.adapter.getAllItems(), true);
        }
    }
}
