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

    public void onValueChanged(OptionButton optionbutton, long l, long l1)
    {
        boolean flag = true;
        LiveViewActivity liveviewactivity = activity;
        // Flash compensation is available only when the second value is positive; zero or negative
        // means unavailable.
        if(l1 <= 0L)
            flag = false;
        liveviewactivity.flashCompAvailable = flag;
        liveviewactivity = activity;
        boolean flag1;
        // Only a value of exactly 1 counts as flash compensation being on.
        if(l == 1L)
            flag1 = true;
        else
            flag1 = false;
        liveviewactivity.flashCompOn = flag1;
        // The overlay layer is reset to 0 while flash compensation is on, before the overlay is
        // redrawn.
        if(activity.flashCompOn)
            activity.overlayLayer = 0;
        activity.setExpCompOverlay(activity.expCompAvailable, activity.overlayExpComp, activity.flashCompOn, activity.overlayBracket, activity.overlayLayer);
    }
}
