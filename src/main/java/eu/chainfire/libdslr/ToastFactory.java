/*
 * Builds toasts that report to SystemUiHelper: makeToast takes the view that Toast.makeText lays
 * out for the text, moves it and the duration onto an OwnedToast and returns that, so its show()
 * reaches the helper.
 */
package eu.chainfire.libdslr;

import android.annotation.SuppressLint;
import android.content.Context;
import android.widget.Toast;

/**
 * Factory generating Toasts which register themselves with SystemUiHelper when shown
 */
@SuppressLint("ShowToast")
public class ToastFactory {
    final SystemUiHelper owner;
    public final int defaultDuration;
    public final int defaultOffset;

    public ToastFactory(SystemUiHelper owner) {
        this.owner = owner;
        // Defaults offered to callers; makeToast takes its duration as a parameter instead.
        this.defaultDuration = Toast.LENGTH_LONG;
        this.defaultOffset = 0;
    }

    /**
     * Creates an OwnedToast
     */
    public Toast makeToast(Context context, CharSequence text, int duration) {
        Toast source = Toast.makeText(context, text, duration);
        OwnedToast result = new OwnedToast(owner, context);
        result.setView(source.getView());
        result.setDuration(duration);
        return result;
    }
}
