package eu.chainfire.dslrcontroller;

import eu.chainfire.libdslr.ValueFormatter;

class ExposureValueListener implements ValueListener {
    final LiveViewActivity activity;

    ExposureValueListener(LiveViewActivity liveviewactivity)
    {
        super();
        activity = liveviewactivity;
    }

    /**
     * Resets overlay mode to 0 and stores the decoded exposure step of the new value as the
     * overlay scale. It then redraws the overlay.
     */
    public void onValueChanged(OptionButton optionbutton, long l, long l1)
    {
        activity.overlayMode = 0;
        activity.overlayScale = ValueFormatter.decodeExposureStep(l);
        activity.setExpCompOverlay(activity.expCompAvailable, activity.overlayAlpha, activity.flashCompOn, activity.overlayScale, activity.overlayMode);
    }
}
