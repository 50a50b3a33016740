package eu.chainfire.dslrcontroller;

/**
 * Records flash compensation state on the activity, then redraws the exposure compensation
 * overlay.
 */
class FlashValueListener implements ValueListener {
    final LiveViewActivity activity;

    FlashValueListener(LiveViewActivity liveviewactivity)
    {
        super();
        activity = liveviewactivity;
    }

    public void onValueChanged(OptionButton button, long value, long max)
    {
        boolean available = true;
        // Flash compensation is available only when max is positive; zero or negative
        // means unavailable.
        if(max <= 0L)
            available = false;
        activity.flashCompAvailable = available;
        boolean on;
        // Only a value of exactly 1 counts as flash compensation being on.
        if(value == 1L)
            on = true;
        else
            on = false;
        activity.flashCompOn = on;
        // The overlay layer is reset to 0 while flash compensation is on, before the overlay is
        // redrawn.
        if(activity.flashCompOn)
            activity.overlayLayer = 0;
        activity.setExpCompOverlay(activity.expCompAvailable, activity.overlayExpComp, activity.flashCompOn, activity.overlayBracket, activity.overlayLayer);
    }
}
