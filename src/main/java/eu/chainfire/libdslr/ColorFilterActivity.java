/*
 * Base activity that gets its helper from the subclass's createDelegate during onCreate and
 * forwards dialog building and display to it. The helper's toastFactory is copied once, at
 * creation. refresh is called at creation, on each start and whenever the window gains focus. The
 * dialog methods use delegate without a null check, so they may only be called after onCreate has
 * run.
 */
package eu.chainfire.libdslr;

import android.app.Activity;
import android.app.AlertDialog;
import android.app.Dialog;
import android.app.ProgressDialog;
import android.content.Context;
import android.os.Bundle;

public abstract class ColorFilterActivity extends Activity {
    protected SystemUiHelper delegate = null;
    public ToastFactory toastFactory = null;
    
    protected abstract SystemUiHelper createDelegate();
    
    public AlertDialog.Builder createDialogBuilder(Context context) {
        return delegate.createDialogBuilder(context);
    }
    
    public void showDialog(Dialog dialog) {
        delegate.showDialog(dialog);
    }
    
    public ProgressDialog createProgressDialog(Context context) {
        return delegate.createProgressDialog(context);
    }
    
    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        
        // Must follow super.onCreate and come before any dialog method or refresh, all of which
        // dereference delegate.
        delegate = createDelegate();
        toastFactory = delegate.toastFactory;
        delegate.refresh();
    }

    @Override
    protected void onStart() {
        super.onStart();
        delegate.refresh();
    }

    @Override
    public void onWindowFocusChanged(boolean hasFocus) {
        super.onWindowFocusChanged(hasFocus);
        
        // Only gaining focus triggers a refresh; losing focus does nothing.
        if (hasFocus) {
            delegate.refresh();
        }
    }
}
