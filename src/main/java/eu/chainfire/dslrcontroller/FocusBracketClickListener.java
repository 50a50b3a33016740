package eu.chainfire.dslrcontroller;

import android.content.DialogInterface;

//Focus bracket click listener
class FocusBracketClickListener implements DialogInterface.OnClickListener {
    final LiveViewActivity activity;
    private final boolean hasPresetA;
    
    FocusBracketClickListener(LiveViewActivity parent, boolean hasPresetA) {
        activity = parent;
        this.hasPresetA = hasPresetA;
    }
    
    @Override
    public void onClick(DialogInterface dialog, int which) {
    	
    	// Item 0 opens manual bracketing; the other items bracket from the current position toward
    	// a preset.
    	if(which==0) { //manual
    		 activity.startActivity(
                     FocusBracketActivity.createLaunchIntent(activity.createRestoreIntent())
             );
    	}
    	else {
    		int steps=0;
    		int frames=0;
    		
    		// With hasPresetA, item 1 targets A; otherwise items 1 and 2 target B. Any other item
    		// passes 0 steps and 0 frames.
    		if(which==1 && hasPresetA){
    			steps=activity.focusStep;
    			frames=activity.focusPresetA-activity.focusPosition;
    		}
    		else if((which==1 && !hasPresetA) || which==2){
    			steps=activity.focusStep;
    			frames=activity.focusPresetB-activity.focusPosition;
    		}
    		
    		//if negative, flip the sign and change steps to negative
    		if(frames<0){
    			steps=-steps;
    			frames=-frames;
    		}
    		 activity.startActivity(
                     FocusBracketActivity.createBracketIntent(activity.createRestoreIntent(), steps, frames)
             );    		
    	}
        activity.overridePendingTransition(0, 0);
        activity.finish();
        activity.overridePendingTransition(0, 0);
    }
}
