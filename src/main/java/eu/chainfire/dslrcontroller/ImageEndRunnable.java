/*
 * Clears the activity's hideTimer so a later load may arm a new one, then calls exitReview.
 */
package eu.chainfire.dslrcontroller;

class ImageEndRunnable implements Runnable {
   final ImageEndTask task;

   ImageEndRunnable(ImageEndTask task) {
      this.task = task;
   }

   public void run() {
      this.task.owner.activity.hideTimer = null;
      this.task.owner.activity.exitReview();
   }
}
