package eu.chainfire.dslrcontroller;

/**
 * Shows the shooting error alert, handing onFailure to showMessage alongside it.
 */
class TimeLapseErrorCallbackRunnable implements Runnable {
    final TimeLapseActivity activity;
    private final Runnable onFailure;

    TimeLapseErrorCallbackRunnable(TimeLapseActivity activity, Runnable onFailure) {
        this.activity = activity;
        this.onFailure = onFailure;
    }

    @Override
    public void run() {
        activity.showMessage("An error occurred while shooting.", onFailure);
    }
}
