/*
 * Sets the capture's cancelled flag when the dialog's Cancel button is pressed. It holds the
 * context monitor, which the bracketing loop also holds when it reads the flag.
 */
package eu.chainfire.dslrcontroller;

import android.content.DialogInterface;

final class CancelClickListener implements DialogInterface.OnClickListener {
    final FocusBracketCapture owner;
    
    @Override public void onClick(DialogInterface dialog, int which) {
        synchronized(owner.context) {
            owner.cancelled = true;
        }
    }
    
    CancelClickListener(FocusBracketCapture runner) {
        owner = runner;
    }
}
