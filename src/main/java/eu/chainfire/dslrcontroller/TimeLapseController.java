/*
 * Drives the interactive time-lapse screen through ExtendedTimeLapseCallbacks. onStart binds the
 * views and wires the buttons. Progress callbacks become message text, received images become a
 * cropped preview, and exposure property changes become refreshed labels. Updates reach the views
 * through runOnUiThread, using MessageTextUpdater, LabelUpdater and ThumbnailUpdater. The active
 * flag brackets a run from onStart to onStop: outside it property changes are ignored, and inside
 * it isReady turns into a cancel request. All view fields stay null until onStart, so callbacks
 * that post view updates need onStart first.
 */
package eu.chainfire.dslrcontroller;

import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Canvas;
import android.graphics.Paint;
import android.graphics.Rect;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.TextView;

import eu.chainfire.libdslr.NativeFilters;
import eu.chainfire.libdslr.ObjectInfo;
import eu.chainfire.libdslr.Settings;

class TimeLapseController implements ExtendedTimeLapseCallbacks {
    final TimeLapseActivity activity;

    /**
     * Camera settings for shutter, aperture and ISO. They are null until loadSettings reads them
     * and are read again on each watched property change during a run.
     */
    Settings shutterSetting;
    Settings apertureSetting;
    Settings isoSetting;

    private ViewGroup setupPanel;
    private ViewGroup interactivePanel;
    TextView messageText;
    ImageView thumbnailView;

    ViewGroup shutterAdjustPanel;
    ViewGroup apertureAdjustPanel;
    ViewGroup isoAdjustPanel;

    TextView shutterText;
    TextView apertureText;
    TextView isoText;

    ImageView minusShutterButton;
    ImageView plusShutterButton;
    ImageView minusApertureButton;
    ImageView plusApertureButton;
    ImageView minusIsoButton;
    ImageView plusIsoButton;

    TextView cancelButton;

    /**
     * Set only by adjustments of setting code 0xd103. While non-null, adjustRestoredValue returns
     * it in place of its argument.
     */
    private Long lastValue;

    /**
     * Set true by LabelUpdater once ISO reads 0, which keeps the ISO panel hidden for the rest of
     * the run.
     */
    boolean isoAuto;
    /**
     * Set by the cancel button, or by isReady during a run, and reported through isCancelled;
     * onStart clears it for each new run.
     */
    boolean cancelRequested;

    /**
     * True from onStart until onStop. It keeps onStart from rebinding and gates onPropertyChanged
     * and isReady.
     */
    private boolean active;

    private View.OnClickListener clickListener;

    TimeLapseController(TimeLapseActivity activity) {
        this.activity = activity;

        shutterSetting = null;
        apertureSetting = null;
        isoSetting = null;

        setupPanel = null;
        interactivePanel = null;
        messageText = null;
        thumbnailView = null;

        shutterAdjustPanel = null;
        apertureAdjustPanel = null;
        isoAdjustPanel = null;

        shutterText = null;
        apertureText = null;
        isoText = null;

        minusShutterButton = null;
        plusShutterButton = null;
        minusApertureButton = null;
        plusApertureButton = null;
        minusIsoButton = null;
        plusIsoButton = null;
        cancelButton = null;

        lastValue = null;

        isoAuto = false;
        cancelRequested = false;

        active = false;

        clickListener = new AdjustClickListener(this);
    }

    /**
     * Steps the setting to its next or previous value and writes it to the camera. When the step
     * gives null, nothing is sent.
     */
    void applyAdjustment(Settings setting, boolean up) {
        Long valueNext = up ? setting.nextValue(false) : setting.previousValue(false);
        if (valueNext != null) {
            // Only ISO adjustments are remembered, so that adjustRestoredValue returns the chosen
            // ISO instead of the value it is given.
            if (setting.code == 0xd103) {
                lastValue = valueNext;
            }
            activity.connection.service.setProperty(setting.code, valueNext);
        }
    }

    private void showMessage(String message) {
        activity.runOnUiThread(new MessageTextUpdater(this, message));
    }

    /**
     * These decimal codes equal the hex codes used elsewhere: 53506 is 0xd102, 53505 is 0xd101 and
     * 53507 is 0xd103.
     */
    private void loadSettings() {
        shutterSetting = activity.connection.service.readValue(53506);
        apertureSetting = activity.connection.service.readValue(53505);
        isoSetting = activity.connection.service.readValue(53507);
    }

    /**
     * Reads the settings only if one is still missing, then posts LabelUpdater, so this may be
     * called from any thread.
     */
    private void updateLabels() {
        if ((shutterSetting == null) || (apertureSetting == null) || (isoSetting == null)) {
            loadSettings();
        }

        activity.runOnUiThread(new LabelUpdater(this));
    }

    @Override
    public void onWaitingToStart(int startTime, int remaining) {
        showMessage(
            "Starting at: " + String.valueOf(startTime) + "\n" +
            "Remaining: " + TimeLapseManager.formatSeconds(remaining) + "\n" +
            ("Waiting ...")
        );
    }

    @Override
    public void onCapturing(int shot, int shots, int time, int strobeRecharge) {
        String message =
            "Shot " + String.valueOf(shot) + " of " + String.valueOf(shots) + " ...\n"
            + "Approximate time remaining: " + TimeLapseManager.formatDurationPrecise(time) + "\n"
        ;
        // The recharge line is left out for the last shots. With shots 10, it appears only while
        // shot is 8 or less.
        if ((strobeRecharge > 0) && (shot < (shots - 1))) {
            message = message
                + "Strobe recharge: "
                + String.valueOf(strobeRecharge)
                + " seconds"
                + '\n'
            ;
        }
        message = message + "Capturing ...";
        showMessage(message);
    }

    @Override
    public void onWaiting(int shot, int shots, int waitTime, int remaining, int strobeRecharge) {
        String message =
            "Shot " + String.valueOf(shot) + " of " + String.valueOf(shots) + " ...\n"
            + "Approximate time remaining: " + TimeLapseManager.formatDurationPrecise(remaining) + "\n"
        ;
        if ((strobeRecharge > 0) && (shot < (shots - 1))) {
            message = message
                + "Strobe recharge: "
                + String.valueOf(strobeRecharge)
                + " seconds"
                + '\n'
            ;
        }
        message = message + "Waiting ... " + TimeLapseManager.formatDurationPrecise(waitTime);
        showMessage(message);
    }

    @Override
    public void onFileReceived(int shot, ObjectInfo oi) {
        // A null result from readBytes leaves the thumbnail unchanged.
        byte[] b = activity.connection.service.readBytes(oi);
        if (b != null) {
            Bitmap bmp = null;
            try {
                bmp = BitmapFactory.decodeByteArray(b, 0, b.length);
                int w = bmp.getWidth();
                // Crops the middle band to 16:9 at full width. A 1920x1280 image gives h 1080 and
                // offset o 100, so rows 100 to 1179 are copied.
                int h = (int)((float)w / 16f * 9f);
                int o = (bmp.getHeight() - h) / 2;

                // Crop the center to 16:9
                Bitmap bmp2 = Bitmap.createBitmap(w, h, Bitmap.Config.ARGB_8888);
                Canvas c = new Canvas(bmp2);
                c.drawBitmap(bmp, new Rect(0, o, w, o + h), new Rect(0, 0, w, h), new Paint());
                NativeFilters.filterReview(bmp2, 0);
                bmp = bmp2;
            } catch (Exception e) {
                bmp = null;
            }
            activity.runOnUiThread(new ThumbnailUpdater(this, bmp));
        }
    }

    @Override
    public void onPropertyChanged(long code) {
        // Only the three exposure codes refresh the labels, and only during a run. loadSettings
        // reads all three again first, because updateLabels skips reading once the settings are
        // set.
        if (active && ((code == 0xd102) || (code == 0xd101) || (code == 0xd103))) {
            loadSettings();
            updateLabels();
        }
    }

    /**
     * Returns true only when no run is active. During a run, the call requests cancellation and
     * answers false.
     */
    @Override
    public boolean isReady() {
        if (active) {
            cancelRequested = true;
            return false;
        }
        return true;
    }

    @Override
    public long adjustRestoredValue(long value) {
        return lastValue == null ? value : lastValue;
    }

    @Override
    public void onStart() {
        // A repeated onStart before onStop does nothing; the views are looked up here because
        // every view field starts null.
        if (!active) {
            isoAuto = false;
            // Clearing lastValue keeps an ISO choice from an earlier run out of this run's
            // adjustRestoredValue.
            lastValue = null;
            cancelRequested = false;
            active = true;

            setupPanel = (ViewGroup)activity.findViewById(R.id.tl_setup);
            interactivePanel = (ViewGroup)activity.findViewById(R.id.tl_interactive);
            thumbnailView = (ImageView)activity.findViewById(R.id.tl_thumbnail);
            messageText = (TextView)activity.findViewById(R.id.tl_message);

            shutterAdjustPanel = (ViewGroup)activity.findViewById(R.id.tl_shutter_adjust);
            apertureAdjustPanel = (ViewGroup)activity.findViewById(R.id.tl_aperture_adjust);
            isoAdjustPanel = (ViewGroup)activity.findViewById(R.id.tl_iso_adjust);

            shutterText = (TextView)activity.findViewById(R.id.text_shutter);
            apertureText = (TextView)activity.findViewById(R.id.text_aperture);
            isoText = (TextView)activity.findViewById(R.id.text_iso);

            minusShutterButton = (ImageView)activity.findViewById(R.id.image_minus_shutter);
            plusShutterButton = (ImageView)activity.findViewById(R.id.image_plus_shutter);
            minusApertureButton = (ImageView)activity.findViewById(R.id.image_minus_aperture);
            plusApertureButton = (ImageView)activity.findViewById(R.id.image_plus_aperture);
            minusIsoButton = (ImageView)activity.findViewById(R.id.image_minus_iso);
            plusIsoButton = (ImageView)activity.findViewById(R.id.image_plus_iso);
            cancelButton = (TextView)activity.findViewById(R.id.tl_button_cancel_2);

            minusShutterButton.setOnClickListener(clickListener);
            plusShutterButton.setOnClickListener(clickListener);

            minusApertureButton.setOnClickListener(clickListener);
            plusApertureButton.setOnClickListener(clickListener);

            minusIsoButton.setOnClickListener(clickListener);
            plusIsoButton.setOnClickListener(clickListener);

            cancelButton.setOnClickListener(clickListener);

            // This must follow the view lookups, since the posted LabelUpdater writes to those
            // views.
            updateLabels();
            thumbnailView.setImageResource(R.drawable.thumb_loading_big);
            messageText.setText("");

            setupPanel.setVisibility(View.GONE);
            interactivePanel.setVisibility(View.VISIBLE);
        }
    }

    @Override
    public void onFinish() {
        showMessage("Waiting for files to be saved ...");
    }

    @Override
    public void onStop() {
        // Requires a prior onStart, which binds both panels. Called on the capture task's worker
        // thread, so the panels are switched on the UI thread.
        activity.runOnUiThread(() -> {
            interactivePanel.setVisibility(View.GONE);
            setupPanel.setVisibility(View.VISIBLE);
        });

        // Cleared at once, while the panel switch happens later on the UI thread, so
        // onPropertyChanged stops refreshing labels from this point.
        active = false;
    }

    @Override
    public boolean isCancelled() {
        return cancelRequested;
    }
}
