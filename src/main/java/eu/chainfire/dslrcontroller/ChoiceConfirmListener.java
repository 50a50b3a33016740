/*
 * When confirmed, packs the first three checkbox states into a bit mask and starts a new transfer
 * of the given entries with that mask.
 */
package eu.chainfire.dslrcontroller;

import android.content.DialogInterface;

class ChoiceConfirmListener implements DialogInterface.OnClickListener {
    final ReviewActivity activity;
    private final boolean[] checked;
    private final ReviewEntry[] items;
    
    ChoiceConfirmListener(ReviewActivity activity, boolean[] checked, ReviewEntry[] items) {
        this.activity = activity;
        this.checked = checked;
        this.items = items;
    }
    

    @Override
    public void onClick(DialogInterface dialog, int which) {
        // Boxes 0, 1 and 2 map to bits 1, 2 and 4; e.g. ticking boxes 0 and 2 gives 1 + 4 = 5. The
        // array needs at least three slots.
        int mask = 0;
        if (this.checked[0]) mask += 1;
        if (this.checked[1]) mask += 2;
        if (this.checked[2]) mask += 4;
        

        // The new task replaces whatever transferTask held before start is called on it.
        activity.transferTask = new TransferTask(this.activity);
        activity.transferTask.start(this.items, mask);
    }
}
