/*
 * Configures and starts an exposure bracketing (HDR/AEB) series on a connected camera, in one of
 * five modes picked by the launching intent. onCreate reads the intent extras and the settings
 * saved for that mode. Once the camera session opens, onSessionOpened builds the
 * ExposureController, binds the views and draws them the first time. The click handlers then
 * change center, step, shots and auto-focus mode, save them and redraw. In result mode the chosen
 * values go back through the restore intent instead of being shot; otherwise Go passes everything
 * to runBracket with finish and error runnables.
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

/**
 * Implements FrameListener so camera callbacks can be routed here during silent shooting; frames
 * that arrive are only released.
 */
public class HDRActivity extends PTPActivity implements FrameListener {
	private Handler handler = new Handler();
	private Intent restore_intent = null;
	private ExposureCompDrawer sequenceRenderer = new ExposureCompDrawer();
	/**
	 * Offset of the series; 10000 and -10000 are direction markers, not offsets.
	 */
	private int center = 0;
	private int step = 0;
	private int shots = 0;
	/**
	 * 0 = none, 1 = first shot, 2 = all shots; onPlusMinusClick keeps it within 0..2.
	 */
	private int afMode = 0;
	private boolean silent_shooting = false;
	private int bulb_ms = 0;
	/**
	 * Set only when the intent carries the hdrresultmode key, whatever its value; it turns off
	 * saving preferences and running the bracket.
	 */
	private boolean resultMode = false;
	
	private TextView hdrText = null;
	private ImageView minusCenterButton = null;
	private TextView centerText = null;
	private ImageView plusCenterButton = null;
	private ImageView minusShotsButton = null;
	private TextView shotsTextFirst = null;
	private TextView shotsText = null;
	private TextView shotsTextLast = null;
	private ImageView plusShotsButton = null;
	private ImageView minusStepButton = null;
	private TextView stepText = null;
	private ImageView plusStepButton = null;
	private ImageView minusAfButton = null;
	private TextView afText = null;
	private ImageView plusAfButton = null;
	
	private SharedPreferences prefs = null;
	private ExposureController controller = null;
	// 0 = shutterspeed, 1 = aperture, 2 = ISO, 3 = bulb, 4 = exposure compensation
	private int mode = 4;
	
	/**
	 * Opens this screen preset with the given values, so Go hands them back instead of shooting.
	 */
	public static Intent createResultIntent(int mode, int center, int step, int shots, Intent restoreIntent) {
		Intent intent = createHdrIntent(mode, restoreIntent);
		intent.putExtra("hdrresultmode", 1);
		intent.putExtra("hdrcenter", center);
		intent.putExtra("hdrstep", step);
		intent.putExtra("hdrshots", shots);
		return intent;
	}
	
	/**
	 * hdrbulbms is put after the result extras, so onCreate applies it after result mode has reset
	 * bulb_ms to 0.
	 */
	public static Intent createBulbHdrIntent(int mode, int bulb_ms, int center, int step, int shots, Intent restoreIntent) {
		Intent intent = createResultIntent(mode, center, step, shots, restoreIntent);
		intent.putExtra("hdrbulbms", bulb_ms);
		return intent;
	}
	
	/**
	 * Opens the screen in normal mode with a fixed bulb duration; startReview uses it to come back
	 * here after review.
	 */
	public static Intent createBulbIntent(int mode, int bulb_ms, Intent restoreIntent) {
		Intent intent = createHdrIntent(mode, restoreIntent);
		intent.putExtra("hdrbulbms", bulb_ms);
		return intent;
	}	
	
	/**
	 * Explicit component intent; the restore intent rides along so Back, Cancel and Go can return
	 * to the caller.
	 */
	public static Intent createHdrIntent(int mode, Intent restoreIntent) {
		Intent intent = new Intent();
		intent.addFlags(Intent.FLAG_ACTIVITY_NO_ANIMATION);
		intent.setAction(Intent.ACTION_MAIN);
		intent.addCategory(Intent.CATEGORY_LAUNCHER);
		intent.setComponent(new ComponentName("eu.chainfire.dslrcontroller", "eu.chainfire.dslrcontroller.HDRActivity"));
		intent.putExtra("showcopyright", false);
		intent.putExtra("restoreactivity", restoreIntent);		
		intent.putExtra("hdrmode", mode);
		return intent;
	}
	
	/**
	 * Opens ReviewActivity with a return intent for this screen in the same mode, bulb duration
	 * and restore target, then finishes; transitions are suppressed on both calls.
	 */
	final void startReview() {
		startActivity(ReviewActivity.createLaunchIntent(0, false, false, 0, null, HDRActivity.createBulbIntent(mode, bulb_ms, restore_intent)));
		overridePendingTransition(0, 0);
		finish();
		overridePendingTransition(0, 0);
	}
	
	/**
	 * With no restore intent this just finishes.
	 */
	private void returnToRestore() {
		if (restore_intent != null) {
			startActivity(restore_intent);
			overridePendingTransition(0, 0);
		}		
		finish();
		overridePendingTransition(0, 0);
	}
	
	private void updateView() {
		// The controller is created in onSessionOpened; before the device connects nothing is shown,
		// and onSessionOpened shows the values then.
		if (controller == null) return;
		// stepValues holds the shots the series will actually take, skippedValues the ones left
		// out, and steps the matching parameter offsets.
		ExposureSeries expComp = controller.createValueSpec(mode, center, step, shots, bulb_ms);
		
		sequenceRenderer.drawMarkers(HDRActivity.this, (ImageView)findViewById(R.id.hdr_image_expcomp), 
			expComp.stepValues,
			expComp.skippedValues,
			controller.stepsToEvArray(controller.getDefaultRange(mode))
		);
		
		ExposureParam param = controller.getParam(mode);
		
		// 10000 / -10000: series runs only in the positive / negative direction
		if (center == 10000) centerText.setText("Direction: Positive"); else
		if (center == -10000) centerText.setText("Direction: Negative"); else
			centerText.setText(String.format("Center: %s EV", controller.formatEv(center)));
		stepText.setText(String.format("Step: %s EV", controller.formatEv(step)));
		
		// The shot count can be lower than the requested shots, so both numbers are shown.
		shotsText.setText(String.format("Shots: %d (out of %d)", expComp.stepValues.length, shots));
		
		// The first and last labels show the real parameter value at the series' end offsets; they
		// are blank when no shot fits.
		shotsTextFirst.setText(expComp.stepValues.length > 0 ? param.formatValue(param.getValueAtOffset(expComp.steps[0], null)) : "");
		shotsTextLast.setText(expComp.stepValues.length > 0 ? param.formatValue(param.getValueAtOffset(expComp.steps[expComp.stepValues.length - 1], null)) : "");
		
		afText.setText(String.format("Auto-Focus: %s", 
				afMode == 0 ? "None" :
				(
					afMode == 1 ?
					"First shot" :
					"All shots"
				)
		));
		
		// Center buttons lose their background while a direction marker is active.
		minusCenterButton.setBackgroundResource((center > -9999) && (center < 9999) ? R.drawable.buttonbg : 0);
		plusCenterButton.setBackgroundResource((center > -9999) && (center < 9999) ? R.drawable.buttonbg : 0);
		minusShotsButton.setBackgroundResource((shots > 1) ? R.drawable.buttonbg : 0);
		// Shots and step have no upper bound in onPlusMinusClick, so their plus buttons always
		// keep the background.
		plusShotsButton.setBackgroundResource(R.drawable.buttonbg);
		minusStepButton.setBackgroundResource((step > 1) ? R.drawable.buttonbg : 0);
		plusStepButton.setBackgroundResource(R.drawable.buttonbg);
		minusAfButton.setBackgroundResource((afMode > 0) ? R.drawable.buttonbg : 0);
		plusAfButton.setBackgroundResource((afMode >= 2) ? 0 : R.drawable.buttonbg);

		// auto-focus settings are hidden in bulb mode (3) and in result mode
		afText.setVisibility((mode != 3) && !resultMode ? View.VISIBLE : View.INVISIBLE);
		minusAfButton.setVisibility((mode != 3) && !resultMode ? View.VISIBLE : View.INVISIBLE);
		plusAfButton.setVisibility((mode != 3) && !resultMode ? View.VISIBLE : View.INVISIBLE);		
	}
	
	/**
	 * Keys carry the mode number, so each mode keeps its own settings; result mode skips saving so
	 * preset values don't overwrite them.
	 */
	private void savePreferences() {
		if (!resultMode) {
			prefs.edit().
			putInt("hdr_center_r3_" + String.valueOf(mode), center).
			putInt("hdr_step_r3_" + String.valueOf(mode), step).
			putInt("hdr_shots_r3_" + String.valueOf(mode), shots).
			putInt("hdr_af_r3_" + String.valueOf(mode), afMode).
			commit();
		}
	}
	
	@Override
	public void onObjectAvailable(int id, boolean hasImage, boolean hasThumbnail) {
	}
	
	@Override
	public void onFrameReady(int id, ImageFrame image) {
		// Frames are released at once because nothing here displays them.
		if (image != null) {
			image.release();
		}
	}
	
	@Override
	public void onObjectSize(int id, long size) {
	}
	
	@Override
	public void onObjectInfo(int id, ObjectInfo oi) {
	}
	
	@Override
	public boolean onSessionOpened(int id) {
		if (super.onSessionOpened(id)) {
			// Silent shooting routes camera callbacks to this activity on the UI handler;
			// otherwise any earlier callback is cleared.
			if (silent_shooting) {
				connection.service.setCallback(handler, this);
			} else {
				connection.service.clearCallback();
			}
			
			// The controller needs an open connection, so it is built here; until then updateView
			// returns early.
			controller = new ExposureController(connection);
			
			hdrText = (TextView)findViewById(R.id.hdr_text);
			
			switch (mode) {
				case 0:
					hdrText.setText("HDR/AEB (Shutterspeed)");
					break;
				case 1:
					hdrText.setText("HDR/AEB (Aperture)");
					break;
				case 2:
					hdrText.setText("HDR/AEB (ISO)");
					break;
				case 3:
					hdrText.setText("HDR/AEB (Bulb)");
					break;
				case 4:
					hdrText.setText("HDR/AEB (Exposure Compensation)");
					break;
			}
    		// Views are bound here because the first updateView call comes right after, and the
    		// click handlers compare against these fields.
    		minusCenterButton = (ImageView)findViewById(R.id.image_minus_center);
    		centerText = (TextView)findViewById(R.id.text_center);
    		plusCenterButton = (ImageView)findViewById(R.id.image_plus_center);
    		minusShotsButton = (ImageView)findViewById(R.id.image_minus_shots);
    		shotsTextFirst = (TextView)findViewById(R.id.text_shots_first);
    		shotsText = (TextView)findViewById(R.id.text_shots);
    		shotsTextLast = (TextView)findViewById(R.id.text_shots_last);
    		plusShotsButton = (ImageView)findViewById(R.id.image_plus_shots);
    		minusStepButton = (ImageView)findViewById(R.id.image_minus_step);
    		stepText = (TextView)findViewById(R.id.text_step);
    		plusStepButton = (ImageView)findViewById(R.id.image_plus_step);
    		minusAfButton = (ImageView)findViewById(R.id.image_minus_af);
    		afText = (TextView)findViewById(R.id.text_af);
    		plusAfButton = (ImageView)findViewById(R.id.image_plus_af);			
    		
    		updateView();
			return true;
		} else {
			return false;
		}
	}
	
	@Override
	public void onBackPressed() {
		returnToRestore();
	}
	
	@Override
	public void onCreate(Bundle savedInstanceState) {
        // Window features must be set before super.onCreate and setContentView.
        this.requestWindowFeature(Window.FEATURE_NO_TITLE);
        getWindow().setFlags(WindowManager.LayoutParams.FLAG_FULLSCREEN, WindowManager.LayoutParams.FLAG_FULLSCREEN);
        
		overridePendingTransition(0, 0);
		
		super.onCreate(savedInstanceState);
		
		// Default bulb duration of 10000 ms for normal mode.
		bulb_ms = 10000;
		if ((getIntent() != null) && (getIntent().getExtras() != null)) {
			Bundle extras = getIntent().getExtras();
			if (extras.containsKey("hdrmode")) mode = extras.getInt("hdrmode");
			if (extras.containsKey("restoreactivity")) restore_intent = (Intent)extras.getParcelable("restoreactivity"); 
			// Example: createBulbHdrIntent with bulb_ms 2000 sets result mode, bulb_ms drops to 0,
			// then hdrbulbms on the next check restores 2000.
			if (extras.containsKey("hdrresultmode")) {
				resultMode = true;
				center = extras.getInt("hdrcenter");
				step = extras.getInt("hdrstep");
				shots = extras.getInt("hdrshots");
				bulb_ms = 0;
			}
			if (extras.containsKey("hdrbulbms")) bulb_ms = extras.getInt("hdrbulbms");
		}
		
		setContentView(R.layout.activity_hdr);
		prefs = PreferenceManager.getDefaultSharedPreferences(this);
		// Defaults per mode: center 0, step 6, shots 5, auto-focus on the first shot; in result
		// mode afMode stays 0.
		if (!resultMode) {
			center = prefs.getInt("hdr_center_r3_" + String.valueOf(mode), 0);
			step = prefs.getInt("hdr_step_r3_" + String.valueOf(mode), 6);
			shots = prefs.getInt("hdr_shots_r3_" + String.valueOf(mode), 5);
			afMode = prefs.getInt("hdr_af_r3_" + String.valueOf(mode), 1);
		}
		silent_shooting = prefs.getString("silent_shooting", "disabled").equals("enabled");
	}
	
	public void onCancelClick(View v) {
		returnToRestore();
	}
	
	public void onCenterClick(View v) {
		// Cycles offset → positive → negative → centered: 3 becomes 10000, then -10000, then 0, so
		// the earlier offset is lost.
		if ((center == -10000) || (center == 10000)) {
			if (center == 10000) {
				center = -10000;
			} else {
				center = 0;
			}
		} else {
			center = 10000;
		}
		savePreferences();		
		updateView();
	}
	
	public void onGoClick(View v) {
		// Values go back as extras on the restore intent; hdrbulbms is added only when a bulb
		// duration is set.
		if (resultMode) {
			if (restore_intent != null) {
				restore_intent.putExtra("isresult", true);
				restore_intent.putExtra("hdrmode", mode);
				restore_intent.putExtra("hdrcenter", center);
				restore_intent.putExtra("hdrstep", step);
				restore_intent.putExtra("hdrshots", shots);
				if (bulb_ms > 0) {
					restore_intent.putExtra("hdrbulbms", bulb_ms);
				}
			}
			returnToRestore();
		} else {
			// Review is on unless the preference reads "disabled"; the default "0" counts as on.
			boolean image_review = !prefs.getString("imagereview", "0").equals("disabled");
			
			HdrFinishRunnable finishRunnable = new HdrFinishRunnable(this, image_review);
			HdrErrorRunnable errorRunnable = new HdrErrorRunnable(this, finishRunnable);
			HdrSimpleErrorRunnable failureRunnable = new HdrSimpleErrorRunnable(this);

			// The bracket runs on the first open session and reports through the three runnables
			// on the UI handler.
			controller.runBracket(sessionIds.get(0).intValue(), handler, this, true, 
				mode, 
				center, 
				step, 
				shots, 
				bulb_ms,
				afMode, 
				true, 
				0, 
				finishRunnable, 
				errorRunnable, 
				failureRunnable, 
				true
			);
		}
	}
	
	/**
	 * Picks the setting by comparing the view against the bound fields; shots and step stay at 1
	 * or above, while center has no bound here.
	 */
	public void onPlusMinusClick(View v) {
		if ((v == minusCenterButton) || (v == plusCenterButton)) {
			if (v == minusCenterButton) {
				center--;
			} else {
				center++;
			}
		} else if ((v == minusShotsButton) || (v == plusShotsButton)) {
			if (v == minusShotsButton) {
				if (shots > 1) shots--;
			} else {
				shots++;
			}
		} else if ((v == minusStepButton) || (v == plusStepButton)) {
			if (v == minusStepButton) {
				if (step > 1) step--;
			} else {
				step++;
			}
		} else if ((v == minusAfButton) || (v == plusAfButton)) {
			if (v == minusAfButton) {
				if (afMode > 0) afMode--;
			} else {
				if (afMode < 2) afMode++;
			}
		}
		savePreferences();
		updateView();
	}
	
	/**
	 * Restores the onCreate defaults except afMode, which is left as it is.
	 */
	public void onResetClick(View v) {
		center = 0;
		shots = 5;
		step = 6;
		savePreferences();		
		updateView();
	}
	
}
