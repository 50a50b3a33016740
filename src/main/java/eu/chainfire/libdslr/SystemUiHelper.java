package eu.chainfire.libdslr;

import android.annotation.SuppressLint;
import android.app.Activity;
import android.app.AlertDialog;
import android.app.Dialog;
import android.app.ProgressDialog;
import android.content.Context;
import android.content.SharedPreferences;
import android.graphics.ColorFilter;
import android.graphics.ColorMatrixColorFilter;
import android.graphics.Paint;
import android.os.Build;
import android.preference.PreferenceManager;
import android.view.View;
import android.view.Window;
import android.view.WindowManager;

import java.lang.ref.WeakReference;

/**
 * Applies System UI visibility flags and an optional colour-filtered
 * hardware layer to a view.
 *
 */
public class SystemUiHelper {
	/** Colour filter that maps luminance to the red channel */
	public static final ColorFilter redFilter = new ColorMatrixColorFilter(new float[] { 0.299f, 0.587f, 0.114f, 0, 0, 0, 0, 0, 0, 0, 0, 0, 0, 0, 0, 0, 0, 0, 1, 0 });

	/**
	 * Weak so the helper never keeps the view, and through it its context, alive. Once the view is
	 * collected, refresh does nothing.
	 */
	protected final WeakReference viewRef;
	protected final Paint paint;
	protected final SystemUiMode mode;
	public final ToastFactory toastFactory;
	protected boolean dimmed = false;
	protected boolean lowProfileEnabled = true;
	protected final String preferenceKey;
	protected final SharedPreferences preferences;
	/**
	 * Kept in a field because SharedPreferences holds registered listeners only weakly. A listener
	 * referenced nowhere else could be collected and would stop receiving changes.
	 */
	protected final SharedPreferences.OnSharedPreferenceChangeListener preferenceListener = new PreferenceChangeListener(this);
	
	/**
	 * Set System UI visibility and layer type on a view from the given flags.
	 * Input flags: 0x01 dimmed, 0x10 dialog, 0x20 low profile, 0x100 layout stable,
	 * 0x200 immersive, 0x1000 leave System UI visibility untouched.
	 *
	 * @param view View to set System UI options and listener on
	 * @param paint Paint used for the hardware layer when dimmed
	 * @param uiFlags Flags as built by buildUiFlags
	 */
	@SuppressLint("NewApi")
	public static void applyUiFlags(final View view, final Paint paint, final int uiFlags) {
		// Below Honeycomb neither the visibility flags nor the layer type are touched.
		if (isSdkSupported()) {
			final boolean dimmed = ((uiFlags & 0x01) > 0);
			final boolean dialog = ((uiFlags & 0x10) > 0);
			final boolean lowProfile = ((uiFlags & 0x20) > 0);
			final boolean layoutStable = ((uiFlags & 0x100) > 0);
			final boolean immersive = ((uiFlags & 0x200) > 0);
			
			// SYSTEM_UI_FLAG_LAYOUT_STABLE
			int f = View.SYSTEM_UI_FLAG_LAYOUT_STABLE;
			
			// With 0x1000 set, the visibility flags and the listener are left alone, but the layer
			// type below is still applied.
			final boolean enableRuntimeCompatibilityStuff = ((uiFlags & 0x1000) == 0);
			
			if (enableRuntimeCompatibilityStuff) {
				// Dialog windows (0x10) keep only layout stable here. The full value is
				// 0x1000|0x400|0x200|0x100|0x4|0x2 = 5894.
				if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.KITKAT && immersive) {
					// immersive sticky, layout stable/hide navigation/fullscreen, hide navigation, fullscreen
					if (!dialog) f = 5894;
				} else if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.ICE_CREAM_SANDWICH && (layoutStable || immersive)) {
					// Immersive on API 14 to 18 also ends up here. Layout stable and the
					// fullscreen bits exist only from API 16, so older versions start from 0.
					if (Build.VERSION.SDK_INT < Build.VERSION_CODES.JELLY_BEAN) f = 0;
					// SYSTEM_UI_FLAG_LAYOUT_FULLSCREEN | SYSTEM_UI_FLAG_FULLSCREEN
					if (!dialog && lowProfile && Build.VERSION.SDK_INT >= Build.VERSION_CODES.JELLY_BEAN) f |= View.SYSTEM_UI_FLAG_LAYOUT_FULLSCREEN | View.SYSTEM_UI_FLAG_FULLSCREEN;
					// SYSTEM_UI_FLAG_LOW_PROFILE
					if (dimmed) f |= View.SYSTEM_UI_FLAG_LOW_PROFILE;
				} else {
					// Below API 14, or when neither layout stable nor immersive is requested, all
					// flags are cleared.
					f = 0;
				}
				// On API 16+, layout stable with low profile, dimmed and not a dialog gives
				// 0x100|0x404|0x1 = 0x505.
				view.setSystemUiVisibility(f);
				// A view holds one such listener, so each call replaces the previous one rather
				// than adding another.
				view.setOnSystemUiVisibilityChangeListener(new SystemUiVisibilityListener(view, paint, uiFlags));
			}
			
			// The layer is always hardware. The filtered paint is used only while 0x01 is set;
			// passing null drops the filter again.
			view.setLayerType(View.LAYER_TYPE_HARDWARE, (dimmed ? paint : null));
		}
	}
	
	/**
	 * Check whether the required version of the SDK is used
	 * 
	 * @return Whether Honeycomb or newer is used 
	 */
	public static boolean isSdkSupported() {
		// HONEYCOMB is API level 11.
		return (Build.VERSION_CODES.HONEYCOMB <= Build.VERSION.SDK_INT);
	}
	
	/**
	 * Constructor
	 * 
	 * @param activity Activity whose window is targeted
	 * @param filter Colour filter for the layer paint
	 * @param mode System UI mode
	 * @param dimOnTransitionPreference Initial low profile setting
	 * @param dimOnTransitionPreferenceKey Preference key to watch, or null
	 */
	public SystemUiHelper(final Activity activity, final ColorFilter filter, final SystemUiMode mode, final boolean dimOnTransitionPreference, final String dimOnTransitionPreferenceKey) {
		this(activity.getWindow(), filter, mode, dimOnTransitionPreference, dimOnTransitionPreferenceKey);
	}
	
	/**
	 * Constructor
	 * 
	 * @param view View to target
	 * @param filter Colour filter for the layer paint
	 * @param mode System UI mode
	 * @param dimOnTransitionPreference Initial low profile setting
	 * @param dimOnTransitionPreferenceKey Preference key to watch, or null
	 */
	public SystemUiHelper(final View view, final ColorFilter filter, final SystemUiMode mode, final boolean dimOnTransitionPreference, final String dimOnTransitionPreferenceKey) {
		this.viewRef = new WeakReference(view);
		this.paint = new Paint();
		this.paint.setColorFilter(filter);
		this.mode = mode;
		this.lowProfileEnabled = dimOnTransitionPreference;
		this.preferenceKey = dimOnTransitionPreferenceKey;
		
		// With a null key, nothing is read or watched and lowProfileEnabled keeps the value passed
		// in.
		if (preferenceKey != null) {
			preferences = PreferenceManager.getDefaultSharedPreferences(view.getContext().getApplicationContext());
			
			preferences.registerOnSharedPreferenceChangeListener(preferenceListener);
			// This runs before toastFactory is assigned, so that field is still null during
			// the call.
			preferenceListener.onSharedPreferenceChanged(preferences, preferenceKey); // reflect current value
		} else {
			preferences = null;
		}
		
		this.toastFactory = new ToastFactory(this);
	}
	
	/**
	 * Constructor
	 * 
	 * @param window Window whose decor view is targeted
	 * @param filter Colour filter for the layer paint
	 * @param mode System UI mode
	 * @param dimOnTransitionPreference Initial low profile setting
	 * @param dimOnTransitionPreferenceKey Preference key to watch, or null
	 */
	public SystemUiHelper(final Window window, final ColorFilter filter, final SystemUiMode mode, final boolean dimOnTransitionPreference, final String dimOnTransitionPreferenceKey) {
		this(window.getDecorView(), filter, mode, dimOnTransitionPreference, dimOnTransitionPreferenceKey);
	}
	
	/**
	 * @param context Context to create builder in
	 * @return Builder to manipulate before creating / showing
	 */
	public AlertDialog.Builder createDialogBuilder(final Context context) {
		return new OwnedAlertDialogBuilder(this, context);
	}
	
	/**
	 * Show dialog with FLAG_NOT_FOCUSABLE set temporarily, applying the
	 * flags to its window in between
	 *
	 * @param dialog Dialog to show with settings applied
	 */
	public void showDialog(final Dialog dialog) {
		// Order matters: the flags are applied while the window cannot take focus, and focus is
		// allowed only afterwards.
		dialog.getWindow().setFlags(WindowManager.LayoutParams.FLAG_NOT_FOCUSABLE, WindowManager.LayoutParams.FLAG_NOT_FOCUSABLE);
		dialog.show();
		// Dialogs pass true, which sets 0x10 instead of 0x20.
		applyToWindow(dialog.getWindow(), true);
		dialog.getWindow().clearFlags(WindowManager.LayoutParams.FLAG_NOT_FOCUSABLE);
	}
	
	/**
	 * Apply the configured state to the specified (non-dialog) view
	 *
	 * @param view View to set System UI options and listener on
	 */
	public void apply(final View view) {
		applyWithState(view, false);
	}
	
	/**
	 * Apply the configured state to the specified view
	 *
	 * @param view View to set System UI options and listener on
	 * @param dialog Set for dialog windows
	 */
	public void applyWithState(final View view, final boolean dialog) {
		applyUiFlags(view, paint, buildUiFlags(dialog));
	}
	
	/**
	 * @param context Context to create the dialog in
	 * @return ProgressDialog to manipulate before showing
	 */
	public ProgressDialog createProgressDialog(final Context context) {
		return new OwnedProgressDialog(this, context);
	}
	
	/**
	 * Apply the configured state to the specified window
	 *
	 * @param window Window to set System UI options and listener on
     * @param dialog Set for dialog windows
	 */
	public void applyToWindow(final Window window, final boolean dialog) {
		applyWithState(window.getDecorView(), dialog);
	}
	
	/**
	 * Set dimmed mode and reapply
	 * 
	 * @param dimmed Whether dimmed mode is on
	 */
	public void setDimmed(final boolean dimmed) {
		this.dimmed = dimmed;
		// Only the view given at construction is refreshed. Dialog windows keep their flags until
		// they are applied again.
		refresh();
	}
	
	/**
	 * Construct the current flags for applyUiFlags
	 *
	 * @param dialog Set for dialog windows
	 * @return Current flags
	 */
	public int buildUiFlags(final boolean dialog) {
		// Dimmed, not a dialog, low profile on and IMMERSIVE_STICKY give 0x01|0x20|0x200 = 0x221.
		int f = (dimmed ? 0x01 : 0);
		
		// 0x10 and 0x20 are exclusive, so a dialog never gets the low profile bit.
		if (dialog) {
			f |= 0x10;
		} else if (lowProfileEnabled) {
			f |= 0x20;
		}
		
		// A null mode throws NullPointerException. Any other mode sets neither 0x100 nor 0x200, so
		// applyUiFlags clears all visibility flags.
		switch (mode) {
			case LOW_PROFILE:
				f |= 0x100;
				break;
			case IMMERSIVE_STICKY:
				f |= 0x200;
				break;
			default:
				break;
		}
		
		return f;
	}

    public void refresh() {
		// The view may already have been collected; then nothing is applied.
		final View v = (View)viewRef.get();
		if (v != null) apply(v);
	}
	
}
