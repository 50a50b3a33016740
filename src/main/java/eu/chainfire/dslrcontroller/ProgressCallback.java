package eu.chainfire.dslrcontroller;

import eu.chainfire.libdslr.ValueFormatter;

// update the exposure compensation overlay according to the changing value
class ProgressCallback implements ValueListener {
    final LiveViewActivity activity;

    ProgressCallback(LiveViewActivity parent) {
        activity = parent;
    }

    @Override
    public void onValueChanged(OptionButton current, long value, long max) {
    	// The overlay is shown only when max is positive; the decoded step of value is kept as
    	// overlayAlpha.
    	activity.expCompAvailable = (max > 0);
    	activity.overlayAlpha = ValueFormatter.decodeExposureStep(value);
    	activity.setExpCompOverlay(activity.expCompAvailable, activity.overlayAlpha, activity.flashCompOn, 
    			activity.overlayScale, activity.overlayMode);
    }
}
