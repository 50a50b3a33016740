package eu.chainfire.dslrcontroller;

/**
 * Adds a readiness check and a property change notice to the base time-lapse callbacks.
 */
interface ExtendedTimeLapseCallbacks extends TimeLapseCallbacks {
    boolean isReady();

    void onPropertyChanged(long code);
}
