/*
 * Partial-result callback for one bracket, handled exactly like failure. Done and failed are set
 * under lock, so captureShot's wait ends with false.
 */
package eu.chainfire.dslrcontroller;

final class CapturePartialRunnable implements Runnable {
    final FocusBracketCapture owner;
    
    @Override public void run() {
        synchronized(owner.lock) {
            owner.captureDone = true;
            owner.captureFailed = true;
        }
    }
    
    CapturePartialRunnable(FocusBracketCapture runner) {
        owner = runner;
    }
}
