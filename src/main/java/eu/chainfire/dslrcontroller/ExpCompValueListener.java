package eu.chainfire.dslrcontroller;

import eu.chainfire.libdslr.ValueFormatter;

// update the exposure compensation overlay according to the changing value
class ExpCompValueListener implements ValueListener {
    final LiveViewActivity activity;

    ExpCompValueListener(LiveViewActivity parent) {
        activity = parent;
    }

    @Override
    public void onValueChanged(OptionButton current, long value, long max) {
    	// The overlay is shown only when max is positive; the decoded step of value is kept as
    	// overlayExpComp.
    	activity.expCompAvailable = (max > 0);
    	activity.overlayExpComp = ValueFormatter.decodeExposureStep(value);
    	activity.setExpCompOverlay(activity.expCompAvailable, activity.overlayExpComp, activity.flashCompOn, 
    			activity.overlayBracket, activity.overlayLayer);
    }
}
