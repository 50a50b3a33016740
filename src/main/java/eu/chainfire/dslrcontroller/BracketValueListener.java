package eu.chainfire.dslrcontroller;

import eu.chainfire.libdslr.ValueFormatter;

class BracketValueListener implements ValueListener {
    final LiveViewActivity activity;

    BracketValueListener(LiveViewActivity liveviewactivity)
    {
        super();
        activity = liveviewactivity;
    }

    /**
     * Resets the overlay layer to 0 and stores the decoded exposure step of the new value as the
     * overlay bracket. It then redraws the overlay.
     */
    public void onValueChanged(OptionButton button, long value, long max)
    {
        activity.overlayLayer = 0;
        activity.overlayBracket = ValueFormatter.decodeExposureStep(value);
        activity.setExpCompOverlay(activity.expCompAvailable, activity.overlayExpComp, activity.flashCompOn, activity.overlayBracket, activity.overlayLayer);
    }
}
