/*
 * Failure callback for one bracket. It marks the capture done and failed under lock, so
 * captureShot stops waiting and reports the shot as failed.
 */
package eu.chainfire.dslrcontroller;

final class CaptureAbortRunnable implements Runnable {
    final FocusBracketCapture owner;
    
    @Override public void run() {
        synchronized(owner.lock) {
            owner.captureDone = true;
            owner.captureFailed = true;
        }
    }
    
    CaptureAbortRunnable(FocusBracketCapture runner) {
        owner = runner;
    }
}
