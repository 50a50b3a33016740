/*
 * One-shot timer task that hands the exit work to the activity's handler as an ImageEndRunnable.
 */
package eu.chainfire.dslrcontroller;

import java.util.TimerTask;

class ImageEndTask extends TimerTask {
   final ReviewImageLoader owner;

   ImageEndTask(ReviewImageLoader loader) {
      this.owner = loader;
   }

   public void run() {
      this.owner.activity.handler.post(new ImageEndRunnable(this));
   }
}
