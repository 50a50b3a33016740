/*
 * Sets up and starts a time-lapse capture over a PTP camera session: interval, shot count,
 * autofocus mode, and single or HDR/AEB shots. Interval, shots and AF mode are loaded from default
 * SharedPreferences in onCreate and written back after every plus/minus or reset click. HDR
 * parameters arrive only through intent extras. View lookups happen in onSessionOpened, and
 * updateLabels does nothing until then. Camera property events are forwarded to a
 * TimeLapseController. Leaving the activity, directly or through ReviewActivity, relaunches the
 * intent passed in "restoreactivity".
 */
package eu.chainfire.dslrcontroller;

import android.content.ComponentName;
import android.content.Intent;
import android.content.SharedPreferences;
import android.os.Bundle;
import android.os.Handler;
import android.preference.PreferenceManager;
import android.text.InputType;
import android.view.View;
import android.view.Window;
import android.view.WindowManager;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.TextView;

import eu.chainfire.libdslr.FrameListener;
import eu.chainfire.libdslr.ImageFrame;
import eu.chainfire.libdslr.ObjectInfo;
import eu.chainfire.libdslr.PTPActivity;

public class TimeLapseActivity extends PTPActivity implements FrameListener {
    /**
     * Shared with capture, preview and dialog helpers so their callbacks run on the thread that
     * created this activity.
     */
    Handler handler = new Handler();
    /**
     * The intent to relaunch on exit. It stays null if the launch intent had no "restoreactivity"
     * extra, and then exiting only finishes.
     */
    private Intent restoreIntent = null;
    private TextView tlText = null;
    private ImageView minusInterval4 = null;
    private ImageView minusInterval3 = null;
    private ImageView minusInterval2 = null;
    private ImageView minusInterval = null;
    private TextView intervalText = null;
    private ImageView plusInterval = null;
    private ImageView plusInterval2 = null;
    private ImageView plusInterval3 = null;
    private ImageView plusInterval4 = null;
    private ImageView minusShots3 = null;
    private ImageView minusShots2 = null;
    private ImageView minusShots = null;
    private TextView shotsText = null;
    private ImageView plusShots = null;
    private ImageView plusShots2 = null;
    private ImageView plusShots3 = null;
    private ImageView minusAf = null;
    private TextView afText = null;
    private ImageView plusAf = null;
    private TextView singleTypeText = null;
    private TextView typeText = null;
    private TextView hdrTypeText = null;
    /**
     * Interval in milliseconds. The minus buttons never take it below 100.
     */
    private int interval = 2000;
    private int shots = 100;
    /**
     * 0 means single shots; any other value selects HDR/AEB.
     */
    private int shotType = 0;
    /**
     * Selects the exposure parameter that is bracketed: 0 shutter speed, 1 aperture, 2 ISO, 3
     * bulb, 4 exposure compensation, as labelled in updateLabels.
     */
    private int hdrMode = 4;
    int hdrCenter = 0;
    int hdrStep = 6;
    int hdrShots = 5;
    /**
     * 0 none, 1 first shot, 2 all shots. The plus/minus buttons clamp it to 0..2.
     */
    private int afMode = 0;
    int hdrBulbMs = 0;
    boolean silentShooting = false;
    private TimeLapseManager timeLapseManager = null;
    private SharedPreferences prefs = null;

    /**
     * Builds an explicit launch intent for this activity. The caller's intent rides along as
     * "restoreactivity" so exiting can return to it.
     */
    public static Intent createLaunchIntent(Intent intent) {
        Intent launchIntent = new Intent();

        launchIntent.addFlags(Intent.FLAG_ACTIVITY_NO_ANIMATION);
        launchIntent.setAction("android.intent.action.MAIN");
        launchIntent.addCategory("android.intent.category.LAUNCHER");
        launchIntent.setComponent(new ComponentName("eu.chainfire.dslrcontroller", "eu.chainfire.dslrcontroller.TimeLapseActivity"));

        launchIntent.putExtra("showcopyright", false);
        launchIntent.putExtra("restoreactivity", intent);

        return launchIntent;
    }

    /**
     * Same as the single-argument form, adding the bulb time in milliseconds that onCreate reads
     * into hdrBulbMs.
     */
    public static Intent createLaunchIntent(int hdrbulbms, Intent intent) {
        Intent launchIntent = createLaunchIntent(intent);
        launchIntent.putExtra("hdrbulbms", hdrbulbms);
        return launchIntent;
    }

    public void onCancelClick(View view) {
        exitWithRestore();
    }

    /**
     * Shows a numeric entry dialog pre-filled with initialValue. Only OK hands the text to
     * callback, through TimeInputDialogListener. Tapping outside does not dismiss it.
     */
    void showValueInput(String title, int initialValue, ValueCallback callback) {
        EditText editText = new EditText(this);
        editText.setText(String.valueOf(initialValue));
        editText.setInputType(InputType.TYPE_CLASS_NUMBER);
        editText.selectAll();

        createDialogBuilder(this)
            .setView(editText)
            .setTitle(title)
            .setPositiveButton(R.string.generic_ok, new TimeInputDialogListener(this, editText, callback))
            .setNegativeButton(R.string.generic_cancel, null)
            .show()
            .setCanceledOnTouchOutside(false);

    }

    /**
     * Receives property changes and state queries. startCapture passes it to TimeLapseManager only
     * for single shots, and onBackPressed asks it whether exit is allowed.
     */
    public ExtendedTimeLapseCallbacks callbacks = new TimeLapseController(this);

    @Override
    public void onOperationComplete(int rc, long operation) {
    }

    @Override
    public void onPropertyEvent(int sessionId, long code, long value, int count) {
        super.onPropertyEvent(sessionId, code, value, count);
        // Property codes go to the controller after the base class has handled the event.
        callbacks.onPropertyChanged(code);
    }

    @Override
    public void onObjectInfo(int rc, ObjectInfo oi) {
    }

    @Override
    public void onFrameReady(int operation, ImageFrame frame) {
        // Frames that arrive during capture are not used here; each one is released at once.
        if (frame != null) frame.release();
    }

    @Override
    public void onStatusChanged(int rc, boolean free, boolean slave) {
    }

    /**
     * Wraps the original restore intent in a fresh launch intent for this activity, so returning
     * here still leads back to the first caller. The "isrestoreintent" flag lets onCreate accept
     * the HDR extras.
     */
    final Intent createRestoreIntent() {
        Intent newIntent = createLaunchIntent(restoreIntent);
        newIntent.putExtra("isrestoreintent", true);
        return newIntent;
    }

    final void startCapture(int delay) {
        // Image review is on unless the preference is exactly "disabled". A missing preference
        // defaults to "0", which counts as on.
        boolean imageReview = !prefs.getString("imagereview", "0").equals("disabled");

        FlagGatedRunnable proceedAfterShotHandling = new FlagGatedRunnable(this, imageReview);
        TimeLapseErrorCallbackRunnable recoverAfterFollowShot = new TimeLapseErrorCallbackRunnable(this, proceedAfterShotHandling);
        TimeLapseErrorRunnable recoverAfterCapture = new TimeLapseErrorRunnable(this);

        // With silent shooting, the service callback is reset to this activity before capture, as
        // onSessionOpened also does.
        if(silentShooting) {
            connection.service.clearCallback();
            connection.service.setCallback(handler, this);
        }

        // sessionIds.get(0) assumes a session is open. The boolean argument is true for any HDR
        // shot type, and the controller callbacks are passed only when shotType is 0.
        new TimeLapseManager(connection).startCapture(
                sessionIds.get(0),
                handler,
                this,
                delay,
                shotType != 0,
                interval,
                shots,
                shotType,
                hdrBulbMs,
                hdrMode,
                hdrCenter,
                hdrStep,
                hdrShots,
                afMode,
                (shotType == 0 ? this.callbacks : null),
                proceedAfterShotHandling,
                recoverAfterFollowShot,
                recoverAfterCapture);
    }

    /**
     * Packs the shot type and HDR parameters into the restore intent, so ReviewActivity can
     * relaunch this activity with the same HDR setup. It then finishes this activity with
     * transitions suppressed.
     */
    final void startReview() {
        Intent newIntent = createRestoreIntent();
        newIntent.putExtra("tlshottype", shotType);
        newIntent.putExtra("hdrmode", hdrMode);
        newIntent.putExtra("hdrcenter", hdrCenter);
        newIntent.putExtra("hdrstep", hdrStep);
        newIntent.putExtra("hdrshots", hdrShots);
        newIntent.putExtra("hdrbulbms", hdrBulbMs);

        startActivity(ReviewActivity.createLaunchIntent(0, false, false, 0, null, newIntent));
        overridePendingTransition(0, 0);
        finish();
        overridePendingTransition(0, 0);
    }

    /**
     * Returns to the launching screen, if one was given, and finishes without animations.
     */
    private void exitWithRestore() {
        if (restoreIntent != null) {
            startActivity(restoreIntent);
            overridePendingTransition(0, 0);
        }
        finish();
        overridePendingTransition(0, 0);
    }

    private void updateLabels() {
        // Before a session has opened the views are not looked up yet; onSessionOpened shows the
        // labels then.
        if (intervalText == null) return;
        // The shots label shows the sequence length as interval times (shots - 1). For example,
        // 2000 ms and 100 shots give 198000 ms, because there is no wait after the last shot.
        intervalText.setText(String.format("Interval:\n%s", TimeLapseManager.formatDurationPrecise(interval)));
        shotsText.setText(String.format("Shots: %d\n%s", shots, TimeLapseManager.formatDurationPrecise(interval * (shots - 1))));
        afText.setText(String.format("Auto-Focus: %s", (afMode == 0 ? "None" : ((afMode == 1) ? "First shot" : "All shots"))));
        // An hdrMode outside 0..4 adds no mode name, leaving just the "Shot-Type" line and shot
        // count.
        if (shotType == 0) {
            typeText.setText("Shot-Type: Single");
        } else {
            String s = "Shot-Type: HDR/AEB\n";
            switch (hdrMode) {
                case 0: s += "Shutterspeed"; break;
                case 1: s += "Aperture"; break;
                case 2: s += "ISO"; break;
                case 3: s += "Bulb"; break;
                case 4: s += "ExpComp"; break;
            }
            s += (", " + String.valueOf(hdrShots) + " shots");
            typeText.setText(s);
        }

        // A button shows its background only while it can still change the value: interval above
        // 100, shots above 1, AF mode inside 0..2.
        minusInterval4.setBackgroundResource((interval > 100) ? R.drawable.buttonbg : 0);
        minusInterval3.setBackgroundResource((interval > 100) ? R.drawable.buttonbg : 0);
        minusInterval2.setBackgroundResource((interval > 100) ? R.drawable.buttonbg : 0);
        minusInterval.setBackgroundResource((interval > 100) ? R.drawable.buttonbg : 0);
        minusShots3.setBackgroundResource((shots > 1) ? R.drawable.buttonbg : 0);
        minusShots2.setBackgroundResource((shots > 1) ? R.drawable.buttonbg : 0);
        minusShots.setBackgroundResource((shots > 1) ? R.drawable.buttonbg : 0);
        minusAf.setBackgroundResource((afMode > 0) ? R.drawable.buttonbg : 0);
        plusAf.setBackgroundResource((afMode < 2) ? R.drawable.buttonbg : 0);
    }

    /**
     * Saves only interval, shot count and AF mode. The shot type and HDR values are not persisted
     * and come from intent extras instead.
     */
    private void savePreferences() {
        prefs
            .edit()
            .putInt("tl_interval", interval)
            .putInt("tl_shots", shots)
            .putInt("tl_af", afMode)
            .commit();
    }

    @Override
    public void onBackPressed() {
        // Back is ignored while the controller reports it is not ready.
        if (callbacks.isReady()) exitWithRestore();
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        // The window feature and flags are set before super.onCreate and setContentView, because
        // window features must be requested before content is added.
        requestWindowFeature(Window.FEATURE_NO_TITLE);
        getWindow().setFlags(WindowManager.LayoutParams.FLAG_FULLSCREEN, WindowManager.LayoutParams.FLAG_FULLSCREEN);
        overridePendingTransition(0, 0);

        super.onCreate(savedInstanceState);

        prefs = PreferenceManager.getDefaultSharedPreferences(this);

        interval = prefs.getInt("tl_interval", 2000);
        shots = prefs.getInt("tl_shots", 100);
        // The stored AF default is 1 (first shot), even though the field starts at 0.
        afMode = prefs.getInt("tl_af", 1);
        silentShooting = prefs.getString("silent_shooting", "disabled").equals("enabled");

        if ((this.getIntent() != null) && (this.getIntent().getExtras() != null)) {
            if (this.getIntent().getExtras().containsKey("restoreactivity")) {
                restoreIntent = (Intent)this.getIntent().getExtras().getParcelable("restoreactivity");
            }

            Bundle extras = this.getIntent().getExtras();
            // HDR parameters are taken only from an intent built by createRestoreIntent, and only
            // if all four keys are present. shotType then defaults to HDR (1) unless "tlshottype"
            // says otherwise.
            if (extras.containsKey("isrestoreintent")) {
                if (extras.containsKey("hdrmode") &&
                    extras.containsKey("hdrcenter") &&
                    extras.containsKey("hdrstep") &&
                    extras.containsKey("hdrshots")) {

                    shotType = 1;
                    if (extras.containsKey("tlshottype")) shotType = extras.getInt("tlshottype");

                    hdrMode = extras.getInt("hdrmode");
                    hdrCenter = extras.getInt("hdrcenter");
                    hdrStep = extras.getInt("hdrstep");
                    hdrShots = extras.getInt("hdrshots");
                }
            }

            // Read on every launch, not only restores, so createLaunchIntent(hdrbulbms, ...) can
            // set it.
            if (extras.containsKey("hdrbulbms")) {
                hdrBulbMs = extras.getInt("hdrbulbms");
            }
        }

        setContentView(R.layout.activity_timelapse);
    }

    @Override
    public boolean onSessionOpened(int sessionId) {
        boolean res = super.onSessionOpened(sessionId);

        // Views are looked up and labels drawn only when the base class accepts the session. Until
        // then updateLabels returns early.
        if (res) {
            // With silent shooting the service delivers callbacks to this activity through
            // handler. Otherwise any callback is cleared.
            if(silentShooting) {
                connection.service.setCallback(handler, this);
            } else {
                connection.service.clearCallback();
            }

            tlText = (TextView)findViewById(R.id.tl_text);

            timeLapseManager = new TimeLapseManager(connection);

            minusInterval4 = (ImageView)findViewById(R.id.image_minus_interval_4);
            minusInterval3 = (ImageView)findViewById(R.id.image_minus_interval_3);
            minusInterval2 = (ImageView)findViewById(R.id.image_minus_interval_2);
            minusInterval = (ImageView)findViewById(R.id.image_minus_interval);
            intervalText = (TextView)findViewById(R.id.text_interval);
            plusInterval = (ImageView)findViewById(R.id.image_plus_interval);
            plusInterval2 = (ImageView)findViewById(R.id.image_plus_interval_2);
            plusInterval3 = (ImageView)findViewById(R.id.image_plus_interval_3);
            plusInterval4 = (ImageView)findViewById(R.id.image_plus_interval_4);
            minusShots3 = (ImageView)findViewById(R.id.image_minus_shots_3);
            minusShots2 = (ImageView)findViewById(R.id.image_minus_shots_2);
            minusShots = (ImageView)findViewById(R.id.image_minus_shots);
            shotsText = (TextView)findViewById(R.id.text_shots);
            plusShots = (ImageView)findViewById(R.id.image_plus_shots);
            plusShots2 = (ImageView)findViewById(R.id.image_plus_shots_2);
            plusShots3 = (ImageView)findViewById(R.id.image_plus_shots_3);
            minusAf = (ImageView)findViewById(R.id.image_minus_af);
            afText = (TextView)findViewById(R.id.text_af);
            plusAf = (ImageView)findViewById(R.id.image_plus_af);
            singleTypeText = (TextView)findViewById(R.id.text_type_single);
            typeText = (TextView)findViewById(R.id.text_type);
            hdrTypeText = (TextView)findViewById(R.id.text_type_hdr);

            updateLabels();
        }

        return res;
    }

    public void onDOFClick(View v) {
        // Runs a depth preview with this activity as the callback target.
        new DepthPreviewTask(this).startPreview(handler, this);
    }

    public void onGoClick(View v) {
        // Asks whether to start now or after a delay. StartTimeDialogListener acts on the choice,
        // and Cancel goes to EmptyDialogListener.
        createDialogBuilder(this)
            .setTitle("Start time")
            .setItems(new CharSequence[] { "Now", "Delayed start" }, new StartTimeDialogListener(this))
            .setNegativeButton(R.string.generic_cancel, new EmptyDialogListener(this))
            .show()
            .setCanceledOnTouchOutside(false);
    }

    /**
     * Identifies the pressed button by view identity. A large minus step first snaps to the next
     * round value: for example, 90000 ms with the 60 s minus button becomes 60000, not max(100,
     * 30000). A large plus step first raises the value to its step size: for example, 400 ms with
     * the 1 s plus button becomes 1000. Shots follow the same pattern with a floor of 1.
     */
    public void onPlusMinusClick(View v) {
        if (v == minusInterval4) {
            if ((interval < 120000) && (interval > 60000)) {
                interval = 60000;
            } else {
                interval = Math.max(100, interval - 60000);
            }
        } else if (v == minusInterval3) {
            if ((interval < 20000) && (interval > 10000)) {
                interval = 10000;
            } else {
                interval = Math.max(100, interval - 10000);
            }
        } else if (v == minusInterval2) {
            if ((interval < 2000) && (interval > 1000)) {
                interval = 1000;
            } else {
                interval = Math.max(100, interval - 1000);
            }
        } else if (v == minusInterval) {
            interval = Math.max(100, interval - 100);
        } else if (v == plusInterval) {
            interval = interval + 100;
        } else if (v == plusInterval2) {
            if (interval < 1000) {
                interval = 1000;
            } else {
                interval = interval + 1000;
            }
        } else if (v == plusInterval3) {
            if (interval < 10000) {
                interval = 10000;
            } else {
                interval = interval + 10000;
            }
        } else if (v == plusInterval4) {
            if (interval < 60000) {
                interval = 60000;
            } else {
                interval = interval + 60000;
            }

        } else if (v == minusShots3) {
            if ((shots < 200) && (shots > 100)) {
                shots = 100;
            } else {
                shots = Math.max(1, shots - 100);
            }
        } else if (v == minusShots2) {
            if ((shots < 20) && (shots > 10)) {
                shots = 10;
            } else {
                shots = Math.max(1, shots - 10);
            }
        } else if (v == minusShots) {
            shots = Math.max(1, shots-1);
        } else if (v == plusShots) {
            shots = shots + 1;
        } else if (v == plusShots2) {
            if (shots < 10) {
                shots = 10;
            } else {
                shots = shots + 10;
            }
        } else if (v == plusShots3) {
            if (shots < 100) {
                shots = 100;
            } else {
                shots = shots + 100;
            }
        } else if (v == minusAf) {
            afMode = Math.max(0, afMode - 1);
        } else if (v == plusAf) {
            afMode = Math.min(2, afMode + 1);
        } else if (v == singleTypeText){
            shotType = 0;
        } else if (v == hdrTypeText){
            // Offers only the HDR modes the connected camera currently allows. An empty array
            // means none, and a message explains why.
            final int[] modes = ExposureController.getValidModesFor(connection);
            if (modes.length == 0) {
                showMessage("Camera is not set to M, Av or Tv mode, or ISO is set to auto", null);
            } else {
                CharSequence[] items = new CharSequence[modes.length];
                for (int i = 0; i < modes.length; i++) {
                    switch (modes[i]) {
                        case 0: items[i] = "Shutterspeed"; break;
                        case 1: items[i] = "Aperture"; break;
                        case 2: items[i] = "ISO"; break;
                        case 3: items[i] = "Bulb"; break;
                        case 4: items[i] = "Exposure Compensation"; break;
                    }
                }

                createDialogBuilder(this)
                    .setTitle("Select mode")
                    .setItems(items, new HdrModeDialogListener(this, modes))
                    .setNegativeButton("Cancel", null)
                    .show()
                    .setCanceledOnTouchOutside(false);
            }
        }
        // Runs after every click, including ones that change nothing, so preferences and labels
        // always match the fields.
        savePreferences();
        updateLabels();
    }

    /**
     * Resets interval and shots to their defaults and leaves the AF mode and shot type as they
     * are.
     */
    public void onResetClick(View v) {
        interval = 2000;
        shots = 100;
        savePreferences();
        updateLabels();
    }
}
