/*
 * Switches the review list into transfer-selection mode and sets the options button image to the
 * save drawable, so the changed mode shows on screen.
 */
package eu.chainfire.dslrcontroller;

import android.content.DialogInterface;
import android.widget.ImageView;

class TransferSelectListener implements DialogInterface.OnClickListener {
    final TransferPromptRunnable owner;
    
    TransferSelectListener(TransferPromptRunnable owner) {
        this.owner = owner;
    }

    @Override
    public void onClick(DialogInterface dialog, int which) {
        owner.activity.adapter.setMode(ReviewMode.TRANSFER);
        ((ImageView)owner.activity.findViewById(R.id.image_options)).setImageResource(R.drawable.button_save);
    }
}
