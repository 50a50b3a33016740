/*
 * When run, copies message into the progress dialog, or does nothing if no dialog exists; the
 * sender sets message before posting.
 */
package eu.chainfire.dslrcontroller;

class StatusMessageRunnable implements Runnable {
    final FocusBracketCapture owner;
    public String message = "";
    
    public void run() {
        if (owner.progressDialog != null) {
            owner.progressDialog.setMessage(message);
        }
    }
    
    StatusMessageRunnable(FocusBracketCapture runner) {
        owner = runner;
    }
};
