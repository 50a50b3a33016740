/*
 * Screen for setting up a focus bracket (direction, step count, step size, number of shots, and
 * single or HDR/AEB shot type), which hands those values to a BracketShootController that shoots
 * over the open camera session. onCreate loads the values from default SharedPreferences and then
 * lets intent extras override them. When extras set savesettings to false, as createBracketIntent
 * does, edits are never persisted. View references are looked up only after the camera session
 * opens; from then on each plus/minus click changes a field, saves it and redraws. Back and Cancel
 * restart the activity carried in the "restoreactivity" extra, while openReview launches review
 * with an intent that can rebuild this screen.
 */
package eu.chainfire.dslrcontroller;

import android.content.ComponentName;
import android.content.Intent;
import android.content.SharedPreferences;
import android.os.Bundle;
import android.os.Handler;
import android.preference.PreferenceManager;
import android.view.View;
import android.view.Window;
import android.view.WindowManager;
import android.widget.ImageView;
import android.widget.TextView;

import eu.chainfire.libdslr.FrameListener;
import eu.chainfire.libdslr.ImageFrame;
import eu.chainfire.libdslr.ObjectInfo;
import eu.chainfire.libdslr.PTPActivity;

public class FocusBracketActivity extends PTPActivity implements FrameListener {

    private Handler handler = new Handler();
    /**
     * Set only through restoreIntentFor in onCreate. When it is null, returnToCaller just finishes
     * this activity.
     */
    private Intent restoreIntent = null;
    /**
     * -1 means focus closer and 1 means farther, as labelled in updateViews.
     */
    private int direction = 1;
    private int shots = 3;
    private int step = 1;
    /**
     * The buttons keep this between 1 and 3 (Small, Medium, Large).
     */
    private int stepSize = 1;
    /**
     * 0 is a single shot; any other value is HDR/AEB.
     */
    private int shotType = 0;
    /**
     * Mode index 0 to 4, matching the labels in updateViews: Shutterspeed, Aperture, ISO, Bulb,
     * ExpComp.
     */
    private int hdrMode = 4;
    /**
     * The HDR values are only read from extras, passed to the controller and copied into the
     * restore intent. No click in this class edits them.
     */
    int hdrCenter = 0;
    int hdrStep = 6;
    int hdrShots = 5;
    
    private TextView fbText = null;
    private ImageView minusDirectionImage = null;
    private TextView directionText = null;
    private ImageView plusDirectionImage = null;
    private ImageView minusShots2Image = null;
    private ImageView minusShotsImage = null;
    private TextView shotsText = null;
    private ImageView plusShotsImage = null;
    private ImageView plusShots2Image = null;
    private ImageView minusStep2Image = null;
    private ImageView minusStepImage = null;
    private TextView stepText = null;
    private ImageView plusStepImage = null;
    private ImageView plusStep2Image = null;
    private ImageView minusStepSizeImage = null;
    private TextView stepSizeText = null;
    private ImageView plusStepSizeImage = null;
    private TextView singleTypeText = null;
    private TextView typeText = null;
    private TextView hdrTypeText = null;
    private SharedPreferences preferences = null;
    private boolean saveSettings = true;
    
    /**
     * Kept so that onResetClick can go back to the launch values when saveSettings is false.
     */
    private Bundle extras = null;

    /**
     * Builds an explicit intent to this activity that suppresses the transition animation. It
     * nests the caller's intent so Back can return to it.
     */
    public static Intent createLaunchIntent(Intent aRestoreIntent) {
        Intent intent = new Intent();
        intent.addFlags(Intent.FLAG_ACTIVITY_NO_ANIMATION);
        intent.setAction("android.intent.action.MAIN");
        intent.addCategory("android.intent.category.LAUNCHER");
        intent.setComponent(new ComponentName("eu.chainfire.dslrcontroller", "eu.chainfire.dslrcontroller.FocusBracketActivity"));
        intent.putExtra("showcopyright", false);

        // pass along parameters of activity to return to
        intent.putExtra("restoreactivity", aRestoreIntent);

        return intent;
    }

    /**
     * The sign of aStepSize selects the direction. For example, -2 gives direction -1 and stepsize
     * 2. Step is fixed at 1, and fbshottype is not set, so shotType keeps its default of 0 unless
     * "isresult" is present.
     */
    public static Intent createBracketIntent(Intent aRestoreIntent, int aStepSize, int aNumShots)
    {
        Intent intent = createLaunchIntent(aRestoreIntent);

        int direction = 1;
        if (aStepSize < 0)
        {
            direction = -1;
            aStepSize = 0 - aStepSize;
        }

        // use passed values and don't save them
        intent.putExtra("savesettings", false);
        intent.putExtra("direction", direction);
        intent.putExtra("step", 1);
        intent.putExtra("stepsize", aStepSize);
        intent.putExtra("shots", aNumShots);

        return intent;
    }

    /**
     * Snapshots every setting, HDR fields and savesettings included, so that coming back from
     * review restores the same configuration. It also keeps the same return target.
     */
    final Intent createRestoreIntent() {
        Intent intent = createLaunchIntent(restoreIntent);
        intent.putExtra("isrestoreintent", true);

        // pass along parameters of this activity
        intent.putExtra("savesettings", saveSettings);
        intent.putExtra("direction", direction);
        intent.putExtra("step", step);
        intent.putExtra("stepsize", stepSize);
        intent.putExtra("shots", shots);
        intent.putExtra("fbshottype", shotType);
        intent.putExtra("hdrmode", hdrMode);
        intent.putExtra("hdrcenter", hdrCenter);
        intent.putExtra("hdrstep", hdrStep);
        intent.putExtra("hdrshots", hdrShots);

        return intent;
    }

    /**
     * The restore intent is handed to ReviewActivity so that review can reopen this screen.
     * Calling overridePendingTransition after both startActivity and finish suppresses both
     * animations.
     */
    final void openReview() {
        Intent intent = ReviewActivity.createLaunchIntent(
                0,
                false,
                false,
                0,
                null,
                createRestoreIntent()
        );

        startActivity(intent);
        overridePendingTransition(0, 0);
        finish();
        overridePendingTransition(0, 0);
    }

    /**
     * Accepts only an intent that resolves to an activity in this app's own package; otherwise it
     * returns null. The resolved component is pinned onto the intent, and URI grant flags are
     * cleared before it is ever started.
     */
    private Intent restoreIntentFor(Intent intent) {
        if (intent == null)
            return null;
        ComponentName component = intent.resolveActivity(getPackageManager());
        if (component == null || !getPackageName().equals(component.getPackageName()))
            return null;
        intent.setComponent(component);
        intent.setFlags(intent.getFlags() & ~(Intent.FLAG_GRANT_READ_URI_PERMISSION | Intent.FLAG_GRANT_WRITE_URI_PERMISSION));
        return intent;
    }

    /**
     * Whether or not there is a caller to restart, this activity always finishes without
     * animation.
     */
    private void returnToCaller() {
        if (restoreIntent != null) {
            startActivity(restoreIntent);
            overridePendingTransition(0, 0);
        }
        finish();
        overridePendingTransition(0, 0);
    }

    /**
     * The view fields are assigned only in onSessionOpened; before that nothing is shown, and
     * onSessionOpened shows the values then.
     */
    private void updateViews() {
        if (directionText == null) return;
        directionText.setText(String.format("Direction: %s", (direction < 0 ? "Closer" : "Farther")));
        stepText.setText(String.format("Step: %d", step));
        // Any value other than 1 or 2 is labelled Large, including out-of-range values that came
        // in through extras.
        stepSizeText.setText(String.format("Step-Size: %s", (stepSize == 1 ? "Small" : (stepSize == 2 ? "Medium" : "Large"))));
        shotsText.setText(String.format("Shots: %d", shots));
        if (shotType == 0)
            typeText.setText("Shot-Type: Single");
        else
        {
            String hdrTypeString = "Shot-Type: HDR/AEB\n";
            // An hdrMode outside 0 to 4 adds no name, so the text reads "HDR/AEB\n, N shots".
            switch (hdrMode)
            {
                case 0:
                    hdrTypeString += "Shutterspeed"; break;
                case 1:
                    hdrTypeString += "Aperture"; break;
                case 2:
                    hdrTypeString += "ISO"; break;
                case 3:
                    hdrTypeString += "Bulb"; break;
                case 4:
                    hdrTypeString += "ExpComp"; break;
            }
            hdrTypeString += ", " + hdrShots + " shots";
            typeText.setText(hdrTypeString);
        }

        // A background marks a button as active. It is removed (0) when pressing would not change
        // the value, such as minus at the lower bound.
        minusDirectionImage.setBackgroundResource(direction > -1 ? R.drawable.buttonbg : 0);
        plusDirectionImage.setBackgroundResource(direction < 1 ? R.drawable.buttonbg : 0);
        minusShotsImage.setBackgroundResource(shots > 1 ? R.drawable.buttonbg : 0);
        plusShotsImage.setBackgroundResource(R.drawable.buttonbg);
        minusStep2Image.setBackgroundResource(step > 1 ? R.drawable.buttonbg : 0);
        minusStepImage.setBackgroundResource(step > 1 ? R.drawable.buttonbg : 0);
        plusStepImage.setBackgroundResource(R.drawable.buttonbg);
        plusStep2Image.setBackgroundResource(R.drawable.buttonbg);
        minusStepSizeImage.setBackgroundResource(stepSize > 1 ? R.drawable.buttonbg : 0);
        plusStepSizeImage.setBackgroundResource(stepSize < 3 ? R.drawable.buttonbg : 0);
    }

    /**
     * Only direction, step, step size and shots are stored; shot type and HDR settings are not.
     * commit writes synchronously.
     */
    private void savePreferences() {
        if (saveSettings) {
            preferences
            	.edit()
            	.putInt("focus_bracket_direction", direction)
            	.putInt("focus_bracket_step", step)
            	.putInt("focus_bracket_stepsize", stepSize)
            	.putInt("focus_bracket_shots", shots)
            	.commit();
        }
    }

    @Override
    public void onPropertyChanged(int sessionId, long changedPropCode) {
        // unused
    }

    @Override
    public void onObjectInfo(int sessionId, ObjectInfo objectInfo) {
        // unused
    }

    /**
     * Frames are released immediately so that preview buffers are not held by a screen that never
     * displays them.
     */
    @Override
    public void onFrameReady(int sessionId, ImageFrame frame) {
        // frames are not used here, just release them
        if (frame != null)
            frame.release();
    }

    @Override
    public void onCaptureStateChanged(int sessionId, boolean stillCaptureInProgress, boolean triggerPartialFileReceived) {
        // we won't use this here
    }

    @Override
    public boolean onSessionOpened(int sessionId) {
        // The base class opens the session first. Views are looked up and drawn only if that
        // succeeded, and ok is returned unchanged.
        boolean ok = super.onSessionOpened(sessionId);
        if (ok) {
            fbText = (TextView)findViewById(R.id.fb_text);
            minusDirectionImage = (ImageView)findViewById(R.id.image_minus_direction);
            directionText = (TextView)findViewById(R.id.text_direction);
            plusDirectionImage = (ImageView)findViewById(R.id.image_plus_direction);
            minusShots2Image = (ImageView)findViewById(R.id.image_minus_shots_2);
            minusShotsImage = (ImageView)findViewById(R.id.image_minus_shots);
            shotsText = (TextView)findViewById(R.id.text_shots);
            plusShotsImage = (ImageView)findViewById(R.id.image_plus_shots);
            plusShots2Image = (ImageView)findViewById(R.id.image_plus_shots_2);
            minusStep2Image = (ImageView)findViewById(R.id.image_minus_step_2);
            minusStepImage = (ImageView)findViewById(R.id.image_minus_step);
            stepText = (TextView)findViewById(R.id.text_step);
            plusStepImage = (ImageView)findViewById(R.id.image_plus_step);
            plusStep2Image = (ImageView)findViewById(R.id.image_plus_step_2);
            minusStepSizeImage = (ImageView)findViewById(R.id.image_minus_stepsize);
            stepSizeText = (TextView)findViewById(R.id.text_stepsize);
            plusStepSizeImage = (ImageView)findViewById(R.id.image_plus_stepsize);
            singleTypeText = (TextView)findViewById(R.id.text_type_single);
            typeText = (TextView)findViewById(R.id.text_type);
            hdrTypeText = (TextView)findViewById(R.id.text_type_hdr);

            updateViews();
        }
        return ok;
    }

    @Override
    public void onBackPressed() {
        returnToCaller();
    }

    public void onCancelClick(View V) {
        returnToCaller();
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        // Window features must be requested before content is set, so this runs ahead of
        // super.onCreate and setContentView.
        this.requestWindowFeature(Window.FEATURE_NO_TITLE);
        getWindow().setFlags(WindowManager.LayoutParams.FLAG_FULLSCREEN,
                        WindowManager.LayoutParams.FLAG_FULLSCREEN);
        overridePendingTransition(0, 0);

        super.onCreate(savedInstanceState);

        preferences = PreferenceManager.getDefaultSharedPreferences(this);

        // The fallback values match the field initializers, so a first launch starts at direction
        // 1, step 1, step size 1 and 3 shots.
        direction = preferences.getInt("focus_bracket_direction", 1);
        step = preferences.getInt("focus_bracket_step", 1);
        stepSize = preferences.getInt("focus_bracket_stepsize", 1);
        shots = preferences.getInt("focus_bracket_shots", 3);
        
        extras = null;
        if (getIntent() != null) {
            extras = getIntent().getExtras();
        }
        if (extras != null) {
            if (extras.containsKey("restoreactivity"))
                restoreIntent = restoreIntentFor((Intent)getIntent().getExtras().getParcelable("restoreactivity"));

            if (extras.containsKey("savesettings")) saveSettings = extras.getBoolean("savesettings");
            if (extras.containsKey("direction")) direction = extras.getInt("direction");
            if (extras.containsKey("step")) step = extras.getInt("step");
            if (extras.containsKey("stepsize")) stepSize = extras.getInt("stepsize");
            if (extras.containsKey("shots")) shots = extras.getInt("shots");
            if (extras.containsKey("fbshottype")) shotType = extras.getInt("fbshottype");
            // This check comes after fbshottype, so the presence of "isresult" forces HDR/AEB
            // whatever fbshottype said.
            if (extras.containsKey("isresult")) shotType = 1;
            if (extras.containsKey("hdrmode")) hdrMode = extras.getInt("hdrmode");
            if (extras.containsKey("hdrcenter")) hdrCenter = extras.getInt("hdrcenter");
            if (extras.containsKey("hdrstep")) hdrStep = extras.getInt("hdrstep");
            if (extras.containsKey("hdrshots")) hdrShots = extras.getInt("hdrshots");
        }

        // The layout is inflated here, but its views are looked up later, in onSessionOpened.
        setContentView(R.layout.activity_focus_bracket);
    }

    public void onGoClick(View V) {        
        // Review stays on unless the preference is exactly "disabled"; the default "0" counts as
        // enabled.
        final boolean imageReview = !preferences.getString("imagereview", "0").equals("disabled");

        ConditionalFinishRunnable finisher = new ConditionalFinishRunnable(this, imageReview);
        ShootErrorCallbackRunnable shootErrorCallback = new ShootErrorCallbackRunnable(this, finisher);
        ShootErrorRunnable shootErrorRunnable = new ShootErrorRunnable(this);

        // An unparseable focus_pull preference falls back to 150.
        int focusPull = 150;
        try {
            focusPull = Integer.parseInt(preferences.getString("focus_pull", "150"));
        } catch (Exception e) {}

        BracketShootController controller = new BracketShootController(connection);
        // Shooting always targets the first open session id, using the current field values.
        controller.shoot(sessionIds.get(0),handler,this,true,direction,step,stepSize,shots,shotType,
        		hdrMode, hdrCenter,hdrStep,hdrShots,focusPull,finisher,shootErrorCallback,shootErrorRunnable);
    }

    /**
     * The clicked view is matched by reference against the fields assigned in onSessionOpened.
     */
    public void onPlusMinusClick(View V) {
        if (V == minusDirectionImage || V == plusDirectionImage) {
            if (V == minusDirectionImage) {
                if (direction != -1) direction = -1;
            } else {
                if (direction != 1) direction = 1;
            }
        } else if (V == minusShotsImage || V == plusShotsImage) {
            if (V == minusShotsImage) {
                if (shots > 1) shots--;
            } else {
                shots++;
            }
        } else if (V == minusShots2Image || V == plusShots2Image) {
            if (V == minusShots2Image) {
                // The tens buttons snap to 10. Going down, 15 becomes 10, 25 becomes 15, and 7 or
                // 10 become 1 (the floor). Going up, 4 becomes 10 and 10 becomes 20.
                if (shots >= 20 || shots <= 10) {
                    shots = Math.max(1, shots - 10);
                } else {
                    shots = 10;
                }
            } else {
                if (shots < 10) {
                    shots = 10;
                } else {
                    shots += 10;
                }
            }
        } else if (V == minusStepImage || V == plusStepImage) {
            if (V == minusStepImage) {
                if (step > 1) step--;
            } else {
                step++;
            }
        } else if (V == minusStep2Image || V == plusStep2Image) {
            if (V == minusStep2Image) {
                // This uses the same snapping as shots. For example, step 13 drops to 10, and step
                // 20 drops to 10 through the subtraction.
                if (step >= 20 || step <= 10) {
                    step = Math.max(1, step - 10);
                } else {
                    step = 10;
                }
            } else {
                if (step < 10) {
                    step = 10;
                } else {
                    step += 10;
                }
            }
        } else if (V == minusStepSizeImage || V == plusStepSizeImage) {
            if (V == minusStepSizeImage) {
                // The step size is clamped to 1 to 3 in both directions.
                if (stepSize > 1) stepSize--;
            } else {
                if (stepSize < 3) stepSize++;
            }
        } else if (V == singleTypeText) {
        	shotType = 0;
        } else if (V == hdrTypeText) {
		// Mode 3 is treated as bulb and is kept out of the choices offered for HDR.
		int modes[] = ExposureController.getValidModesFor(connection);
		boolean hasBulb = false;
		for (int m : modes) {
			if (m == 3) hasBulb = true;
		}
		
		// error if there is no valid mode to change other than bulb
		if (modes.length == 0 || (modes.length == 1 && hasBulb)) {
			showMessage("Camera is not set to M, Av or Tv mode, or ISO is set to auto", null);
		} else {
			// copy the ints over to a smaller array that does not contain bulb
			int remainingModes[] = new int[modes.length - (hasBulb ? 1 : 0)];
			int pos = 0;
			for (int m : modes) if (m != 3) remainingModes[pos++] = m;
			
			// The labels are built in the same order as remainingModes, so a list index picks the
			// matching mode.
			CharSequence items[] = new CharSequence[remainingModes.length];
			for (int i = 0; i < remainingModes.length; i++) {
				switch (remainingModes[i]) {
				case 0:
					items[i] = "Shutterspeed"; break;
				case 1:
					items[i] = "Aperture"; break;
				case 2:
					items[i] = "ISO"; break;
				case 3:
					items[i] = "Bulb"; break;
				case 4:
					items[i] = "Exposure Compensation"; break;
				}
			}
			
			// Touching outside the dialog does not dismiss it. The chosen mode is handled by
			// HdrModeClickListener, which receives remainingModes.
			createDialogBuilder(this)
			    .setTitle("Select mode")
			    .setItems(items, new HdrModeClickListener(this, remainingModes))
			    .setNegativeButton("Cancel", null)
			    .show()
			    .setCanceledOnTouchOutside(false);
		}
        }

        // This runs on every click, including the HDR one, so the redraw here happens before any
        // mode is chosen in the dialog.
        savePreferences();
        updateViews();
    }

    /**
     * Shot type and HDR settings are left as they are. Without saveSettings, the values come back
     * from the launch extras. Bundle.getInt returns 0 for a missing key, so a missing "shots" key
     * would set shots to 0.
     */
    public void onResetClick(View V) {
        if (saveSettings) {
            direction = 1;
            shots = 3;
            step = 1;
            stepSize = 1;
        } else {
            direction = extras.getInt("direction");
            step = extras.getInt("step");
            stepSize = extras.getInt("stepsize");
            shots = extras.getInt("shots");
        }
        savePreferences();
        updateViews();
    }
}
