package eu.chainfire.dslrcontroller;

import android.view.View;

//Enable holding the digit of the correct order when either zoom button has been long clicked
//but only do this if overlay is not visible, button is not disabled and camera is not focusing
class FocusStepLongClickListener implements View.OnLongClickListener {
    final LiveViewActivity activity;

    FocusStepLongClickListener(LiveViewActivity parent) {
    	activity = parent;
    }
    @Override
    public boolean onLongClick(View v) {
    	// Returning true consumes the long click even when it is ignored, so no ordinary click
    	// follows.
    	if(activity.overlayVisible || activity.focusing || activity.capturing){
    		return true;
    	}
		// Outermost buttons select 3, middle 2, innermost 1, on both sides; any other view changes
		// nothing.
		if (v==activity.focusSfBackwardImage)
    	{//hundreds
    		activity.setFocusStepIndicator(3);
    	}
    	else if (v==activity.focusFBackwardImage)
    	{//tens
    		activity.setFocusStepIndicator(2);
    	}
    	else if (v==activity.focusBackwardImage)
    	{//units
    		activity.setFocusStepIndicator(1);
    	}
    	else if (v==activity.focusForwardImage)
    	{//units
    		activity.setFocusStepIndicator(1);
    	}
    	else if (v==activity.focusFForwardImage)
    	{//tens
    		activity.setFocusStepIndicator(2);
    	}
    	else if (v==activity.focusSfForwardImage)
    	{//hundreds
    		activity.setFocusStepIndicator(3);
    	}    	
	    return true;
   
    }

}
