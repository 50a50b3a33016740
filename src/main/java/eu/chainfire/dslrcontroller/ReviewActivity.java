/*
 * Lists camera shots and lets the user view, delete, share or transfer them, either from a camera
 * connected over PTP or from a local storage folder. createLaunchIntent packs the launch options
 * as extras, and onCreate reads them back into follow-shot mode, load-all, timeout and the
 * activity to return to. When a session opens, onSessionOpened or onReload picks the storage and
 * starts a ReviewScanTask that fills the ReviewListAdapter; after that, onObjectAdded and
 * onObjectRemoved keep the list in step with the camera. The JPEG, RAW and movie files of one shot
 * share a ReviewEntry, keyed by the file name without its extension. Every display request goes
 * through showItem, which holds it in pendingItem while busy is set.
 */
package eu.chainfire.dslrcontroller;

import android.annotation.SuppressLint;
import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.pm.PackageManager;
import android.net.Uri;
import android.os.Build;
import android.os.Bundle;
import android.os.Handler;
import android.os.PowerManager;
import android.os.SystemClock;
import android.preference.PreferenceManager;
import android.text.Html;
import android.view.MotionEvent;
import android.view.View;
import android.view.Window;
import android.view.WindowManager;
import android.widget.ImageView;
import android.widget.ListView;
import android.widget.TextView;

import eu.chainfire.libdslr.MediaCacheManager;
import eu.chainfire.libdslr.StorageVolume;
import eu.chainfire.libdslr.NativeFilters;
import eu.chainfire.libdslr.ObjectInfo;
import eu.chainfire.libdslr.PTPActivity;

import java.io.File;
import java.util.ArrayList;
import java.util.List;
import java.util.Timer;

public class ReviewActivity extends PTPActivity {

	public static String lastBodySerial = null;
	public static String lastOpenedTitle = null;

	Handler handler = null;

	ReviewScanTask loadTask = null;
	ListView listView = null;
	ReviewListAdapter adapter = null;
	/**
	 * Entry treated as the one on screen. showItem skips reloading it, and the share, transfer and
	 * delete options act on it.
	 */
	ReviewEntry selectedItem = null;
	/**
	 * Each request made while busy overwrites this, so only the latest one is kept.
	 */
	ReviewEntry pendingItem = null;

	// things that should never be done while busy ..
	boolean busy = false;

	boolean autoAdvance = true;
	// flag: load all items
	boolean loadAll = true;
	// follow-shot mode, 0 = off
	int followShotMode = 0;
	// flag: show review information like histogram
	boolean reviewInfo = false;

	// wake lock to keep screen on in follow-shot mode
	private PowerManager.WakeLock wakeLock = null;

	// keep track of activity to return to if specified
	Intent restoreIntent = null;

	// preferences
	private SharedPreferences prefs = null;

	// exposure blink timer
	private Timer blinkTimer = null;

	/**
	 * Cancelled on any touch in normal mode and in onCleanup.
	 */
	Timer hideTimer = null;
	/**
	 * In follow-shot mode a touch records lastTouchTime and makes review_container visible again
	 * if this is false.
	 */
	boolean controlsVisible = true;
	long lastTouchTime = 0;
	int timeoutSeconds = 0; // 0 means no timeout

	/**
	 * Set in onCreate from the "mirroring" preference: "x" or "x_y" sets mirrorX, and "y" or "x_y"
	 * sets mirrorY. Being volatile, writes are visible to other threads.
	 */
	volatile boolean mirrorX = false;
	volatile boolean mirrorY = false;

	// the storage to show / save pictures from / to
	StorageVolume storage = null;

	// the running transfer, if any
	TransferTask transferTask = null;

	// buffer for transfers to local storage
	byte[] copyBuffer = new byte[16384];

	/**
	 * While set, onObjectRemoved still prunes entries but does not move the selection.
	 */
	volatile boolean deleting = false;

	/**
	 * With no entries it shows the details panel and a placeholder text, and shows the options
	 * button only in normal mode. Mode 1 hides the details again once entries exist.
	 */
	final void refreshEmptyState() {
		if (adapter.getCount() == 0) {
			findViewById(R.id.image_details).setVisibility(View.VISIBLE);
			if (followShotMode == 0) {
				findViewById(R.id.image_options).setVisibility(View.VISIBLE);
			}
			if (followShotMode == 0) {
				((TextView)findViewById(R.id.detail_filename_1)).setText("No files found");
			} else {
				((TextView)findViewById(R.id.detail_filename_1)).setText("Waiting for new files ...");
			}
		} else if (followShotMode == 1) {
			findViewById(R.id.image_details).setVisibility(View.GONE);
		}
	}

	/**
	 * Any nonzero followShot forces loadAll off, and onCreate enforces the same rule. modePictures
	 * travels as "duration", which onCreate uses as a timeout in seconds only in normal mode with
	 * loadAll off.
	 */
	public static Intent createLaunchIntent(int modePictures, boolean showCopyright, boolean loadAll, int followShot, StorageVolume storage, Intent restoreActivity) {
		if (followShot != 0) loadAll = false;

		Intent intent = new Intent();
		intent.addFlags(Intent.FLAG_ACTIVITY_NO_ANIMATION);

		intent.setAction(Intent.ACTION_MAIN);
		intent.addCategory(Intent.CATEGORY_LAUNCHER);
		// An explicit component makes the intent resolve to this activity only.
		intent.setComponent(new ComponentName("eu.chainfire.dslrcontroller", "eu.chainfire.dslrcontroller.ReviewActivity"));

		// showsCopyright tests only whether this key is present, so any intent built here counts
		// as not showing it, whatever value is passed, unless "fromlauncher" is also present.
		intent.putExtra("showcopyright", showCopyright);
		intent.putExtra("loadall", loadAll);
		intent.putExtra("followshot", followShot);
		intent.putExtra("duration", modePictures);
		intent.putExtra("restoreactivity", restoreActivity);

		if (storage != null) {
			// Only the path is passed; loadStorage resolves it again through
			// MediaCacheManager.findDirectory.
			intent.putExtra("storage", storage.getPath());
		}

		return(intent);
	}

	/**
	 * A count of 0 or 1 gives the singular text; 3 gives "Delete 3 items ?". r goes to the OK
	 * button's listener, and Cancel has no listener.
	 */
	void confirmDelete(int count, Runnable r) {
		createDialogBuilder(this)
		.setTitle(R.string.app_name)
		.setMessage(count <= 1 ? "Delete this item ?" : String.format("Delete %d items ?", count))
		.setPositiveButton(R.string.generic_ok, new RunOnClickListener(this, r))
		.setNegativeButton(R.string.generic_cancel, null)
		.show()
		.setCanceledOnTouchOutside(false);
	}

	void clearInfo(TextView detail1, TextView detail2, TextView detail3) {
		detail1.setText("");
		detail2.setText("");
		detail3.setText("");
	}

	/**
	 * The dimensions line is blank when width + height + bpp is negative, and a bpp of 0 or less
	 * prints as 24.
	 */
	final void showImageInfo(TextView detail1, TextView detail2, TextView detail3, int width, int height, int bpp, long size, String name) {
		detail1.setText(name);
		if (width + height + bpp < 0) {
			detail2.setText("");
		} else {
			detail2.setText(String.valueOf(width) + "x" + String.valueOf(height) + "x" + String.valueOf((bpp <= 0) ? 24 : bpp));
		}
		long rounded = size / 1024 / 1024;
		// One truncated decimal digit of the MiB remainder. For 5,767,168 bytes, rounded is 5, the
		// remainder 524,288 becomes 512 KiB, then 5120, then 5, giving "5.5 MB".
		long dec = (size - (rounded * 1024 * 1024)) / 1024 * 10 / 1024;
		detail3.setText(String.valueOf(rounded) + "." + String.valueOf(dec) + " MB");
	}

	void showAvInfo(TextView detail1, TextView detail2, TextView detail3, ObjectInfo objectInfo) {
		showImageInfo(detail1, detail2, detail3, (int)objectInfo.sourceWidth, (int)objectInfo.sourceHeight, (int)objectInfo.sequenceNumber, objectInfo.sourceSize, objectInfo.fileName);
	}

	/**
	 * The flag is raised before the task starts, so object-removed callbacks caused by this
	 * deletion leave the selection alone.
	 */
	void deleteItems(ReviewEntry[] items) {
		deleting = true;
		new DeleteItemsTask(this, items).execute();
	}

	/**
	 * Without choiceMode the transfer starts at once with the fixed value 7. With choiceMode a
	 * dialog opens with only JPEG ticked; the same selection array goes to both listeners, so the
	 * ticks the user sets are what the confirm listener reads.
	 */
	void transferItems(final ReviewEntry[] items, boolean choiceMode) {
		if (!choiceMode) {
			transferTask = new TransferTask(this);

			transferTask.start(items, 7);
		} else {
			final boolean[] selection = new boolean[] { true, false, false };
			createDialogBuilder(this)
			.setTitle("Items to transfer")
			.setMultiChoiceItems(new CharSequence[] { "JPEG", "RAW", "Movie" }, selection, new ChoiceCheckListener(this, selection))
			.setPositiveButton(R.string.generic_ok, new ChoiceConfirmListener(this, selection, items))
			.setNegativeButton(R.string.generic_cancel, null)
			.show()
			.setCanceledOnTouchOutside(false);
		}
	}

	/**
	 * Only the files or handles that are set get removed. A camera entry is left alone when no
	 * connection exists, and the adapter is not changed here, so callers must remove the entry
	 * themselves.
	 */
	void deleteItem(ReviewEntry item) {
		if (storage != null) {
			if (item.jpegFile != null) storage.removeItem(item.jpegFile);
			if (item.rawFile != null) storage.removeItem(item.rawFile);
			if (item.movieFile != null) storage.removeItem(item.movieFile);
		} else {
			if (isConnected()) {
				if (item.jpegMedia != null) connection.service.deleteObject(item.jpegMedia.handle);
				if (item.rawMedia != null) connection.service.deleteObject(item.rawMedia.handle);
				if (item.movieMedia != null) connection.service.deleteObject(item.movieMedia.handle);
			}
		}
	}

	/**
	 * The extension test ignores case. .CR2 counts as RAW and .MOV as a movie.
	 */
	boolean isViewable(String filename) {
		return (filename.toUpperCase().endsWith(".JPG") || filename.toUpperCase().endsWith(".JPEG") || filename.toUpperCase().endsWith(".CR2") || filename.toUpperCase().endsWith(".MOV"));
	}

	boolean isNotRaw(String filename) {
		// Anything but .CR2, movies included, counts as not RAW. onObjectAdded checks for movies
		// first.
		return(!(filename.toUpperCase().endsWith(".CR2")));
	}

	boolean isMovie(String filename) {
		return(filename.toUpperCase().endsWith(".MOV"));
	}

	String stripExtension(String filename) {
		String ret = filename;
		// Only the last dot is cut: "IMG_0001.JPG" gives "IMG_0001", "a.b.JPG" gives "a.b", and a
		// name without a dot comes back unchanged.
		if (ret.lastIndexOf(".") > -1) ret = ret.substring(0, ret.lastIndexOf("."));
		return(ret);
	}

	/** Camera JPEGs are decoded while they download (PtpDevice.downloadObject fills the bitmap slot). */
	boolean isFilterEnabled() {
		return true;
	}

	/** Follow-shot keeps the last shot on screen until the next one is decoded. */
	boolean keepPreviousImage() {
		return followShotMode != 0;
	}

	final boolean showsCopyright() {
		// True when there is no intent or extras, when the "showcopyright" key is absent, or when
		// "fromlauncher" is present. isConnectionRequired is its negation.
		return (getIntent() == null || getIntent().getExtras() == null || !getIntent().getExtras().containsKey("showcopyright") || getIntent().getExtras().containsKey("fromlauncher"));
	}

	private boolean hasStorageExtra() {
		// A missing intent or missing extras counts as having the extra.
		return ((getIntent() == null || getIntent().getExtras() == null) ? true : getIntent().getExtras().containsKey("storage"));
	}

	/**
	 * The list and image are cleared before leaving. restoreIntent, if set, is started first, and
	 * both steps disable the transition animation.
	 */
	final void exitReview() {
		adapter.clear();
		((ReviewImageView)findViewById(R.id.view_image)).setImage(null);

		if (restoreIntent != null) {
			startActivity(restoreIntent);
			overridePendingTransition(0, 0);
		}
		finish();
		overridePendingTransition(0, 0);
	}

	private void loadStorage() {
		// Returning here leaves storage as it was.
		if (!showsCopyright() && !hasStorageExtra()) return;

		// path is null when the "storage" extra is absent.
		String path = ((getIntent() == null || getIntent().getExtras() == null) ? null : (!getIntent().getExtras().containsKey("storage") ? null : getIntent().getExtras().getString("storage")));
		MediaCacheManager dp = MediaCacheManager.getInstance(this);

		storage = dp.findDirectory(path);
	}

	final void removeSelected() {
		if (selectedItem != null) {
			// The neighbour is looked up before the entry is deleted and leaves the adapter.
			ReviewEntry toshow = adapter.getNextItem(selectedItem);

			deleteItem(selectedItem);
			adapter.remove(selectedItem);
			selectedItem = null;
			if (toshow != null) {
				showItem(toshow);
			} else {
				// An empty list closes the review in normal mode. Follow-shot mode stays open and
				// waits for new shots.
				if (followShotMode == 0) {
					exitReview();
				} else {
					showItem((ReviewEntry)null);
				}
			}
		}
	}

	final void showStoragePicker() {
		StorageVolume[] items;
		if (isConnected()) {
			items = connection.service.getDirectories();
		} else {
			items = MediaCacheManager.getInstance(this).getDirectories();
		}
		// When connected, slot 0 is a null meaning the camera, so with two directories there are
		// three values. values and labels are parallel, so the listener maps a picked index
		// straight to a volume.
		final StorageVolume[] values = new StorageVolume[(isConnected() ? 1 : 0) + items.length];
		if (isConnected()) values[0] = null;
		for (int i=0; i<items.length; i++) values[(isConnected() ? 1 : 0) + i] = items[i];

		CharSequence[] labels = new CharSequence[values.length];
		for (int i=0; i<values.length; i++) {
			if (values[i] == null) {
				labels[i] = "Camera";
			} else {
				String label = values[i].getLabel();
				try {
					// If the canonical path fails, the label shows only the volume label.
					label += "\n" + new File(values[i].getPath()).getCanonicalPath();
				} catch (Exception e) {
				}
				labels[i] = label;
			}
		}

		createDialogBuilder(this)
		.setTitle(null)
		.setItems(labels, new LaunchItemListener(this, values))
		.show()
		.setCanceledOnTouchOutside(false);
	}

	@Override
	public void onObjectRemoved(int sessionId, long handle) {
		// Ignored for local storage, while busy, and in follow-shot modes 1 and 2.
		if (storage != null) return;
		if (busy) return;
		if ((followShotMode != 0) && (followShotMode != 3)) return;

		boolean selectedChanged = false;
		// While deleting or with nothing selected the selection is left alone; entries are
		// still pruned below.
		if (deleting || selectedItem == null) {
		} else if (selectedItem.movieMedia != null && selectedItem.movieMedia.handle == handle) {
			selectedChanged = true;
		} else if (selectedItem.jpegMedia != null && selectedItem.jpegMedia.handle == handle && selectedItem.rawMedia == null) {
			selectedChanged = true;
		} else if (selectedItem.rawMedia != null && selectedItem.rawMedia.handle == handle && selectedItem.jpegMedia == null) {
			selectedChanged = true;
		}

		ReviewEntry toShow = null;
		// The next entry is found before pruning, while selectedItem still sits in the adapter.
		if (selectedChanged) toShow = adapter.getNextItem(selectedItem);

		// Iterating backwards means removing an entry does not shift the indices still to be
		// visited. An entry is dropped once its movie, JPEG and RAW are all gone.
		for (int i=adapter.getCount() - 1; i>=0; i--) {
			ReviewEntry entry = (ReviewEntry)adapter.getItem(i);

			if (entry.movieMedia != null && entry.movieMedia.handle == handle) entry.movieMedia = null;
			if (entry.jpegMedia != null && entry.jpegMedia.handle == handle) entry.jpegMedia = null;
			if (entry.rawMedia != null && entry.rawMedia.handle == handle) entry.rawMedia = null;

			if (entry.movieMedia == null && entry.jpegMedia == null && entry.rawMedia == null) {
				adapter.remove(entry);
			} 
		}
		if (selectedChanged) {
			// remove last image and show next-in-line instead
			if (toShow != null) {
				showItem(toShow);
			} else {
				if (followShotMode == 0) {
					exitReview();
				} else {
					showItem((ReviewEntry)null);
				}
			}
		}
	}

	@Override
	public void onObjectAdded(int sessionId, ObjectInfo objectInfo) {
		if (storage != null) return;

		// A null object info only shows the entry that getNextItem(null) returns.
		if (objectInfo == null) {
			showItem(adapter.getNextItem(null));
			return;
		}

		if (!isViewable(objectInfo.fileName)) return;
		boolean jpeg = isNotRaw(objectInfo.fileName);
		boolean movie = isMovie(objectInfo.fileName);
		String key = stripExtension(objectInfo.fileName);
		ReviewEntry k = null;
		// A new file joins an existing entry with the same key. If several entries share the key,
		// the last match wins.
		for (int i=0; i<adapter.getCount(); i++) {
			k = ((ReviewEntry)adapter.getItem(i)).key.equals(key) ? (ReviewEntry)adapter.getItem(i) : k;
		}
		boolean add = (k == null);
		k = (k == null) ? new ReviewEntry(this) : k;
		k.key = key;
		if (k != null) {
			if (movie) {
				k.movieMedia = objectInfo;
			} else {
				if (jpeg) {
					k.jpegMedia = objectInfo;
				} else {
					k.rawMedia = objectInfo;
				}
			}
		}
		// newest is the entry at the top before any insert. If that is k itself, the second entry
		// is used.
		ReviewEntry newest = null;
		if (adapter.getCount() > 0) {
			newest = (ReviewEntry)adapter.getItem(0);
			if ((k == newest) && (adapter.getCount() > 1)) {
				newest = (ReviewEntry)adapter.getItem(1);
			}
		}
		if (add) adapter.insert(k, 0);
		// Follow-shot modes show every new non-RAW file. Normal mode does so only when nothing is
		// selected or the user is on the newest shot: viewing the newest when IMG_0002.JPG arrives
		// jumps to it, while browsing an older shot stays put. Movies also pass the jpeg test.
		if (((followShotMode == 0) && jpeg && ((selectedItem == null) || (selectedItem == newest))) || ((followShotMode != 0) && jpeg)) {
			showItem(k);
		}
	}

	@Override
	public void onTransferProgress(int sessionId, boolean show, int max, int progress) {
		// A running transfer task takes all progress reports. Otherwise visible progress goes to
		// the base class only in normal mode, and hidden progress becomes a percentage in
		// text_loading.
		if (transferTask != null) {
			transferTask.reportBytes(progress);
		} else {
			if (show) {
				if (followShotMode == 0) {
					super.onTransferProgress(sessionId, show, max, progress);
				}
			} else {
				TextView tl = ((TextView)findViewById(R.id.text_loading));
				if (tl != null) {
					// Example: progress 512 of max 2048 shows "Transferring ... 25%".
					tl.setText("Transferring ... " + String.valueOf((int)((float)progress / (float)max * 100f)) +  "%");
				}
			}
		}
	}

	@Override
	public void onTransferStart(int sessionId, boolean show, int max, String filename) {
		// Same routing as onTransferProgress. The task's count restarts at 0, and the hidden label
		// is made visible.
		if (transferTask != null) {
			transferTask.reportBytes(0);
		} else {
			if (show) {
				if (followShotMode == 0) {
					super.onTransferStart(sessionId, show, max, filename);
				}
			} else {
				TextView tl = ((TextView)findViewById(R.id.text_loading));
				if (tl != null) {
					tl.setVisibility(View.VISIBLE);
					tl.setText("Transferring ... 0%");
				}
			}
		}
	}

	/**
	 * The image is reloaded only when entry differs from selectedItem. refreshEmptyState runs
	 * either way, so a null entry still updates the placeholder.
	 */
	public void showItem(ReviewEntry entry) {
		if (busy) {
			pendingItem = entry;
		} else {
			if (selectedItem != entry) {
				new ReviewImageLoader(this).load(entry);
			}
			refreshEmptyState();
		}
	}

	public void setReviewInfo(boolean checked, boolean showStats) {
		if (reviewInfo != checked) {
			// The preference is saved only in modes 0 and 3, so the values onCreate forces for
			// modes 1 and 2 never overwrite the user's choice.
			if ((followShotMode == 0) || (followShotMode == 3)) {
				prefs
				.edit()
				.putBoolean("review_info", checked)
				.commit();
			}
			((ReviewImageView)findViewById(R.id.view_image)).setExposureFilter(checked);
			reviewInfo = checked;
		}

		// update flicker timer
		if (!reviewInfo && blinkTimer != null) {
			blinkTimer.cancel();
			blinkTimer = null;
		}
		if (reviewInfo && blinkTimer == null) {
			// Fires ExposureToggleTask every 1000 ms after a 1000 ms delay, and runs only while
			// reviewInfo is on.
			blinkTimer = new Timer("ImageBlink", false);
			blinkTimer.schedule(new ExposureToggleTask(this), 1000, 1000);
		}

		// update visibility of stat controls
		int visibility = (reviewInfo && showStats) ? View.VISIBLE : View.GONE;
		findViewById(R.id.histogram_image)           .setVisibility(visibility);
		findViewById(R.id.exif_bar)                  .setVisibility(visibility);

		((ImageView)findViewById(R.id.info_image)).setPressed(reviewInfo && showStats);
	}

    @SuppressLint("NewApi")
	@Override
	public boolean onSessionOpened(int sessionId) {
		boolean ok = super.onSessionOpened(sessionId);
		// Any earlier scan is cancelled before a new one starts, so two scans never fill the
		// adapter.
		if (loadTask != null) loadTask.cancel(false);
		if (ok) {
			loadStorage();
			loadTask = new ReviewScanTask(this);
			loadTask.executeParallel(new Integer[0]);
			if (followShotMode != 0) {
				// The bright wake lock keeps the screen on for follow-shot, and onCleanup releases
				// it.
				wakeLock = ((PowerManager)getSystemService(Context.POWER_SERVICE)).newWakeLock(PowerManager.SCREEN_BRIGHT_WAKE_LOCK | PowerManager.ACQUIRE_CAUSES_WAKEUP | PowerManager.ON_AFTER_RELEASE, "DSLR Controller Followshot Bright Wakelock");
				wakeLock.acquire();
				// API 14 and up gets the low-profile flag, and API 11 to 13 gets the older
				// status-bar flag.
				if (Build.VERSION.SDK_INT >= 14) {
					findViewById(R.id.review_container).setSystemUiVisibility(View.SYSTEM_UI_FLAG_LOW_PROFILE);
				} else if (Build.VERSION.SDK_INT >= 11) {
					findViewById(R.id.review_container).setSystemUiVisibility(View.STATUS_BAR_HIDDEN);
				}
			}
		}
		return(ok);
	}

	@Override
	public boolean isCameraRequired() {
		return(!showsCopyright() && !hasStorageExtra());
	}

	@Override
	public boolean isConnectionRequired() {
		return(!showsCopyright());
	}

	@Override
	public void onDecodeStart(int sessionId, boolean show) {
		// Stays silent while a transfer task runs, and writes "Decoding ..." to the label when not
		// shown.
		if (transferTask != null) return;

		if (show) {
			if (followShotMode == 0) {
				super.onDecodeStart(sessionId, show);
			}
		} else {
			TextView tl = ((TextView)findViewById(R.id.text_loading));
			if (tl != null) {
				tl.setText("Decoding ...");
			}
		}
	}

	@Override
	public void onReload() {
		// Reloading rescans only in cases where loadStorage resolves a storage.
		if (showsCopyright() || hasStorageExtra()) {
			loadStorage();
			if (loadTask != null) loadTask.cancel(false);
			loadTask = new ReviewScanTask(this);
			loadTask.executeParallel(new Integer[0]);
		}
	}

	@Override
	protected void onCleanup() {
		// The lock is released only if still held, so a lock that was never taken or already let
		// go is skipped.
		if (wakeLock != null) if (wakeLock.isHeld()) wakeLock.release();
		if (loadTask != null) loadTask.cancel(false);
		if (hideTimer != null) { hideTimer.cancel(); hideTimer = null; }
		if (blinkTimer != null) { blinkTimer.cancel(); blinkTimer = null; }

		adapter.clearCache();
	}

	@Override
	public boolean dispatchTouchEvent(MotionEvent event) {
		// In normal mode any touch drops the timeout and the hide timer for good. In follow-shot
		// mode it records the time and shows the controls. The event is always passed on.
		if (followShotMode == 0) {
			timeoutSeconds = 0;
			if (hideTimer != null) { hideTimer.cancel(); hideTimer = null; }
		} else {
			lastTouchTime = SystemClock.elapsedRealtime();
			if (!controlsVisible) {
				controlsVisible = true;
				findViewById(R.id.review_container).setVisibility(View.VISIBLE);
			}
		}
		return super.dispatchTouchEvent(event);
	}

	@Override
	protected void onActivityResult(int requestCode, int resultCode, Intent data) {
	}

	@Override
	public void onBackPressed() {
		exitReview();
	}

	@SuppressLint("NewApi")
	@Override
	public void onCreate(Bundle savedInstanceState) {
		// Window features must be requested before content is set, so this comes before
		// super.onCreate and setContentView.
		requestWindowFeature(Window.FEATURE_NO_TITLE);
		getWindow().setFlags(WindowManager.LayoutParams.FLAG_FULLSCREEN, WindowManager.LayoutParams.FLAG_FULLSCREEN);
		overridePendingTransition(0, 0);
		super.onCreate(savedInstanceState);

		NativeFilters.loadNative();

		timeoutSeconds = 0;
		if (getIntent() != null && getIntent().getExtras() != null) {
			if (getIntent().getExtras().containsKey("loadall")) loadAll = getIntent().getExtras().getBoolean("loadall");
			if (getIntent().getExtras().containsKey("followshot")) followShotMode = getIntent().getExtras().getInt("followshot");
			if (getIntent().getExtras().containsKey("restoreactivity")) restoreIntent = ((Intent)getIntent().getExtras().getParcelable("restoreactivity"));
			// "duration" counts only in normal mode with loadAll off, and negative values become
			// 0.
			if ((followShotMode == 0) && !loadAll && getIntent().getExtras().containsKey("duration")) {
				timeoutSeconds = getIntent().getExtras().getInt("duration");
				if (timeoutSeconds <= 0) timeoutSeconds = 0;
			}
		}

		prefs = PreferenceManager.getDefaultSharedPreferences(this);
		reviewInfo = prefs.getBoolean("review_info", false);

		String mirroring = prefs.getString("mirroring", "disabled");
		mirrorX = mirroring.equals("x") || mirroring.equals("x_y");
		mirrorY = mirroring.equals("y") || mirroring.equals("x_y");

		// force some settings for follow-shot review
		if (followShotMode != 0) {
			if (followShotMode == 3) {
				timeoutSeconds = 0;
			} else {
				// Only "30", "60", "120" and "300" set a timeout. Any other value, such as
				// "disabled", keeps 0.
				String s = prefs.getString("followshot_timeout", "disabled");
				if (s.equals("30")) timeoutSeconds = 30;
				if (s.equals("60")) timeoutSeconds = 60;
				if (s.equals("120")) timeoutSeconds = 120;
				if (s.equals("300")) timeoutSeconds = 300;
			}
			loadAll = false;
			// Mode 2 forces review info on, and the other follow-shot modes force it off.
			if (followShotMode != 2) {
				reviewInfo = false;
			} else {
				reviewInfo = true;
			}
		}

		adapter = new ReviewListAdapter(this);
		setContentView(R.layout.activity_review);
		findViewById(R.id.image_details).setVisibility((followShotMode != 1) ? View.VISIBLE : View.GONE);
		// The list and swipe navigation exist only in modes 0 and 3.
		findViewById(R.id.list_images).setVisibility((followShotMode == 0) || (followShotMode == 3) ? View.VISIBLE : View.GONE);
		listView = (ListView)findViewById(R.id.list_images);
		listView.setAdapter(adapter);
		if ((followShotMode == 0) || (followShotMode == 3)) {
			((ReviewImageView)findViewById(R.id.view_image)).setOnSwipeListener(new ReviewItemNavigator(this));
		}

		handler = new Handler();

		((ImageView)findViewById(R.id.info_image))
		.setOnTouchListener(new InfoTouchListener(this));
	}

	public void onImageClick(View view) {
		if (busy) return;

		// Each list cell carries its ReviewEntry as the view tag. In selection mode a tap toggles
		// it; otherwise the tap shows it.
		ReviewEntry e = (ReviewEntry)view.getTag();
		if (e != null) {
			if (adapter.getMode() != ReviewMode.NONE) {
				adapter.toggleSelection(e);
			} else {
				showItem(e);
			}
		}
	}

	public void onOptionsClick(View view) {
		if (busy) return;

		// A second press while in delete or transfer mode acts on the selection and always returns
		// to normal mode, even when nothing is selected.
		if (adapter.getMode() == ReviewMode.DELETE) {
			if (adapter.getSelectedCount() > 0) {
				final ReviewEntry[] selected = adapter.getSelectedItems();
				confirmDelete(selected.length, new DeleteEntriesRunnable(this, selected));
			}
			adapter.setMode(ReviewMode.NONE);
			((ImageView)findViewById(R.id.image_options)).setImageResource(R.drawable.button_settings);
			return;
		}
		if (adapter.getMode() == ReviewMode.TRANSFER) {
			if (adapter.getSelectedCount() > 0) {
				final ReviewEntry[] selected = adapter.getSelectedItems();
				transferItems(selected, true);
			}
			adapter.setMode(ReviewMode.NONE);
			((ImageView)findViewById(R.id.image_options)).setImageResource(R.drawable.button_settings);
			return;
		}

		// Labels and actions are kept parallel, so the index of the chosen label picks its
		// Runnable.
		List<CharSequence> list = new ArrayList<CharSequence>();
		ArrayList<Runnable> actions = new ArrayList<Runnable>();

		if (followShotMode == 0) {
			String sourceStr = "Camera";
			if (storage != null) {
				sourceStr = storage.getLabel();
				try {
					sourceStr += "\n" + new File(storage.getPath()).getCanonicalPath();
				} catch (Exception e) {
				}
			}
			list.add("Current location:\n" + sourceStr);
			actions.add(new StoragePickerRunnable(this));
		}

		if ((adapter.getCount() > 0) && (selectedItem != null) && ((selectedItem.jpegMedia != null) || (selectedItem.jpegFile != null))) {
			list.add("Share image");
			actions.add(new ShareImageRunnable(this));
		}
		// Transfers are offered only from the camera, where storage is null. The multiple versions
		// need more than one entry.
		if ((adapter.getCount() > 0) && (selectedItem != null) && (storage == null)) {
			list.add("Transfer to local storage");
			actions.add(new TransferCurrentRunnable(this));
		}
		if ((adapter.getCount() > 1) && (selectedItem != null) && (storage == null)) {
			list.add("Transfer multiple to local storage");
			actions.add(new TransferPromptRunnable(this));
		}
		if ((adapter.getCount() > 0) && (selectedItem != null)) {
			list.add("Delete");
			actions.add(new DeleteCurrentRunnable(this));
		}
		if (adapter.getCount() > 1) {
			list.add("Delete multiple");
			actions.add(new DeletePromptRunnable(this));
		}

		if (list.size() == 0) return;

		createDialogBuilder(this)
		.setTitle(null)
		.setCancelable(true)
		.setItems(list.toArray(new CharSequence[list.size()]), new ChoiceClickListener(this, actions))
		.show()
		.setCanceledOnTouchOutside(false);
	}

	public void onPlayVideoClick(View view) {
		if (busy) return;

		PackageManager pm = getPackageManager();
		boolean MXAdFound = false;
		try {
			// getPackageInfo throws for an app that is not installed, and the catch leaves the
			// flag false.
			MXAdFound = pm.getPackageInfo("com.mxtech.videoplayer.ad", 0) != null;
		} catch (Exception e) {
		}
		boolean MXProFound = false;
		try {
			MXProFound = pm.getPackageInfo("com.mxtech.videoplayer.pro", 0) != null;
		} catch (Exception e) {
		}
		if (!MXAdFound && !MXProFound) {
			createDialogBuilder(this)
			.setTitle("Play video")
			.setMessage(Html.fromHtml("<b>MX Player</b> is required for video playback. Open <b>Google Play</b> to download <b>MX Player</b> ?"))
			.setPositiveButton("Yes", new PlayStoreListener(this))
			.setNegativeButton("No", null)
			.show()
			.setCanceledOnTouchOutside(false);
		} else {
			// Live view is paused only for movies streamed from the camera. A local movie is
			// opened as a file Uri instead.
			boolean pause = selectedItem.movieMedia != null;
			if (pause) connection.service.setLiveViewPaused(true);

			resultPending = true;

			try {
				Intent intent = new Intent();
				intent.setAction(Intent.ACTION_VIEW);
				if (selectedItem.movieMedia != null) { 
					intent.setDataAndType(Uri.parse(connection.service.getFileUrl(selectedItem.movieMedia.handle)), "video/quicktime");
					intent.putExtra("title", selectedItem.movieMedia.fileName);
				} else if (selectedItem.movieFile != null) {
					intent.setDataAndType(Uri.fromFile(new File(selectedItem.movieFile.filenameLocation)), "video/quicktime");
					intent.putExtra("title", selectedItem.movieFile.filenameCamera);
				}
				intent.putExtra("return_result", true);
				intent.putExtra("fast_mode", true);
				intent.putExtra("suppress_error_message", true);
				// The paid player is preferred when both are installed.
				if (MXProFound) {
					intent.setPackage("com.mxtech.videoplayer.pro");
					intent.setClassName("com.mxtech.videoplayer.pro", "com.mxtech.videoplayer.ActivityScreen");
				} else {
					intent.setPackage("com.mxtech.videoplayer.ad");
					intent.setClassName("com.mxtech.videoplayer.ad", "com.mxtech.videoplayer.ad.ActivityScreen");
				}
				startActivityForResult(intent, 9876);
			} catch (Exception e) {
			}
		}
	}

	@Override
	protected void onStart() {
		super.onStart();
		// Adapter loading runs only between onStart and onStop, so it is paused whenever the
		// activity is not visible.
		adapter.setLoadingPaused(false);
	}

	@Override
	protected void onStop() {
		adapter.setLoadingPaused(true);
		super.onStop();
	}
}
