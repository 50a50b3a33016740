package eu.chainfire.dslrcontroller;

import android.view.View;

//store the focus position to A or B slot when long clicking letter A or B
//but only do this if focus pulling is available, overlay is not visible, button is not disabled and camera is not focusing
class SlotLongClickListener implements View.OnLongClickListener {
    final LiveViewActivity activity;

    SlotLongClickListener(LiveViewActivity parent) {
    	activity = parent;
    }
    @Override
    public boolean onLongClick(View v) {
    	// Ignored while focus pulling is off, the overlay is shown, or focusing or capture is
    	// running, but still consumed.
    	if((!activity.isFocusPullEnabled())||activity.overlayVisible || activity.focusing || activity.capturing){
    		return true;
    	}
    	// The preset keeps both the position and the step size it was saved with; the label turns
    	// green to show it is set.
    	if (v==activity.pullAText)
    	{
    		//store position to A
    		activity.focusPresetA=activity.focusPosition;
    		//store current focus step to A
    		activity.focusPresetAStep=activity.focusStep;
    		activity.pullAText.setText("A");
    		activity.pullAText.setTextColor(0xff00ff00);
        	//bg to green
        	activity.pullAText.setBackgroundResource(R.drawable.buttonbg_sel);
    	}
    	else if (v==activity.pullBText)
    	{
    		//store position to B
    		activity.focusPresetB=activity.focusPosition;
    		//store current focus step to B
    		activity.focusPresetBStep=activity.focusStep;
    		activity.pullBText.setText("B");
    		activity.pullBText.setTextColor(0xff00ff00);
        	//bg to green
        	activity.pullBText.setBackgroundResource(R.drawable.buttonbg_sel);
    	}    	    			
	    return true;
   
    }

}
