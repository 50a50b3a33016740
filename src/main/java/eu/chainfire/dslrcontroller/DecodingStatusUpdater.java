/*
 * Sets the loader's loading text to the decoding message, and is posted through the activity's
 * handler.
 */
package eu.chainfire.dslrcontroller;

class DecodingStatusUpdater implements Runnable {
   final ReviewImageLoader owner;

   DecodingStatusUpdater(ReviewImageLoader loader) {
      this.owner = loader;
   }

   public void run() {
      this.owner.loadingText.setText("Decoding ...");
   }
}
