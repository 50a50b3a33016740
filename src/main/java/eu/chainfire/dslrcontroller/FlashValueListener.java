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
        boolean flag = true;
        // Flash compensation is available only when max is positive; zero or negative
        // means unavailable.
        if(max <= 0L)
            flag = false;
        activity.flashCompAvailable = flag;
        boolean flag1;
        // Only a value of exactly 1 counts as flash compensation being on.
        if(value == 1L)
            flag1 = true;
        else
            flag1 = false;
        activity.flashCompOn = flag1;
        // The overlay layer is reset to 0 while flash compensation is on, before the overlay is
        // redrawn.
        if(activity.flashCompOn)
            activity.overlayLayer = 0;
        activity.setExpCompOverlay(activity.expCompAvailable, activity.overlayExpComp, activity.flashCompOn, activity.overlayBracket, activity.overlayLayer);
    }
}
