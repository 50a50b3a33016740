package eu.chainfire.dslrcontroller;

/**
 * Callback pair, both without arguments, for start and stop.
 */
public interface TimeLapseListener {
    void onStart();
    void onStop();
}
