/*
 * Success callback for one bracket. It adds all but one of the bracket's exposures to shotsTaken,
 * because doBracketing counts the last one itself, then marks the capture done without failure.
 */
package eu.chainfire.dslrcontroller;

final class CaptureSuccessRunnable implements Runnable {
    final FocusBracketCapture owner;
    
    @Override public void run() {
        owner.shotsTaken += (owner.exposuresPerShot - 1);
        synchronized(owner.lock) {
            owner.captureDone = true;
            owner.captureFailed = false;
        }
    }
    
    CaptureSuccessRunnable(FocusBracketCapture runner) {
        owner = runner;
    }
}
