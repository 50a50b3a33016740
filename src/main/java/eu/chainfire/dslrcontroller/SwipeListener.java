package eu.chainfire.dslrcontroller;

/**
 * Callback pair, both without arguments, for a swipe to the right and a swipe to the left.
 */
public interface SwipeListener {
    void onSwipeRight();
    void onSwipeLeft();
}
