/*
 * Sets the cancelled flag when the progress dialog is cancelled, under the same context monitor
 * the bracketing loop reads it with.
 */
package eu.chainfire.dslrcontroller;

import android.content.DialogInterface;

class FocusBracketCancelListener implements DialogInterface.OnCancelListener {
    final FocusBracketCapture owner;
    
    @Override public void onCancel(DialogInterface dialog) {
        synchronized(owner.context) {
            owner.cancelled = true;
        }
    }
    
    FocusBracketCancelListener(FocusBracketCapture runner) {
        owner = runner;
    }
}
