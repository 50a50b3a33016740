package eu.chainfire.dslrcontroller;

import android.view.View;

import eu.chainfire.libdslr.LevelSetting;
import eu.chainfire.libdslr.Settings;

/**
 * Long click on an option button opens its settings dialog if it is enabled, then applies per-code
 * special cases.
 */
class ControlLongClickListener implements View.OnLongClickListener {

    /** Parent that instantiated this class */
    final LiveViewActivity activity;

    ControlLongClickListener(LiveViewActivity parent) {
        activity = parent;
    }

    @Override
    public boolean onLongClick(View v) {
    	// don't allow controls when overlay is visible
        if (activity.overlayVisible) return true;
        
        // incoming view must be non-null
        if (v == null) return true;
        
        // iterate through the buttons until a matching button is found with this view
        for (OptionButton b : activity.optionButtons) {
            // Every button bound to this view is handled; the loop does not stop at the first
            // match.
            if (b.getView() == v) {
                // button enabled?
                if (b.enabled) {
                    // open settings dialog
                    activity.showPropertyValues(b.code, b.highlightable);
                    // refresh after opening the dialog for property 53690
                    if (b.code == 53690L && activity.eosMode) {
                        // In EOS mode the camera is refreshed after the dialog opens for 53690: the
                        // session re-applies its capture target, and live view keeps running.
                        activity.connection.service.setConnectionMode(activity.storageLocation);
                        activity.setFocusStepIndicator(activity.focusStep);
                    }
                }
                
                // special case: LCD on
                if (b.code == 53505L) {
                	// the real camera parameters we need to check
                    Settings s = activity.connection.service.readValue(53680L);
                    // what is the real camera LCD state?
                    LevelSetting current = LevelSetting.HIGH;
                    // Values 6, 7 and anything above 9 map to ON.
                    switch ((int) s.value) {
                        case 0: current = LevelSetting.OFF; break;
                        case 1: current = LevelSetting.LCD; break;
                        case 2: current = LevelSetting.HIGH; break;
                        case 3: current = LevelSetting.LCD_HIGH; break;
                        case 4: current = LevelSetting.LOW; break;
                        case 5: current = LevelSetting.LCD_LOW; break;
                        case 8: current = LevelSetting.MEDIUM; break;
                        case 9: current = LevelSetting.LCD_MEDIUM; break;
                        default: current = LevelSetting.ON; break;
                    }
                    // Nothing is changed when the camera reports OFF.
                    if (current != LevelSetting.OFF) {
                        // set up a touch listener to detect the release
                        v.setOnTouchListener(new LcdTouchListener(this));
                        
                        // switch to the LCD variant of the current state
                        switch (current) {
                            case OFF:
                                activity.connection.service.switchLiveView(LevelSetting.LCD_ON);
                                break;
                            case ON:
                                activity.connection.service.switchLiveView(LevelSetting.LCD_ON);
                                break;
                            case HIGH:
                                activity.connection.service.switchLiveView(LevelSetting.LCD_HIGH);
                                break;
                            case MEDIUM:
                                activity.connection.service.switchLiveView(LevelSetting.LCD_MEDIUM);
                                break;
                            case LOW:
                                activity.connection.service.switchLiveView(LevelSetting.LCD_LOW);
                                break;
                            default:
                                break;
                        }

                        // set property 53682, reset by the LcdTouchListener on release
                        activity.connection.service.setProperty(53682L, 1L);

                        // restore the previous level
                        activity.connection.service.switchLiveView(current);
                    }
                }
                
                // special case: property 53690 when not in EOS mode
                if (b.code == 53690L && !activity.eosMode) {
                    // Outside EOS mode, value 1 centres the focus area and value 3 is written as 1
                    // and then 3 again.
                    Settings s = activity.connection.service.readValue(53690L);
                    if (s.value == 1L) {
                        // center the focus area
                        activity.connection.service.setZoomPosition(
                                ((activity.previewRect.right - activity.previewRect.left) / 2) - ((activity.focusFrameRect.right - activity.focusFrameRect.left) / 2),
                                ((activity.previewRect.bottom - activity.previewRect.top) / 2) - ((activity.focusFrameRect.bottom - activity.focusFrameRect.top) / 2)
                        );
                    } else if (s.value == 3L) {
                        // Example for centring: a rect width of 600 and a base width of 200 give
                        // an x of 300 - 100 = 200.
                        activity.connection.service.setProperty(53690L, 1L);
                        activity.connection.service.setProperty(53690L, 3L);
                    }
                }

                // special case: property 53724
                if (b.code == 53724L) { 
                	activity.connection.service.sendStartCapture();
                }
            }
        }
        
        return true;
    }
    
}
