/*
 * Cancel button handler for a running delete task; it calls cancel(false), which lets the current
 * item finish rather than interrupting the worker thread.
 */
package eu.chainfire.dslrcontroller;

import android.content.DialogInterface;

class CancelDeleteListener implements DialogInterface.OnClickListener {
    final DeleteItemsTask owner;
    
    CancelDeleteListener(DeleteItemsTask owner) {
        this.owner = owner;
    }

    @Override
    public void onClick(DialogInterface dialog, int which) {
        owner.cancel(false);
    }
}
