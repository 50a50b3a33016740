/*
 * Switches the review list into delete-selection mode and sets the options button image to the
 * trash drawable, so the changed mode shows on screen.
 */
package eu.chainfire.dslrcontroller;

import android.content.DialogInterface;
import android.widget.ImageView;

class DeleteSelectListener implements DialogInterface.OnClickListener {
    final DeletePromptRunnable owner;
    
    DeleteSelectListener(DeletePromptRunnable owner) {
        this.owner = owner;
    }

    @Override
    public void onClick(DialogInterface dialog, int which) {
        owner.activity.adapter.setMode(ReviewMode.DELETE);
        ((ImageView)owner.activity.findViewById(R.id.image_options)).setImageResource(R.drawable.button_trash);
    }
}
