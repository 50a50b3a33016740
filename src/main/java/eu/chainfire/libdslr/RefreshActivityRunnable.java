/*
 * Runnable wrapper that calls refresh() on the PTPActivity it was built with.
 */
package eu.chainfire.libdslr;

/**
 * Runs PTPActivity.refresh()
 */
class RefreshActivityRunnable implements Runnable {
    final PTPActivity activity;

    RefreshActivityRunnable(PTPActivity activity) {
        this.activity = activity;
    }

    @Override
    public void run() {
        activity.refresh();
    }
}
