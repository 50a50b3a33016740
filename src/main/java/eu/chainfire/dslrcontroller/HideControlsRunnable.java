/*
 * Hides the review controls container and clears controlsVisible, doing nothing when they are
 * already hidden, so repeated timer ticks make no further changes.
 */
package eu.chainfire.dslrcontroller;

import android.view.View;

class HideControlsRunnable implements Runnable {
   final BlankTimerTask task;

   HideControlsRunnable(BlankTimerTask task) {
      this.task = task;
   }

   public void run() {
      if (this.task.owner.activity.controlsVisible) {
         this.task.owner.activity.controlsVisible = false;
         this.task.owner.activity.findViewById(R.id.review_container).setVisibility(View.INVISIBLE);
      }
   }
}
