/*
 * Runs the main camera screen. Once a PTP session opens, it turns the camera's property, capture,
 * object and focus events into option buttons, slider arrays and overlay state, starts live view,
 * and shows rendered frames while rotating their buffers. Input arrives through many small
 * listener classes that read and write this activity's package-visible fields directly, so those
 * fields are the state they all share. loadPreferences reads every preference for a null key and
 * only the named one otherwise, pushing the value to the camera service when connected. Other
 * screens replace this one and receive a restore intent that leads back here.
 */
package eu.chainfire.dslrcontroller;

import android.content.Intent;
import android.content.SharedPreferences;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Rect;
import android.os.Bundle;
import android.preference.PreferenceManager;
import android.view.View;
import android.view.Window;
import android.widget.EditText;
import android.widget.GridView;
import android.widget.ImageView;
import android.widget.ListView;
import android.widget.TextView;

import com.android.vending.licensing.LicenseChecker;

import eu.chainfire.libdslr.CameraBinder;
import eu.chainfire.libdslr.ConnectionMode;
import eu.chainfire.libdslr.DeviceInfo;
import eu.chainfire.libdslr.FocusRegion;
import eu.chainfire.libdslr.FocusState;
import eu.chainfire.libdslr.ModeListener;
import eu.chainfire.libdslr.NativeFilters;
import eu.chainfire.libdslr.ObjectInfo;
import eu.chainfire.libdslr.PTPActivity;
import eu.chainfire.libdslr.Settings;
import eu.chainfire.libdslr.ValueFormatter;

import java.util.ArrayList;
import java.util.Timer;
import java.util.concurrent.ArrayBlockingQueue;

/**
 * The main screen: live view with its overlays, the camera's settings as option buttons, focus,
 * shooting and the settings menu.
 */
public class LiveViewActivity extends PTPActivity implements ModeListener {
    /** Licence state: null until the check has answered */
    public static Boolean licensed = null;
    /**
     * Created only while licensed is still null; onCleanup releases it and sets it back to null.
     */
    LicenseChecker licenseChecker = null;

    /** Background of option buttons whose value cannot be changed */
    static int disabledButtonColor = 0xFF602020;

    /**
     * Set in onCreate before any other code reads a preference.
     */
    SharedPreferences prefs = null;
    /**
     * Kept in a field because SharedPreferences does not hold a strong reference to its listeners;
     * it is registered at the end of onCreate and unregistered in onCleanup.
     */
    private final SharedPreferences.OnSharedPreferenceChangeListener preferenceListener = new LiveViewPreferenceListener(this);

    // views
    ImageView liveViewImage = null;
    View levelView = null;
    View focusControlsLayout = null;
    View focusPullControlsLayout = null;
    View.OnTouchListener liveViewTouchListener = null;
    private ListView settingsList = null;
    private GridView optionsGrid = null;
    private TextView elapsedText = null;

    // rendering
    Bitmap.Config bitmapConfig = Bitmap.Config.RGB_565;
    /** Live view frames per second: 15, 24 or 30 */
    int frameLimit = 15;
    /**
     * setFullscreen always makes this the opposite of fullscreen.
     */
    boolean controlsExpanded = true;
    boolean fullscreen = false;
    boolean flashAvailable = false;
    boolean holdingCapture = false;
    boolean focusModeFlag = false;
    boolean focusFrameActive = false;
    boolean fitCenter = false;
    boolean mirrorHorizontal = false;
    boolean mirrorVertical = false;
    boolean levelGridEnabled = false;
    float overlayScale = 1.0f;
    float fitScale = 1.0f;
    int renderWidth = 0, renderHeight = 0;
    int viewWidth = 0, viewHeight = 0;
    int sourceWidth = 0, sourceHeight = 0;
    int previewWidth = 0, previewHeight = 0;
    int frameWidth = 0, frameHeight = 0;
    int gridMode = 0;
    int histogramMode = 0;
    int histogramScale = 1;
    /**
     * 0 none, 1 contrast, 2 peaking, 3 luminance, 4 channel, 5 exposure, as loadPreferences maps
     * the filter preference.
     */
    int filterType = 0;
    /**
     * MASK_24 unless the filter name ends in a colour suffix, as mapped in loadPreferences.
     */
    int filterColor = 0;
    /**
     * Render tasks in flight; startLiveView sets it to null and onFrameReady removes each finished
     * task.
     */
    ArrayBlockingQueue frameQueue = null;
    /**
     * Set to null by startLiveView, and by checkMemoryLimit when the heap runs low.
     */
    LiveViewState[] frameBuffers = null;
    /** The buffer whose frame is on screen; no frame is decoded into it until the next one is shown */
    LiveViewState shownBuffers = null;
    int frameCounter = 0;
    /**
     * Ten entries, zeroed together with the counters by initializeCapture.
     */
    long[] timeHistory = new long[10];
    long lastCameraTime = 0;

    // focus
    boolean afEnabled = true;
    /**
     * True only for afmode values 2 and 3, set from 0xd1ba property events.
     */
    boolean afModeOn = true;
    boolean mfModeOn = false;
    boolean manualFocus = false;
    boolean remoteManual = false;
    boolean touchHeld = false;
    boolean liveViewActive = false;
    boolean focusLocked = false;
    /**
     * Set by onModeChanged: true while focus is locked and no result has arrived yet.
     */
    boolean focusing = false;
    FocusState focusState = FocusState.None;
    int focusedAreaIndex = -1;
    float focusX = 0f, focusY = 0f;
    long touchDownTime = 0;
    FocusRegion[] focusAreas = null;
    /**
     * Copied into focusAreas on every rendered frame, so the areas used change only at frame
     * boundaries.
     */
    FocusRegion[] focusAreasCache = null;
    Rect previewRect = null;
    Rect focusFrameRect = null;
    Rect focusRegion = null;
    int liveViewZoom = 1;
    /**
     * 1 to 3, set by setFocusStepIndicator; FocusPullTask drives the lens by this step, negated
     * for the backward pull button.
     */
    int focusStep = 1;
    /**
     * Counts pull steps, plus or minus one per drive whatever the step size, so it is not in lens
     * units.
     */
    int focusPosition = 0;
    int focusPresetA = 0, focusPresetB = 0;
    /**
     * A preset step of 0 means that preset is not stored; startFocusBracketing offers A or B only
     * when its step is nonzero.
     */
    int focusPresetAStep = 0, focusPresetBStep = 0;
    /**
     * Milliseconds that FocusPullTask sleeps between drives; comes from the focus_pull preference,
     * 150 when unset.
     */
    int focusPullDelay = 150;
    /**
     * At most one runs: a new touch, a release and onCleanup each cancel the task held here.
     */
    FocusPullTask focusPullTask = null;
    TextView pullAText = null, pullBText = null;
    View pullBackwardImage = null;
    View focusSfBackwardImage = null, focusFBackwardImage = null, focusBackwardImage = null;
    View focusForwardImage = null, focusFForwardImage = null, focusSfForwardImage = null;

    // shooting
    boolean captureBusy = false;
    boolean captureAborted = false;
    boolean captureFailed = false;
    boolean capturing = false;
    /**
     * 0 means no capture is being timed; onCaptureStateChanged keeps a nonzero value, so the time
     * of the button press wins.
     */
    long captureStartTime = 0;
    boolean continuousShooting = false;
    boolean continuousButtonHold = false;
    boolean bulbButtonHold = false;
    ConnectionMode storageLocation = ConnectionMode.CAMERA;
    /** The running capture has added a file, to review when it is done */
    boolean reviewPending = false;

    // properties and overlays
    /** The option buttons, one per camera property shown */
    ArrayList<OptionButton> optionButtons = new ArrayList<OptionButton>();
    /**
     * Kept only so isBulbMode can read the AE mode's current value.
     */
    private OptionButton aeModeButton = null;
    boolean eosMode = true;
    /**
     * True while the settings list or the options grid is shown; it blocks focus step long clicks,
     * and back then closes the overlay instead of asking to exit.
     */
    boolean overlayVisible = false;
    boolean expCompAvailable = false;
    boolean flashCompAvailable = false;
    boolean flashCompOn = false;
    float overlayExpComp = 0f;
    float overlayBracket = 0f;
    /**
     * The three overlay fields are read back by the expcomp, bracket and flash value listeners, so
     * each redraw combines all three.
     */
    int overlayLayer = 0;
    View expCompSwypeText = null, bracketSwypeText = null, flashCompSwypeText = null;
    /**
     * Position of the camera's current value in the matching values array, or 0 when the value is
     * not listed.
     */
    int expCompIndex = 0, bracketIndex = 0, flashCompIndex = 0;
    long[] expCompValues = new long[0], bracketValues = new long[0], flashCompValues = new long[0];
    /**
     * True when the camera offered at least one value for that property.
     */
    boolean expCompEnabled = false, bracketEnabled = false, flashCompEnabled = false;
    ImageView expCompSelectorImage = null, flashCompSelectorImage = null;
    private final ExpCompDraw expCompDraw = new ExpCompDraw();

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        // Window features must be requested before content is set, so this comes ahead of
        // setContentView.
        requestWindowFeature(Window.FEATURE_NO_TITLE);
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_liveview);
        prefs = PreferenceManager.getDefaultSharedPreferences(this);

        // The check answers later on the main thread; until then the screen works as usual.
        if (licensed == null) {
            licenseChecker = new LicenseChecker(this);
            licenseChecker.checkAccess(new LicenseCallback(this));
        }

        liveViewImage = (ImageView)findViewById(R.id.liveview_image);
        levelView = findViewById(R.id.liveview_level);
        focusControlsLayout = findViewById(R.id.liveview_top_bar);
        focusPullControlsLayout = findViewById(R.id.liveview_bottom_bar);
        settingsList = (ListView)findViewById(R.id.liveview_settings);
        optionsGrid = (GridView)findViewById(R.id.liveview_options);
        elapsedText = (TextView)findViewById(R.id.liveview_elapsed);
        pullAText = (TextView)findViewById(R.id.focus_pull_a);
        pullBText = (TextView)findViewById(R.id.focus_pull_b);
        pullBackwardImage = findViewById(R.id.focus_pull_backward);
        focusSfBackwardImage = findViewById(R.id.focus_sf_backward);
        focusFBackwardImage = findViewById(R.id.focus_f_backward);
        focusBackwardImage = findViewById(R.id.focus_backward);
        focusForwardImage = findViewById(R.id.focus_forward);
        focusFForwardImage = findViewById(R.id.focus_f_forward);
        focusSfForwardImage = findViewById(R.id.focus_sf_forward);
        expCompSwypeText = findViewById(R.id.expcomp_swype);
        bracketSwypeText = findViewById(R.id.bracket_swype);
        flashCompSwypeText = findViewById(R.id.flashcomp_swype);
        expCompSelectorImage = (ImageView)findViewById(R.id.expcomp_selector);
        flashCompSelectorImage = (ImageView)findViewById(R.id.flashcomp_selector);

        liveViewTouchListener = new FocusTouchListener(this);
        liveViewImage.setOnTouchListener(liveViewTouchListener);
        findViewById(R.id.button_shutter).setOnTouchListener(new ShutterTouchListener(this));
        findViewById(R.id.button_video).setOnTouchListener(new VideoTouchListener(this));
        findViewById(R.id.button_settings).setOnClickListener(v -> showSettingsMenu());
        // grid modes 1..8 and histogram modes 1..2 as the renderer draws them, then off
        findViewById(R.id.button_grid).setOnClickListener(v -> gridMode = (gridMode + 1) % 9);
        findViewById(R.id.button_histogram).setOnClickListener(v -> histogramMode = (histogramMode + 1) % 3);
        // One listener serves both pull buttons and tells them apart by comparing the view with
        // pullBackwardImage.
        FocusPullTouchListener pull = new FocusPullTouchListener(this);
        pullBackwardImage.setOnTouchListener(pull);
        findViewById(R.id.focus_pull_forward).setOnTouchListener(pull);
        // One long-click listener serves all six step buttons and compares the view to pick step
        // 1, 2 or 3.
        FocusStepLongClickListener step = new FocusStepLongClickListener(this);
        for (View v : new View[] { focusSfBackwardImage, focusFBackwardImage, focusBackwardImage, focusForwardImage, focusFForwardImage, focusSfForwardImage }) {
            v.setOnLongClickListener(step);
        }
        SlotLongClickListener slot = new SlotLongClickListener(this);
        pullAText.setOnLongClickListener(slot);
        pullBText.setOnLongClickListener(slot);
        SliderTouchListener slider = new SliderTouchListener(this);
        expCompSwypeText.setOnTouchListener(slider);
        bracketSwypeText.setOnTouchListener(slider);
        flashCompSwypeText.setOnTouchListener(slider);
        settingsList.setAdapter(new ConfigAdapter(this));
        settingsList.setOnItemClickListener(new SettingItemClickListener(this));

        // Shared by every option button; addButton tags each view with its button so these
        // listeners can map a view back to its button.
        ControlLongClickListener control = new ControlLongClickListener(this);
        PropertyEnumClickListener open = new PropertyEnumClickListener(this);
        // The codes are the camera property codes that onPropertyEvent matches. Only the expcomp,
        // bracket and flash buttons get value listeners, and those redraw the exposure overlay.
        aeModeButton = addButton(new OptionButton(this, "aemode", 0xd105, R.id.option_aemode, "button_aemode_", false, true, null), control, open);
        addButton(new OptionButton(this, "shutter", 0xd102, R.id.option_shutter, null, true, true, null), control, open);
        addButton(new OptionButton(this, "aperture", 0xd101, R.id.option_aperture, null, true, true, null), control, open);
        addButton(new OptionButton(this, "iso", 0xd103, R.id.option_iso, null, true, true, null), control, open);
        addButton(new OptionButton(this, "expcomp", 0xd104, R.id.option_expcomp, null, true, true, new ExpCompValueListener(this)), control, open);
        addButton(new OptionButton(this, "bracket", 0xd1d9, R.id.option_bracket, null, false, true, new BracketValueListener(this)), control, open);
        addButton(new OptionButton(this, "flash", 0xd1df, R.id.option_flash, null, false, true, new FlashValueListener(this)), control, open);
        addButton(new OptionButton(this, "wb", 0xd109, R.id.option_wb, null, false, true, null), control, open);
        addButton(new OptionButton(this, "afmode", 0xd1ba, R.id.option_afmode, null, false, true, null), control, open);

        // Reads every preference; each connection push inside is skipped because no session is
        // open yet.
        loadPreferences(null);
        prefs.registerOnSharedPreferenceChangeListener(preferenceListener);
        // Marks the buttons of the default step 1; it needs the step views found above.
        setFocusStepIndicator(focusStep);
    }

    /**
     * Adds the button to optionButtons so property events reach it, and tags its view with it so
     * the click and long-click listeners can find the button from the view.
     */
    private OptionButton addButton(OptionButton button, ControlLongClickListener control, PropertyEnumClickListener open) {
        optionButtons.add(button);
        View v = button.getView();
        v.setOnLongClickListener(control);
        v.setTag(button);
        v.setOnClickListener(open);
        return button;
    }

    @Override
    protected void onCleanup() {
        prefs.unregisterOnSharedPreferenceChangeListener(preferenceListener);
        if (licenseChecker != null) {
            licenseChecker.onDestroy();
            licenseChecker = null;
        }
        // cancel(false) lets a drive in progress finish; the task's loop exits at its next
        // isCancelled check.
        if (focusPullTask != null) focusPullTask.cancel(false);
    }

    @Override
    public void onBackPressed() {
        // Back first closes any open overlay; only when none is shown does it ask before
        // finishing.
        if (overlayVisible) {
            hideOverlays();
        } else {
            createDialogBuilder(this)
                    .setMessage(R.string.liveview_exit)
                    .setPositiveButton(R.string.generic_ok, new FinishDialogListener(this))
                    .setNegativeButton(R.string.generic_cancel, null)
                    .show();
        }
    }

    // ---------------------------------------------------------------------------------------------
    // session
    // ---------------------------------------------------------------------------------------------

    @Override
    public boolean onSessionOpened(int sessionId) {
        // If the base class refuses the session, setup stops here and the same false is returned.
        if (!super.onSessionOpened(sessionId)) return false;
        CameraBinder binder = connection.service;
        binder.addListener(sessionId, handler, (ModeListener)this);
        // Storage mode and local folder come from state that loadPreferences read in onCreate.
        binder.setConnectionMode(storageLocation);
        binder.setActiveDirectory(binder.findDirectory(prefs.getString("storage_location_local", null)));
        // transferred files go to the gallery unless the setting is disabled (only the flag, no rescan)
        binder.rescanMedia(!"disabled".equals(prefs.getString("gallery", "enabled")), false, null, null);
        // Live view starts unless STARTUPLIVEVIEW is exactly "disabled"; an unset or other value
        // counts as enabled.
        if (!"disabled".equals(prefs.getString("STARTUPLIVEVIEW", "enabled"))) startLiveView();
        // Enables the option buttons now that a connection exists.
        refreshControls();
        return true;
    }

    private void startLiveView() {
        // Queue and buffers from any earlier run are dropped so frames start fresh; bitmap config
        // and frame rate are pushed before the frame callback is set.
        frameQueue = null;
        frameBuffers = null;
        connection.service.setBitmapConfig(bitmapConfig);
        connection.service.setFrameRate(frameLimit);
        connection.service.setCallback(handler, new ImageReceivedListener(this));
        liveViewActive = true;
    }

    /** Camera property event: updates the option buttons showing that property */
    @Override
    public void onPropertyEvent(int sessionId, long code, long value, int count) {
        for (OptionButton b : optionButtons) {
            if (b.code == code) {
                b.update(value, count);
                // Every button whose code matches is updated, and any selection on it is cleared.
                b.setSelected(false);
            }
        }
        // the sliders move through the values the camera allows for its property
        if ((code == 0xd104) || (code == 0xd1d9) || (code == 0xd1df)) {
            // The allowed values are read back from the service; null settings give an empty
            // array, which disables that slider.
            Settings s = connection.service.readValue(code);
            long[] values = (s != null) ? s.options : new long[0];
            int index = 0;
            // The last match wins, and 0 is used when the value is not listed: value 6 in [0, 3,
            // 6] gives index 2.
            for (int i = 0; i < values.length; i++) if (values[i] == value) index = i;
            if (code == 0xd104) {
                expCompValues = values;
                expCompIndex = index;
                expCompEnabled = values.length > 0;
            } else if (code == 0xd1d9) {
                bracketValues = values;
                bracketIndex = index;
                bracketEnabled = values.length > 0;
            } else {
                flashCompValues = values;
                flashCompIndex = index;
                flashCompEnabled = values.length > 0;
            }
        }
        if (code == 0xd1ba) afModeOn = (value == 2) || (value == 3);   // face and zone AF pick one of the camera's regions
        if (code == 0xd106) continuousShooting = (value == 1) || (value == 4) || (value == 5) || (value == 20);   // drive mode C, CHS, SC
    }

    @Override
    public void onCaptureStateChanged(int sessionId, boolean active, boolean failed) {
        capturing = active;
        captureBusy = active;
        if (active) {
            // A start time already set by pressCaptureButton or startVideoRecording is kept.
            if (captureStartTime == 0) captureStartTime = System.currentTimeMillis();
            handler.post(new ElapsedTimeRunnable(this));
        } else {
            // A failed capture also drops the held button, so isCapturing turns false.
            if (failed) holdingCapture = false;
            captureFailed = failed;
            captureStartTime = 0;
            updateElapsedTime(-1, -1);
            // Review opens only when a file arrived during this capture and the capture did not
            // fail; the flag is cleared either way, so the next capture starts clean.
            if (reviewPending && !failed) showShotReview();
            reviewPending = false;
        }
    }

    /** A new file on the camera: one that comes while this screen shoots is reviewed when the shot is done */
    @Override
    public void onObjectAdded(int sessionId, ObjectInfo objectInfo) {
        // Files that arrive while no capture is busy are ignored.
        if ((objectInfo != null) && captureBusy) reviewPending = true;
    }

    /** Focus state: whether focus is locked, and the last result */
    @Override
    public void onModeChanged(int sessionId, boolean locked, FocusState state) {
        focusLocked = locked;
        focusState = state;
        // A lock that already has a result does not count as focusing.
        focusing = locked && (state == FocusState.None);
    }

    // ---------------------------------------------------------------------------------------------
    // live view frames
    // ---------------------------------------------------------------------------------------------

    void initializeCapture() {
        frameCounter = 0;
        lastCameraTime = 0;
        for (int i = 0; i < timeHistory.length; i++) timeHistory[i] = 0;
    }

    /** Asks the session for the next frame */
    void requestFrame() {
        // Does nothing when not connected.
        if (isConnected()) connection.service.requestNextFrame();
    }

    Bitmap decodeJpeg(byte[] data, int offset, int length, Bitmap reuse, byte[] buffer, boolean halfSize) {
        BitmapFactory.Options opts = new BitmapFactory.Options();
        // inBitmap lets the decode reuse the given bitmap's memory, and inTempStorage lends the
        // caller's buffer as scratch space. inSampleSize 2 halves each side, so 1024x680 decodes
        // to 512x340.
        opts.inPreferredConfig = bitmapConfig;
        opts.inMutable = true;
        opts.inBitmap = reuse;
        opts.inTempStorage = buffer;
        opts.inSampleSize = halfSize ? 2 : 1;
        try {
            // A decode that fails without an exception also gives null, since decodeByteArray
            // returns null for data it cannot decode.
            return BitmapFactory.decodeByteArray(data, offset, length, opts);
        } catch (IllegalArgumentException e) {
            // the bitmap to reuse does not fit this frame
            return null;
        }
    }

    /** A rendered frame: shown, and its slot in the queue freed; the buffer shown before it is free again */
    void onFrameReady(LiveViewRenderTask task, Bitmap bitmap) {
        // The task leaves the in-flight queue whether or not it produced a bitmap.
        if (frameQueue != null) frameQueue.remove(task);
        // With a new bitmap, the buffers shown before are freed and this task's buffers become the
        // shown ones. Without a bitmap, this task's buffers are freed at once and the screen keeps
        // its old frame.
        LiveViewState free = (bitmap != null) ? shownBuffers : task.buffers;
        if (bitmap != null) shownBuffers = task.buffers;
        // free is null when nothing has been shown yet, as on the first frame.
        if (free != null) {
            free.setVisible(true);
            free.setEnabled(true);
        }
        // Focus areas switch on every frame, even one that failed to decode.
        focusAreas = focusAreasCache;
        if (bitmap != null) {
            // The preview size follows the decoded bitmap, so a half-size decode halves it.
            previewWidth = bitmap.getWidth();
            previewHeight = bitmap.getHeight();
            liveViewImage.setImageBitmap(bitmap);
        }
    }

    boolean isFocusFrameMode(int mode) {
        return (mode == 1) || (mode == 2);
    }

    boolean isAllowedMode(int mode) {
        // Both ends are included: 1 and 5 pass, 0 and 6 do not.
        return (mode >= 1) && (mode <= 5);
    }

    void setRectBounds(Rect r, int left, int top, int right, int bottom) {
        r.set(left, top, right, bottom);
    }

    void offsetRect(Rect r, int dx, int dy) {
        r.offset(dx, dy);
    }

    void scaleRect(Rect r, float sx, float sy) {
        // Scales around the origin and truncates each edge: (10,10,30,30) scaled by 1.5 gives
        // (15,15,45,45).
        r.set((int)(r.left * sx), (int)(r.top * sy), (int)(r.right * sx), (int)(r.bottom * sy));
    }

    /** Scales around the centre; inverse divides instead of multiplies */
    void scaleRectCentered(Rect r, float sx, float sy, boolean inverse) {
        // With inverse, a factor of 2 halves: a rect 100 wide centred at 50 becomes 50 wide, from
        // 25 to 75.
        if (inverse) {
            sx = 1f / sx;
            sy = 1f / sy;
        }
        float cx = r.exactCenterX(), cy = r.exactCenterY();
        float hw = r.width() * sx / 2f, hh = r.height() * sy / 2f;
        r.set((int)(cx - hw), (int)(cy - hh), (int)(cx + hw), (int)(cy + hh));
    }

    void mirrorRectHorizontally(Rect r, int width) {
        // Flips within the given width: left 10 and right 30 in width 100 become left 70 and right
        // 90.
        r.set(width - r.right, r.top, width - r.left, r.bottom);
    }

    void mirrorRectVertically(Rect r, int height) {
        // Same flip as above, along the height.
        r.set(r.left, height - r.bottom, r.right, height - r.top);
    }

    /** Night mode: the whole screen in red */
    void applyNightMode() {
        // Reads NIGHTMODE on each call; an unset value counts as false.
        delegate.setDimmed(prefs.getBoolean("NIGHTMODE", false));
    }

    // ---------------------------------------------------------------------------------------------
    // focus
    // ---------------------------------------------------------------------------------------------

    void setFocusHeld(boolean held) {
        // Nothing is sent without a connection, whichever way held points.
        if (!isConnected()) return;
        if (held) {
            connection.service.beginHalfPress();
        } else {
            connection.service.endHalfPress();
        }
    }

    /** Selects the focus step (1 small, 2 medium, 3 large) and marks its buttons */
    void setFocusStepIndicator(int step) {
        focusStep = step;
        // Both arrays run from small to large, so index i matches step i + 1 and step 2 highlights
        // the middle pair.
        View[] backward = { focusBackwardImage, focusFBackwardImage, focusSfBackwardImage };
        View[] forward = { focusForwardImage, focusFForwardImage, focusSfForwardImage };
        for (int i = 0; i < 3; i++) {
            // A step outside 1 to 3 is still stored but leaves all six buttons unhighlighted.
            int bg = (i + 1 == step) ? R.drawable.buttonbg_sel : R.drawable.buttonbg;
            backward[i].setBackgroundResource(bg);
            forward[i].setBackgroundResource(bg);
        }
    }

    boolean isFocusPullEnabled() {
        // Follows the bar's visibility, so fullscreen also turns pulling off.
        return (focusPullControlsLayout != null) && (focusPullControlsLayout.getVisibility() == View.VISIBLE);
    }

    /** Fullscreen hides the bars; false brings them back */
    void setFullscreen(boolean fullscreen) {
        this.fullscreen = fullscreen;
        controlsExpanded = !fullscreen;
        int visibility = fullscreen ? View.GONE : View.VISIBLE;
        focusControlsLayout.setVisibility(visibility);
        focusPullControlsLayout.setVisibility(visibility);
    }

    // ---------------------------------------------------------------------------------------------
    // shooting
    // ---------------------------------------------------------------------------------------------

    void pressCaptureButton() {
        if (!isConnected()) return;
        // The start time is set here so that onCaptureStateChanged keeps it.
        holdingCapture = true;
        captureStartTime = System.currentTimeMillis();
        // bulb and continuous drive hold the shutter button down until released; otherwise one picture
        if (isBulbMode() || continuousShooting) connection.service.setShutterPressed(true, true);
        else connection.service.capture(true);
    }

    void releaseCaptureButton() {
        // The shutter is released only in the same hold modes and only while capturing;
        // holdingCapture is cleared whatever happens.
        if (isConnected() && isCapturing() && (isBulbMode() || continuousShooting)) connection.service.setShutterPressed(false, true);
        holdingCapture = false;
    }

    /** The camera is in bulb mode */
    boolean isBulbMode() {
        // An AE mode value of 4 counts as bulb.
        return (aeModeButton != null) && (aeModeButton.currentValue == 4);
    }

    boolean isCapturing() {
        return captureBusy || holdingCapture;
    }

    /** Whether the storage location may be changed: not while shooting silently */
    boolean isSoundEnabled() {
        // True only when silent_shooting is "disabled" or unset.
        return "disabled".equals(prefs.getString("silent_shooting", "disabled"));
    }

    void startVideoRecording() {
        captureStartTime = System.currentTimeMillis();
        // Both flags take setProperty's result, so a refused write leaves them false while the
        // elapsed time is still posted.
        holdingCapture = captureBusy = connection.service.setProperty(0xD1B8L, 4L);   // movie record status: recording
        handler.post(new ElapsedTimeRunnable(this));
    }

    void stopVideoRecording() {
        // The flags clear before the property write, so the screen stops counting even if the
        // write fails.
        holdingCapture = captureBusy = false;
        captureStartTime = 0;
        connection.service.setProperty(0xD1B8L, 0L);
        updateElapsedTime(-1, -1);
    }

    /** Shows elapsed seconds of a long capture; a negative value hides it */
    void updateElapsedTime(int remaining, int elapsed) {
        if (elapsed < 0) {
            elapsedText.setVisibility(View.GONE);
        } else {
            // Minutes and zero-padded seconds: 125 seconds shows as 2:05.
            elapsedText.setText(String.format("%d:%02d", elapsed / 60, elapsed % 60));
            elapsedText.setVisibility(View.VISIBLE);
        }
    }

    // ---------------------------------------------------------------------------------------------
    // properties and overlays
    // ---------------------------------------------------------------------------------------------

    void refreshControls() {
        // Every button follows the connection state and is enabled only while connected.
        for (OptionButton b : optionButtons) b.setEnabled(isConnected());
    }

    /** Shows the values the property can take, to pick one */
    void showPropertyValues(long code, boolean highlightable) {
        if (!isConnected()) return;
        Settings s = connection.service.readValue(code);
        // Missing settings or an empty value list open nothing.
        if ((s == null) || (s.options.length == 0)) return;
        OptionButton resolver = null;
        // If several buttons share the code, the last one is handed to the adapter.
        for (OptionButton b : optionButtons) if (b.code == code) resolver = b;
        ArrayList<OptionItem> items = new ArrayList<OptionItem>();
        int selected = -1;
        for (long v : s.options) {
            // selected is the list position of the current value; it stays -1 when not
            // highlightable or when the value is absent.
            if (highlightable && (v == s.value)) selected = items.size();
            items.add(new OptionItem(0, code, v));
        }
        optionsGrid.setAdapter(new OptionsAdapter(this, items, selected, resolver));
        // Grid taps go through onPropertyEnumClick, which finds the OptionItem in the cell view's
        // tag.
        optionsGrid.setOnItemClickListener((parent, view, position, id) -> onPropertyEnumClick(view));
        optionsGrid.setVisibility(View.VISIBLE);
        overlayVisible = true;
    }

    /** A value picked in the options grid, or an option button tapped */
    void onPropertyEnumClick(View view) {
        // The tag's type decides: an OptionItem writes its value, while an OptionButton opens its
        // value list only when it is enabled.
        Object tag = view.getTag();
        if (tag instanceof OptionItem) {
            OptionItem item = (OptionItem)tag;
            if (isConnected()) connection.service.setProperty(item.code, item.value);
            // The overlays close even when nothing was sent because the connection is gone.
            hideOverlays();
        } else if ((tag instanceof OptionButton) && ((OptionButton)tag).enabled) {
            showPropertyValues(((OptionButton)tag).code, ((OptionButton)tag).highlightable);
        }
    }

    void setExpCompOverlay(boolean show, float value, boolean showHighlights, float highlights, int layer) {
        // Callers pass flashCompOn as showHighlights and the bracket step as highlights, so all
        // three values share one scale image.
        setOverlayImage(expCompSelectorImage, show, value, showHighlights, highlights, layer);
    }

    void setOverlayImage(ImageView image, boolean showBar, float value, boolean showHighlights, float highlights, int layer) {
        expCompDraw.drawScale(this, image, showBar, value, showHighlights, highlights, layer);
    }

    /** A second connection (passthrough) is running: warn that the camera is shared */
    void showConnectionWarning() {
        showMessage("The camera is also connected to another device; some functions may not work.", null);
    }

    // ---------------------------------------------------------------------------------------------
    // menus
    // ---------------------------------------------------------------------------------------------

    private void showSettingsMenu() {
        settingsList.setVisibility(View.VISIBLE);
        overlayVisible = true;
    }

    void hideOverlays() {
        // Closes both overlays at once, whichever one was shown.
        settingsList.setVisibility(View.GONE);
        optionsGrid.setVisibility(View.GONE);
        overlayVisible = false;
    }

    /** Opens another screen in place of this one, without animation */
    void switchTo(Intent intent) {
        // Calling overridePendingTransition after both startActivity and finish turns off the open
        // and close animations; finish makes the new screen replace this one instead of stacking
        // on top of it.
        startActivity(intent);
        overridePendingTransition(0, 0);
        finish();
        overridePendingTransition(0, 0);
    }

    /** Image review: all images, or follow-shot (1..3) */
    void openReview(boolean loadAll, int followShot) {
        switchTo(ReviewActivity.createLaunchIntent(0, false, loadAll, followShot, null, createRestoreIntent()));
    }

    /** Review of the new shot for the stored seconds (0: until left), then back here; none when disabled */
    void showShotReview() {
        // Any stored value other than "disabled" must parse as an integer; the default is "0".
        String seconds = prefs.getString("imagereview", "0");
        if (seconds.equals("disabled")) return;
        switchTo(ReviewActivity.createLaunchIntent(Integer.parseInt(seconds), false, false, 0, null, createRestoreIntent()));
    }

    /** HDR / bracketing mode selection */
    void showModeDialog() {
        // modes holds indexes into all below, so modes {0, 2} lists Shutterspeed and ISO; the
        // listener gets the same array to map a position back to its mode.
        final int[] modes = ExposureController.getValidModesFor(connection);
        if (modes.length == 0) {
            showMessage("Camera is not set to M, Av or Tv mode, or ISO is set to auto", null);
            return;
        }
        String[] all = { "Shutterspeed", "Aperture", "ISO", "Bulb", "Exposure Compensation" };
        CharSequence[] items = new CharSequence[modes.length];
        for (int i = 0; i < modes.length; i++) items[i] = all[modes[i]];
        createDialogBuilder(this).setTitle(R.string.liveview_mode_title).setItems(items, new ModeClickListener(this, modes)).show();
    }

    /** Focus bracketing: manual, or from here to each stored focus pull preset (A before B) */
    void startFocusBracketing() {
        ArrayList<CharSequence> items = new ArrayList<CharSequence>();
        items.add(getString(R.string.liveview_focus_bracket_manual));
        // Positions depend on which presets exist: with only B stored, position 1 is B, so the
        // listener is told whether A is present.
        if (focusPresetAStep != 0) items.add(getString(R.string.liveview_focus_bracket_a));
        if (focusPresetBStep != 0) items.add(getString(R.string.liveview_focus_bracket_b));
        createDialogBuilder(this)
                .setTitle(R.string.liveview_focus_bracket_title)
                .setItems(items.toArray(new CharSequence[0]), new FocusBracketClickListener(this, focusPresetAStep != 0))
                .show();
    }

    /** Time-lapse; in bulb mode after asking the bulb time */
    void startBulbOrTimeLapse() {
        if (!isBulbMode()) {
            switchTo(TimeLapseActivity.createLaunchIntent(createRestoreIntent()));
            return;
        }
        EditText input = new EditText(this);
        // Prefilled with the stored bulbms value, or 1000 when unset.
        input.setText(prefs.getString("bulbms", "1000"));
        createDialogBuilder(this)
                .setTitle(R.string.liveview_timelapse_title)
                .setView(input)
                .setPositiveButton(R.string.generic_ok, new TimeLapseClickListener(this, input))
                .setNegativeButton(R.string.generic_cancel, new CancelDialogListener(this))
                .setOnCancelListener(new RefreshOnCancelListener(this))
                .show();
    }

    void connectPassthrough() {
        switchTo(WiFiPassthroughActivity.createLaunchIntent(createRestoreIntent()));
    }

    /** Camera information */
    void showCameraInfo() {
        if (!isConnected()) return;
        // Runs only while connected, since the info comes from the service.
        DeviceInfo info = connection.service.getDeviceInfo();
        createDialogBuilder(this)
                .setTitle(R.string.liveview_camera_info_title)
                .setMessage("Manufacturer: " + info.manufacturer + "\nModel: " + info.model + "\nVersion: " + info.deviceVersion + "\nSerial: " + info.serialNumber)
                .setPositiveButton(R.string.generic_ok, new CheckMemoryListener(this))
                .show();
    }

    /** Sets the camera's clock to the phone's */
    void syncCameraTime() {
        new SyncTimeTask(this).execute();
    }

    void showHelp(boolean fromStart) {
        createDialogBuilder(this)
                .setMessage(R.string.liveview_help)
                .setPositiveButton(R.string.generic_ok, new RunnableClickListener(this, new NoOpRunnable(this)))
                .setNeutralButton(R.string.liveview_website, (dialog, which) -> new Timer().schedule(new OpenUrlTask(this), 0))
                .show();
    }

    /** Fullscreen: only the live view, until the screen is touched */
    void showFullscreen(boolean on) {
        hideOverlays();
        setFullscreen(on);
    }

    /** Live view keeps one bitmap per buffer; with little memory the buffers are dropped */
    void checkMemoryLimit() {
        Runtime rt = Runtime.getRuntime();
        // Headroom is maxMemory minus the used heap (total minus free). With 64 MiB max and 61 MiB
        // used, 3 MiB is under the 4 MiB floor, so the frame buffers are dropped and a collection
        // is requested.
        if (rt.maxMemory() - (rt.totalMemory() - rt.freeMemory()) < 4 * 1024 * 1024) {
            frameBuffers = null;
            System.gc();
        }
    }

    /** The intent the other screens return to */
    Intent createRestoreIntent() {
        Intent intent = new Intent(this, LiveViewActivity.class);
        intent.addFlags(Intent.FLAG_ACTIVITY_NO_ANIMATION);
        intent.putExtra("showcopyright", false);
        return intent;
    }

    /** Reads the given preference, or all of them for null */
    void loadPreferences(String key) {
        if ((key == null) || key.equals("mirroring")) {
            // "x" sets horizontal, "y" vertical and "x_y" both; any other value clears both.
            String m = prefs.getString("mirroring", "disabled");
            mirrorHorizontal = m.equals("x") || m.equals("x_y");
            mirrorVertical = m.equals("y") || m.equals("x_y");
        }
        if ((key == null) || key.equals("renderer_quality")) {
            // Only "quality" selects ARGB_8888; any other value gives RGB_565.
            bitmapConfig = prefs.getString("renderer_quality", "performance").equals("quality") ? Bitmap.Config.ARGB_8888 : Bitmap.Config.RGB_565;
            if (isConnected()) connection.service.setBitmapConfig(bitmapConfig);
        }
        if ((key == null) || key.equals("renderer_framelimit")) {
            // The stored value must be a numeric string; 15 when unset.
            frameLimit = Integer.parseInt(prefs.getString("renderer_framelimit", "15"));
            if (isConnected()) connection.service.setFrameRate(frameLimit);
        }
        if ((key == null) || key.equals("filter")) {
            String f = prefs.getString("filter", "none");
            // "exposure" must match exactly, while the others match by prefix, so "peaking_red"
            // gives 2.
            filterType = f.equals("exposure") ? 5 : f.startsWith("contrast") ? 1 : f.startsWith("peaking") ? 2 : f.startsWith("luminance") ? 3 : f.startsWith("channel") ? 4 : 0;
            // The checks run in order and later ones win: "x_red_green" first matches "_green"
            // (MASK_8), then "_red_green" replaces that with both masks.
            filterColor = NativeFilters.MASK_24;
            if (f.endsWith("_red")) filterColor = NativeFilters.MASK_16;
            if (f.endsWith("_green")) filterColor = NativeFilters.MASK_8;
            if (f.endsWith("_blue")) filterColor = NativeFilters.MASK_0;
            if (f.endsWith("_red_green")) filterColor = NativeFilters.MASK_16 | NativeFilters.MASK_8;
            if (f.endsWith("_red_blue")) filterColor = NativeFilters.MASK_16 | NativeFilters.MASK_0;
            if (f.endsWith("_green_blue")) filterColor = NativeFilters.MASK_8 | NativeFilters.MASK_0;
        }
        if ((key == null) || key.equals("focus_pull")) {
            focusPullDelay = Integer.parseInt(prefs.getString("focus_pull", "150"));
        }
        if ((key == null) || key.equals("storage_location")) {
            String s = prefs.getString("storage_location", "camera");
            // Any unknown value falls back to camera storage.
            storageLocation = s.equals("both") ? ConnectionMode.BOTH : s.equals("both_jpeg") ? ConnectionMode.BOTH_JPEG : ConnectionMode.CAMERA;
            if (isConnected()) connection.service.setConnectionMode(storageLocation);
        }
        if ((key == null) || key.equals("storage_location_local")) {
            if (isConnected()) connection.service.setActiveDirectory(connection.service.findDirectory(prefs.getString("storage_location_local", null)));
        }
        if ((key == null) || key.equals("contcapbtn")) {
            // Only "hold" sets the flag; the default "switch" and any other value leave it false.
            continuousButtonHold = prefs.getString("contcapbtn", "switch").equals("hold");
        }
        if ((key == null) || key.equals("bulbcapbtn")) {
            bulbButtonHold = prefs.getString("bulbcapbtn", "switch").equals("hold");
        }
        if ((key == null) || key.equals("NIGHTMODE")) {
            // Night mode is applied later through the handler rather than inside this call.
            handler.post(new NightModeRunnable(this));
        }
    }
}
