package eu.chainfire.dslrcontroller;

/**
 * Adds a readiness check and a delay setter to the base time-lapse callbacks.
 */
interface ExtendedTimeLapseCallbacks extends TimeLapseCallbacks {
    boolean isReady();

    void setDelay(long delay);
}
