/*
 * On each timer tick, compares elapsedRealtime with the activity's lastTouchTime and, once idle
 * time exceeds timeoutSeconds, posts HideControlsRunnable to the activity's handler.
 */
package eu.chainfire.dslrcontroller;

import android.os.SystemClock;

import java.util.TimerTask;

class BlankTimerTask extends TimerTask {
   final ReviewImageLoader owner;

   BlankTimerTask(ReviewImageLoader loader) {
      this.owner = loader;
   }

   public void run() {
      if (SystemClock.elapsedRealtime() - this.owner.activity.lastTouchTime > (this.owner.activity.timeoutSeconds * 1000)) {
         this.owner.activity.handler.post(new HideControlsRunnable(this));
      }

   }
}
