/*
 * Drives one camera session over a DslrCamera connection. The constructor checks that the camera
 * supports the needed operations. initProperties resets a cache of Settings keyed by property
 * code, sends a startup sequence and announces local pseudo-properties. pollEvents reads the event
 * buffer returned by command 0x9116 and parses its records into that cache, the object list and
 * the listener callbacks. Capture, bulb and shutter methods start with beginOperation and end with
 * runEventLoop, which polls until a new object appears and then keeps fetching live view frames.
 * Frame fetching draws on pooled byte buffers, value buffers, a six-slot bitmap ring and the
 * one-permit commandSemaphore that disconnect and releaseBitmaps also wait on.
 */
package eu.chainfire.libdslr;

import android.annotation.SuppressLint;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Rect;
import android.os.Build;
import android.os.SystemClock;

import java.io.InputStream;
import java.util.ArrayList;
import java.util.Date;
import java.util.HashMap;
import java.util.Iterator;
import java.util.Set;
import java.util.TimeZone;
import java.util.concurrent.Semaphore;

/**
 * Holds all per-camera state for one session; most fields are filled by initProperties and
 * pollEvents and read by the command methods, so pollEvents output drives what the other methods
 * do.
 */
public class EosCamera {
	/**
	 * Static, so ids are shared by every instance in the process; fetchFrame uses them to tag its
	 * command task and its log lines.
	 */
	private static long requestCounter = 0;
	
	/**
	 * Synchronized on the class, so two threads never get the same id; the counter is incremented
	 * before it is returned, so the first id is 1.
	 */
	private static synchronized long nextRequestId() {
		requestCounter++;
		return requestCounter;
	}
	
	/**
	 * Adds the default zone's offset at that instant, DST included, before dividing. For example,
	 * 3,600,000 ms in a zone one hour ahead gives (3,600,000 + 3,600,000) / 1000 = 7200. Integer
	 * division truncates toward zero.
	 */
	public static long localTimeSeconds(Date date) {
		return (date.getTime() + TimeZone.getDefault().getOffset(date.getTime())) / 1000;
	}
	
	/**
	 * Plain epoch seconds, truncated; no zone is applied.
	 */
	public static long utcSeconds(Date date) {
		return date.getTime() / 1000;
	}

	/**
	 * Reports 1 or 0 for whether the default zone is in daylight time at that instant.
	 */
	public static long daylightSavingFlag(Date date) {
		if (TimeZone.getDefault().inDaylightTime(date)) {
			return 1;
		} else {
			return 0;
		}
	}
	
	/**
	 * Returns 12 bytes: the three fields of one table row, each as a 32-bit little-endian value.
	 * The row is chosen from the zone's standard offset, with DST removed.
	 */
	public static byte[] encodeTimeZone(Date date) {
		// Rows: { 12, zone index, UTC offset in minutes }
		long tzDst[][] = { 
			{ 12, 1 , 	765 },
		    { 12, 2 , 	720 },
		    { 12, 3 , 	660 },
		    { 12, 4 , 	600 },
		    { 12, 5 , 	570 },
		    { 12, 6 , 	540 },
		    { 12, 7 , 	480 },
		    { 12, 8 , 	420 },
		    { 12, 9 , 	390 },
		    { 12, 10, 	360 },
		    { 12, 11, 	345 },
		    { 12, 12, 	330 },
		    { 12, 13, 	300 },
		    { 12, 14, 	270 },
		    { 12, 15, 	240 },
		    { 12, 16, 	210 },
		    { 12, 17, 	180 },
		    { 12, 18, 	120 },
		    { 12, 19, 	60 },
		    { 12, 20, 	0 },
		    { 12, 21, 	(long)-60 },
		    { 12, 22, 	(long)-120 },
		    { 12, 23, 	(long)-180 },
		    { 12, 24, 	(long)-210 },
		    { 12, 25, 	(long)-240 },
		    { 12, 26, 	(long)-240 },
		    { 12, 27, 	(long)-300 },
		    { 12, 28, 	(long)-360 },
		    { 12, 29, 	(long)-420 },
		    { 12, 30, 	(long)-480 },
		    { 12, 31, 	(long)-540 },
		    { 12, 32, 	(long)-600 },
		    { 12, 33, 	(long)-660 },
		};
		
		// Uses the default zone, so the result changes with the device's zone setting.
		TimeZone tz = TimeZone.getDefault();
		int dst = 0;
		// getOffset includes daylight saving, so the DST amount is taken back out to get the
		// standard offset.
		if (tz.inDaylightTime(date)) {
			dst = tz.getDSTSavings();
		}
		// The offset is in minutes. For example, a zone 60 minutes ahead in summer with 60 minutes
		// of DST gives (7,200,000 - 3,600,000) / 1000 / 60 = 60.
		int time = (tz.getOffset(date.getTime()) - dst) / 1000 / 60; 
		
		// The table is ordered by descending offset. The loop keeps the last row whose offset is
		// at or above the local offset and stops at the first row below it. For 60 it ends on
		// index 18 (offset 60). For 90 it ends on index 17 (offset 120), so an offset between rows
		// rounds up. For the duplicated -240 it keeps index 25. An offset above 765 fails at row 0
		// and leaves index 0, and one below -660 ends on the last row.
		int index = 0;
		for (int i = 0; i < tzDst.length; i++) {
			if ((int)tzDst[i][2] >= time) {
				index = i;
			} else {
				break;
			}
		}
		
		// Each field is written lowest byte first; a negative offset comes out as two's
		// complement, so -60 becomes c4 ff ff ff.
		return new byte[] {
			(byte)(tzDst[index][0] & 0xff),
			(byte)((tzDst[index][0] >> 8) & 0xff),
			(byte)((tzDst[index][0] >> 16) & 0xff),
			(byte)((tzDst[index][0] >> 24) & 0xff),
			(byte)(tzDst[index][1] & 0xff),
			(byte)((tzDst[index][1] >> 8) & 0xff),
			(byte)((tzDst[index][1] >> 16) & 0xff),
			(byte)((tzDst[index][1] >> 24) & 0xff),
			(byte)(tzDst[index][2] & 0xff),
			(byte)((tzDst[index][2] >> 8) & 0xff),
			(byte)((tzDst[index][2] >> 16) & 0xff),
			(byte)((tzDst[index][2] >> 24) & 0xff),
		};
	}

	/**
	 * sessionId is copied from the connection handle once and is the first argument of every
	 * listener callback made here.
	 */
	DslrCamera connection = null;
	volatile int sessionId = 0;
	/**
	 * Source of operation and property support checks, device info and object info.
	 */
	private PtpDevice cameraInfo = null;
	
	/**
	 * Maps Long property codes to Settings. Entries are created on demand by getProperty and the
	 * map is cleared by initProperties. pollEvents treats a call as the first poll only while this
	 * map is empty.
	 */
	private HashMap propertiesByCode = new HashMap();
	/**
	 * Maps keys made by buildKey from a group and code to SampleBuffer objects filled from
	 * custom-function records.
	 */
	private HashMap objectsByKey = new HashMap();
	
	// Class state
	private boolean liveViewStopped = true;
	/**
	 * Set by pollEvents when the 0xD1B0 option list contains 8. It changes which property set
	 * fetchFrame requests and lets switchLiveView pick resolution-specific values.
	 */
	public boolean hasResolutionList = false;
	/**
	 * Cleared on the first successful live view start, which then polls three times and retries
	 * once if 0xD1B0 still reads 0.
	 */
	public boolean pendingInit = true;
	
	/**
	 * Consulted when switchLiveView gets ON or LCD_ON, and by fetchFrame to choose between the two
	 * property sets.
	 */
	public LevelSetting liveViewMode = LevelSetting.MEDIUM;
	
	/**
	 * Measured with elapsedRealtime; getPollDelay uses it to keep polls at least 300 ms apart.
	 */
	private long lastPollTime = 0;
	/**
	 * Set by sendKeepAlive; getCommandDelay counts 5000 ms from it, which paces keep-alives during
	 * bulb exposures.
	 */
	private long lastSetTime = 0;
	/**
	 * Measured with System.nanoTime, a different clock from the two fields above; getFrameDelay
	 * compares it with the live view interval.
	 */
	private long lastCommandTime = 0;
	/**
	 * Selects which of the two live view intervals getFrameDelay uses.
	 */
	volatile boolean jpegFrameMode = true;
	/**
	 * -1 means unknown. initProperties sets both from the model string, and focus-info records in
	 * pollEvents overwrite them.
	 */
	int imageWidth = -1;
	int imageHeight = -1;
	
	/**
	 * One 512 KiB buffer reused by every poll, so each poll overwrites the bytes of the previous
	 * one.
	 */
	private byte[] eventBuffer = new byte[512 * 1024];
	
	/**
	 * Set on every fetchFrame call to one of the two arrays below, which are then passed as
	 * command parameters.
	 */
	private Long [] activeProperties = null;
	private Long [] liveViewPropsSmall = { 
			0x9153L,
			0x100000L
	};
	private Long [] liveViewPropsLarge = { 
			0x9153L,
			0x200000L,
			1L,
			0L
	};
	
	/**
	 * Pool of 16 arrays of 256 longs, created on first use and guarded by propertyLock; each slot
	 * is marked free or taken in propertyBufferFree.
	 */
	private long[][] propertyValueBuffers = null;
	private boolean[] propertyBufferFree = null; 
	/**
	 * A distinct Integer instance used only as a monitor, so its lock is not shared with other
	 * code.
	 */
	private Integer propertyLock = new Integer(0);
	
	/**
	 * Pool of four frame buffers, created on first use and guarded by imageLock. Buffers are 2 MiB
	 * each on a smartphone Wi-Fi link and 1 MiB otherwise.
	 */
	private byte[][] imageBuffers = null;
	private boolean[] imageBufferFree = null; 
	private Integer imageLock = new Integer(0);

	/**
	 * Mirrors the last value passed to setFocusing, so focusListener is told only about changes.
	 */
	private boolean autoFocusing = false; 
	/**
	 * -1 means no saved mode. initProperties stores the cached 0xD1A9 value. beginOperation and
	 * setLiveViewPaused write 0 to that property, and runEventLoop, cancelAutoFocus,
	 * startAutoFocus and disconnect write this value back.
	 */
	private long savedAfMode = -1; 

	/**
	 * Reset to None at the start of every runEventLoop.
	 */
	volatile FocusState focusState = FocusState.None;
	
	/**
	 * The capability flags below are set in initProperties from operation support checks and gate
	 * the live view, remote release and bulb paths.
	 */
	private boolean supportsLiveView = false;
	private boolean supportsRemoteAf = false;
	private boolean movieMode = false;
	private boolean supportsBulb = false;
	private boolean liveViewReady = false;
	private boolean useHighQuality = false;
	
	/**
	 * Nesting counter for setBatchMode; while it is above zero, beginOperation keeps the object
	 * list.
	 */
	private int batchDepth = 0;
	
	// object count at the start of an operation
	private int sizeMark = 0;
	/**
	 * While true, the AF mode is not restored after operations, and runEventLoop runs only if live
	 * view reports ready.
	 */
	private boolean liveViewPaused = false;
	
	/**
	 * 0, 1 or 2, recording the press state that remoteRelease last sent successfully;
	 * cancelAutoFocus sends a half release when it is above 0.
	 */
	private int afSubState = 0;
	
	/**
	 * Positive response code from the last failed remoteRelease; capture retries the half press
	 * only while this is 0x2019.
	 */
	private int lastError = 0;
	
	/**
	 * Both are captured from announced events and used by setPropertyLong to widen values written
	 * to 0xD1C1.
	 */
	private long autoLightingOptimizer = 0;
	private long aeMode = 0;

	/**
	 * Set by the constructor's model check or by a 0xD1C1 event value of 0x100 or more. It makes
	 * 0xD1C1 values below 0x100 be multiplied by 0x101 before they are announced.
	 */
	boolean isLegacyModel = false;
	
	/**
	 * Mirrors the camera's 0xD11C value from events and is updated by setCaptureTarget after a
	 * successful write.
	 */
	public int  captureTarget = 0;
	public boolean preferQualityOverSpeed = true;
	/**
	 * Bitmaps in the ring are dropped and recreated when their config differs from this one.
	 */
	public Bitmap.Config bitmapConfig = Bitmap.Config.ARGB_8888;
	
	/**
	 * Integer division gives 66 ms for frame pacing; the constructor lowers it to 33 ms for some
	 * models. The alternate interval below is used when jpegFrameMode is false.
	 */
	public int liveViewIntervalMs = 1000 / 15;
	private int liveViewIntervalAltMs = 1000 / 30;
	
	/**
	 * Raw list of ObjectInfo. It is cleared by beginOperation unless a batch is open and by the
	 * outermost setBatchMode(true).
	 */
	public ArrayList objectList = new ArrayList();
	/**
	 * The last 16 object handles, newest first; addObject ignores any handle found here.
	 */
	public long[] recentObjectIds = new long[16];

	public PropertyChangeListener propertyListener = null;
	public DataListener eventListener = null;
	public ObjectListener objectListener = null;	
	public ChangeListener focusListener = null;
	public FileListener transferListener = null;
	
	public boolean afStarted = false;
	/**
	 * Set by the capture and shutter methods on any failed step; runEventLoop returns at once when
	 * it is true.
	 */
	public boolean operationFailed = false;
	
	/**
	 * Rebuilt from focus-info records. focusFrameSize and focusBitWidth describe the blob layout,
	 * and setFocusAreaBit needs both to be non-zero.
	 */
	public FocusRegion[] focusAreas = null;
	public int focusFrameSize = 0;
	public int focusBitWidth = 0;
	
	/**
	 * Shared 16 KiB scratch buffer handed to both the native and the platform JPEG decoders.
	 */
	private byte[] decodeTempBuffer = new byte[16384];
	/**
	 * Ring of six reusable bitmaps indexed by nextBitmapSlot. A bitmap handed out by a decode can
	 * be reused or recycled six decodes later.
	 */
	private Bitmap[] bitmapBuffers = null;
	private volatile int nextBitmapIndex = -1;
	
	private volatile Integer bitmapLock = new Integer(0);
	
	/**
	 * One permit, fair ordering. fetchFrame takes it before reading a frame, and disconnect and
	 * releaseBitmaps take it to wait for a holder to finish.
	 */
	volatile Semaphore commandSemaphore = new Semaphore(1, true);

	/**
	 * Fails unless the connection is open and the camera supports operations 0x9115, 0x9114 and
	 * 0x9153. The model string then sets the live view interval. Any failure is rethrown unchanged
	 * through sneakyThrow, so callers receive the original exception without a checked
	 * declaration.
	 */
	public EosCamera(DslrCamera connection, PtpDevice cameraInfo)
	{
		this.connection = connection;
		sessionId = connection.getHandle();
		this.cameraInfo = cameraInfo;
		
		try {
			if (!this.connection.isOpen()) {
				throw(new Exception("ERROR: No device connection!"));
			}
			
			if (
					(!this.cameraInfo.supportsOperation(0x9115)) ||
					(!this.cameraInfo.supportsOperation(0x9114)) ||
					(!this.cameraInfo.supportsOperation(0x9153))
			)
				throw(new Exception("EOS: Support not detected"));
			
			if (PtpDeviceDetector.debug) PtpDeviceDetector.log("Canon EOS detected");
			
			if (this.cameraInfo.getDeviceInfo().model != null) {
				String m = this.cameraInfo.getDeviceInfo().model.toLowerCase();
		        // Lower-cased substring tests on the model name. Tokens tested with an endsWith
		        // exclusion match only when more text follows the token. A match raises the frame
		        // rate from 15 to 30.
		        if (
		        		(m.contains("80d")) || 
		        		(m.contains("70d")) || 
		        		(m.contains("7d") && !m.endsWith("7d")) || 
		        		(m.contains("6d")) ||
		        		(m.contains("5d") && (!m.endsWith("5d") && !m.endsWith(" ii"))) ||
		        		(m.contains("1d") && m.contains("x"))) {
		    		liveViewIntervalMs = 1000 / 30;
		    		
		    		// Within the 30 fps group, one suffix also sets isLegacyModel, which changes
		    		// how 0xD1C1 values are scaled.
		    		if (m.contains("5d") && m.endsWith(" iii")) {
		    			isLegacyModel = true;
		    		}

		    		if (PtpDeviceDetector.debug) PtpDeviceDetector.log("JPEG FPS --> 30");
		        } else {
		        	if (PtpDeviceDetector.debug) PtpDeviceDetector.log("JPEG FPS --> 15");
		        }
			}
	        
		} catch (Exception e) {
			// The type argument makes the unchecked cast erase to nothing, so the checked
			// exception propagates as is; writing throw keeps the compiler from expecting a
			// return.
			throw EosCamera.<RuntimeException>sneakyThrow(e);
		}
	}
	
	// rethrows the exception unchanged, without declaring it
	@SuppressWarnings("unchecked")
	private static <T extends Throwable> RuntimeException sneakyThrow(Throwable thrown) throws T
	{
		throw (T) thrown;
	}
	
	/**
	 * Returns null when no record has been stored for that group and code.
	 */
	public SampleBuffer getObject(int group, int code)
	{
		return (SampleBuffer)objectsByKey.get(buildKey(group, code));
	}
	
	/**
	 * Updates the stored SampleBuffer in place or creates one. The three calls below then copy the
	 * first value into pseudo-properties 0x1003, 0x1006 or 0x1007 when the group and code match
	 * the pairs held in ValueFormatter.
	 */
	public SampleBuffer putObject(int group, int code, long[] values)
	{
		SampleBuffer o = getObject(group, code);
		if (o != null)
			o.setValues(values);
		else {
			o = new SampleBuffer(this, group, code, values);
			objectsByKey.put(buildKey(group, code), o);
		}
		
		updatePropertyValue(ValueFormatter.property1003Function, 0x1003, group, code, values);
		updatePropertyValue(ValueFormatter.property1006Function, 0x1006, group, code, values);
		updatePropertyValue(ValueFormatter.property1007Function, 0x1007, group, code, values);
		return o;
	}
	
	public FocusRegion copyFocusArea(FocusRegion fa)
	{
		return new FocusRegion(fa);
	}

	/**
	 * Synchronized on the instance, so frame requests run one at a time. Returns null without
	 * sending anything when all four image buffers are taken.
	 */
	public synchronized ImageFrame fetchFrame(FrameListener listener)
	{
		long id = nextRequestId();
		long now = System.nanoTime();
		
		// The four-entry property set is used only when a resolution list exists and the live view
		// mode is not HIGH.
		if ((hasResolutionList) && (liveViewMode != LevelSetting.HIGH)) {
			activeProperties = liveViewPropsLarge;
		} else {
			activeProperties = liveViewPropsSmall;
		}
		
		byte[] buffer = acquireImageBuffer();
		if (buffer == null) return null;
		
		PipedStreamTask task = new SyncCommandTask(this, id).start(buffer, (Object[])activeProperties);						

		InputStream in = task.getInputStream();
		ImageFrame[] result = new ImageFrame[1];
		Runnable r = new ImagePartReader(this, id, buffer, in, listener, result);
		
		// The permit is taken here and is not released inside this method. An interrupt while
		// waiting is swallowed and the method carries on.
		try {
			commandSemaphore.acquire();
		} catch (InterruptedException e) { 
		}
		// Without a listener the reader runs on this thread, so result[0] is set before returning.
		// With a listener it runs on a new thread and this method does not wait for it.
		if (listener == null) {
			r.run();
		} else {
			new Thread(r).start();
		}
		
		if (PtpDeviceDetector.debug) PtpDeviceDetector.log("[SYNC] command return wait [" + id + "]");
		
		task.getResult();
			
		if (PtpDeviceDetector.debug) PtpDeviceDetector.log("[SYNC] command return [" + id + "]");

		// Stores the time taken when the request began, so getFrameDelay measures from the start
		// of the previous request.
		lastCommandTime = now;
		
		return result[0];
	}
	
	/**
	 * Creates and stores an empty Settings for an unknown code, so it never returns null. Every
	 * call therefore adds to the map, which makes hasProperty true and changes pollEvents'
	 * first-poll test.
	 */
	public Settings getProperty(Long code)
	{
		Settings s = (Settings)propertiesByCode.get(code);
		if (s == null) {
			s = new Settings(this, code);
			propertiesByCode.put(code, s);
		}
		return s;
	}
	
	/**
	 * Rebuilds the property cache and runs the startup sequence. The order matters: capability
	 * flags must be set before the commands that depend on them, and the pseudo-properties are
	 * announced last from the final flag values.
	 */
	public void initProperties() 
	{
		propertiesByCode.clear();
		
		String m = "";
		if (cameraInfo.getDeviceInfo().model != null) {
			m = cameraInfo.getDeviceInfo().model.toUpperCase();
		}
		
		// A token that contains a shorter token is tested first in three places, so the longer
		// name wins. A model that matches nothing keeps the previous dimensions, -1 after
		// construction.
		if (m.contains(" 40D")) {
			imageWidth = 3888;
			imageHeight = 2592;
		} else if (m.contains(" 400D") || m.contains("XTI")) {
			imageWidth = 3888;
			imageHeight = 2592;
		} else if (m.contains(" 450D") || m.contains("XSI") || m.contains("X2")) {
			imageWidth = 4272;
			imageHeight = 2848;
		} else if (m.contains(" 1000D") || m.contains("XS")) {
			imageWidth = 3888;
			imageHeight = 2592;
		} else if (m.contains(" 1DS")) {
			imageWidth = 5616;
			imageHeight = 3744;
		} else if (m.contains(" 1D")) {
			imageWidth = 3888;
			imageHeight = 2592;
		} else if (m.contains(" 5D")) {
			imageWidth = 5616;
			imageHeight = 3744;
		} else if (m.contains(" 50D")) {
			imageWidth = 4752;
			imageHeight = 3168;
		} else if (m.contains(" 500D") || m.contains("T1I") || m.contains("X3")) {
			imageWidth = 4752;
			imageHeight = 3168;
		} else if (m.contains(" 550D") || m.contains("T2I")) {
			imageWidth = 5184;
			imageHeight = 3456;
		} else if (m.contains(" 60D")) {
			imageWidth = 5184;
			imageHeight = 3456;
		} else if (m.contains(" 600D") || m.contains("T3I")) {
			imageWidth = 5184;
			imageHeight = 3456;
		} else if (m.contains(" 1100D") || m.contains("T3")) {
			imageWidth = 4272;
			imageHeight = 2848;
		} else if (m.contains(" 7D")) {
			imageWidth = 4272;
			imageHeight = 2848;
		}
		
		// 0x1001 is a local zoom pseudo-property with options 1, 5 and 10; a 0xD1BA event with
		// value 2 later empties its options.
		Settings zoom = getProperty(0x1001L);
		zoom.type = ValueType.INT_ENUM;
		zoom.value = 1;
		zoom.options = new long[] { 1, 5, 10 };
		
		supportsLiveView = (
			(cameraInfo.supportsOperation(0x9154)) &&
			(cameraInfo.supportsOperation(0x9160))
		);
		supportsRemoteAf = (
			(cameraInfo.supportsOperation(0x9128)) &&
			(cameraInfo.supportsOperation(0x9129))
		);

		supportsBulb = (
			(cameraInfo.supportsOperation(0x9125)) &&
			(cameraInfo.supportsOperation(0x9126))
		);
		// Live view readiness and high JPEG quality both start out equal to live view support.
		liveViewReady = supportsLiveView;
		
		useHighQuality = supportsLiveView;
		// Sends 0x9114 with 0x15 when high quality is on, else 0x01.
		setJpegQuality(true);
		
		setEvfMode(true);
		pollEventsNow();
		
		sendKeepAlive();
		
		setDisplayOn(true);
		setDisplayOn(false);
		
		// True only if the polls above, or an earlier getProperty call, created a 0xD1B1 entry.
		movieMode = hasProperty(0xD1B1L);
		
		// Returns false at once when movieMode is false, so on such cameras this call sends
		// nothing.
		switchLiveView(LevelSetting.OFF);
		
		// Only the low two bits of the current target are passed, and setCaptureTarget does
		// nothing unless liveViewReady is set.
		setCaptureTarget(captureTarget & 3, 0);
		
		savedAfMode = -1L;
		// getProperty never returns null, so savedAfMode ends up as the cached value, 0 if no
		// event has set it, rather than -1.
		Settings afState = getProperty(0xD1A9L);
		if (afState != null) {
			savedAfMode = afState.value;
		}
		
		pollEventsNow();
		
		// Fill in capability pseudo-properties
		
		Settings liveViewSupport = getProperty(0x2006L);
		liveViewSupport.type = ValueType.INT;
		liveViewSupport.value = (supportsLiveView ? 1 : 0);
		if (propertyListener != null) {
			propertyListener.onPropertyChanged(sessionId, liveViewSupport.code, liveViewSupport.value);
		}
		
		Settings remoteAfSupport = getProperty(0x2005L);
		remoteAfSupport.type = ValueType.INT;
		remoteAfSupport.value = (supportsRemoteAf ? 1 : 0);
		if (propertyListener != null) {
			propertyListener.onPropertyChanged(sessionId, remoteAfSupport.code, remoteAfSupport.value);
		}
		
		Settings movieSupport = getProperty(0x2003L);
		movieSupport.type = ValueType.INT;
		movieSupport.value = (movieMode ? 1 : 0);
		if (propertyListener != null) {
			propertyListener.onPropertyChanged(sessionId, movieSupport.code, movieSupport.value);
		}
		
		Settings movieState = getProperty(0xD1B1L);
		Settings movieActive = getProperty(0x2004L);
		movieActive.type = ValueType.INT;
		// Reported active only when movie support was detected and the cached 0xD1B1 value is
		// non-zero.
		movieActive.value = (movieMode && (movieState != null) && (movieState.value != 0) ? 1 : 0);
		if (propertyListener != null) {
			propertyListener.onPropertyChanged(sessionId, movieActive.code, movieActive.value);
		}
		
		Settings focusDelay = getProperty(0x1004L);
		focusDelay.type = ValueType.INT;
		// 0x1004 is a local delay in milliseconds that capture waits on. Writes to it are kept
		// local by sendSetProperty.
		focusDelay.value = 2000;
		if (propertyListener != null) {
			propertyListener.onPropertyChanged(sessionId, focusDelay.code, focusDelay.value);
		}
		
		Settings liveViewReadyState = getProperty(0x2007L);
		liveViewReadyState.type = ValueType.INT;
		liveViewReadyState.value = (liveViewReady ? 1 : 0);
		if (propertyListener != null) {
			propertyListener.onPropertyChanged(sessionId, liveViewReadyState.code, liveViewReadyState.value);
		}
	}
	
	/**
	 * Puts back the saved AF mode, then takes one of two shutdown paths. On a smartphone Wi-Fi
	 * link where 0xD175 is known, it stops live view, turns the display off and writes 0 to
	 * 0xD175. Otherwise it turns the display on, leaves EVF mode, stops live view and drops the
	 * JPEG quality setting.
	 */
	public void disconnect(ConnectionType type)
	{
		if (savedAfMode != -1) {
			setPropertyLong(0xD1A9, savedAfMode, 0);
		}
		if ((type == ConnectionType.WIFI_SMARTPHONE) && (hasProperty(0xD175L))) {
			if (!liveViewStopped) {
				switchLiveView(LevelSetting.OFF);
			}
			setDisplayOn(false);
			getProperty(0xD175L);
			setPropertyLong(0xD175, 0, 0);
		} else {
			setDisplayOn(true);
			setEvfMode(false);
			if (!liveViewStopped) {
				switchLiveView(LevelSetting.OFF);
			}
			setJpegQuality(false);
		}
		
		// Taking and releasing the permit makes disconnect wait until any frame read holding it
		// has let go.
		try {
			commandSemaphore.acquire();
		} catch (InterruptedException e) {
		}
		commandSemaphore.release();
	}
	
	/**
	 * Accepts steps from -3 to 3; 0 succeeds without a command. Negative steps map to 1 to 3, and
	 * positive steps set bit 0x8000, so 2 becomes 0x8002.
	 */
	public boolean driveLens(int step)
	{
		if ((step < -3) || (step > 3)) {
			return false;
		}
		if (step == 0) {
			return true;
		}
		
		long param = 0;
		switch (step) {
			case -3:
				param = 3;
				break;
			case -2:
				param = 2;
				break;
			case -1:
				param = 1;
				break;
			case 1:
				param = 0x8001;
				break;
			case 2:
				param = 0x8002;
				break;
			case 3:
				param = 0x8003;
				break;
			default:
				break;
		}
		
		// retry while the camera reports busy, for at most 300ms
		long t = SystemClock.elapsedRealtime();
		int result = -0xFFFF;
		while (((result == -0xFFFF) || (result == -0x2019)) && (SystemClock.elapsedRealtime() >= t) && (SystemClock.elapsedRealtime() - t < 300)) {
			result = connection.sendCommand(0x9155, param);
		}
		return (result >= 0);
	}
	
	/**
	 * Maps the requested mode to a 0xD1B0 output value and writes it. When needed it also clears
	 * 0xD1B3 and sends 0x913E. It returns true once live view is running or already in the
	 * requested state.
	 */
	public boolean switchLiveView(LevelSetting mode)
	{
		if (!movieMode) {
			return false;
		}
		
		setFocusing(false);
		
		Settings movieState = getProperty(0xD1B1L);
		// A 0xD1B1 value of 2 is treated as movie recording; in that case 0xD1B3 is left untouched
		// below.
		boolean movie = ((movieState != null) && (movieState.value == 2));
		Settings evf = getProperty(0xD1B0L);
		long previous = evf.value;
		long evfExtra = getProperty(0xD1B3L).value;
		
		long target = 0;
		// Base mapping: OFF 0, LCD 1, the plain live modes 2 and the LCD variants 3. The
		// resolution branch below may replace it.
		switch (mode) {
			case OFF:
				target = 0;
				break;
			case ON:
			case HIGH:
			case MEDIUM:
			case LOW:
				target = 2;
				break;
			case LCD:
				target = 1;
				break;
			case LCD_ON:
			case LCD_HIGH:
			case LCD_MEDIUM:
			case LCD_LOW:
				target = 3;
				break;
			default:
				break;
		}
		
		boolean unchanged = false;
		// On a smartphone Wi-Fi link or when a resolution list exists, the value is refined by
		// resolution. For example, ON with liveViewMode MEDIUM gives 8, with HIGH gives 2 and with
		// LOW gives 4. HIGH and LCD_HIGH fall to the default case and keep 2 and 3.
		if ((connection.getType() == ConnectionType.WIFI_SMARTPHONE) || (hasResolutionList)) {
			long resolved;
			switch (mode) {
				case ON:
					switch (liveViewMode) {
						case HIGH:
							resolved = 2;
							break;
						case MEDIUM:
							resolved = 8;
							break;
						case LOW:
							target = 4;
							resolved = target;
							break;
						default:
							resolved = target;
							break;
					}
					break;
				case MEDIUM:
					resolved = 8;
					break;
				case LOW:
					resolved = 4;
					break;
				case LCD_ON:
					switch (liveViewMode) {
						case HIGH:
							resolved = 3;
							break;
						case MEDIUM:
							resolved = 9;
							break;
						case LOW:
							target = 5;
							resolved = target;
							break;
						default:
							resolved = target;
							break;
					}
					break;
				case LCD_MEDIUM:
					resolved = 9;
					break;
				case LCD_LOW:
					resolved = 5;
					break;
				default:
					resolved = target;
					break;
			}
			
			if (evf == null) {
				target = resolved;
				unchanged = false;
			} else {
				// a camera offering two output values gets its first non-zero one
				boolean found = false;
				if ((resolved != 0) && (evf.options != null) && (evf.options.length == 2)) {
					for (long v : evf.options) {
						target = v;
						if (target != 0) {
							found = true;
							break;
						}
					}
				}
				if (!found) {
					target = resolved;
				}
				// The already-in-state shortcut is only possible on this branch; on other
				// connections the value is always written.
				unchanged = (evf.value == target);
			}
		}
		
		PtpDeviceDetector.log(String.format("switchLiveView(mode:%s, smartphone:%d, resolutions:%d, resolution:%s, movie:%d, %d-->%d)",
				mode, (connection.getType() == ConnectionType.WIFI_SMARTPHONE ? 1 : 0), (hasResolutionList ? 1 : 0),
				liveViewMode, (movie ? 1 : 0), previous, target));
		
		if (unchanged) {
			return true;
		}
		
		// For the LCD variants, 0xD1B0 is first set to 2. Then, outside movie recording and when
		// 0xD1B3 is non-zero, it waits 500 ms if live view was off and clears 0xD1B3. previous
		// becomes 2 so the later wait is skipped.
		if (target == 3) {
			setPropertyLong(0xD1B0, 2, 500);
			if ((!movie) && (evfExtra != 0)) {
				if (previous == 0) {
					try {
						Thread.sleep(500);
					} catch (Exception e) { }
				}
				setPropertyLong(0xD1B3, 0, 500);
				previous = 2;
			}
		}
		
		// For OFF the second operand is false, so OFF skips this block and returns false at the
		// end whether or not the write succeeded.
		if ((setPropertyLong(0xD1B0, target, 500)) && (mode != LevelSetting.OFF)) {
			// Waits 500 ms when live view was previously off before touching 0xD1B3.
			if (previous == 0) {
				try {
					Thread.sleep(500);
				} catch (Exception e) { }
			}
			if ((movie) || (evfExtra == 0) || (setPropertyLong(0xD1B3, 0, 500))) {
				liveViewStopped = false;
				connection.sendCommand(0x913E, 0L, null, 0);
				setDisplayOn(false);
				// The first start polls three times. If 0xD1B0 still reads 0 it calls itself once
				// more; pendingInit is already false, so that call does not repeat this block.
				if (pendingInit) {
					pendingInit = false;
					pollEventsNow();
					pollEventsNow();
					pollEventsNow();
					if (getProperty(0xD1B0L).value == 0) {
						switchLiveView(mode);
					}
				}
				return true;
			}
			// Reached when clearing 0xD1B3 failed; live view is switched off before falling
			// through to the stopped state.
			switchLiveView(LevelSetting.OFF);
		}
		
		liveViewStopped = true;
		setDisplayOn(false);
		return false;
	}
		
	/**
	 * Returns true when live view is running but no frame came back, and reports that state as
	 * focusing; runEventLoop keeps looping while it returns true. Any frame received is released
	 * at once.
	 */
	public boolean fetchLiveViewFrame()
	{
		boolean frameMissing = false;
		if (liveViewStopped) {
			setFocusing(false);
		} else {
			ImageFrame frame = fetchFrame(null);
			if (frame != null) {
				frame.release();
			}
			
			if (frame == null) {
				frameMissing = true;
			}

			setFocusing(frameMissing);
		}
		
		return frameMissing;
	}
	
	public boolean pollEventsNow()
	{
		return pollEvents(null);
	}
	
	/**
	 * Sleeps out the rest of the 300 ms poll spacing, reads the event buffer with 0x9116 and walks
	 * its records. Each record begins with a 32-bit size that counts itself; params is the number
	 * of whole 32-bit words after it, so a size of 12 gives 2. Parsing stops at a size below 4 or
	 * beyond the bytes left.
	 */
	public boolean pollEvents(Runnable gotNewObject)
	{
		int wait = getPollDelay();
		if (wait > 0) {
			try {
				Thread.sleep(wait);
			} catch (Exception e) {
				PtpDeviceDetector.logException(e);
			}
		}
		
		boolean hasMore = false;  // processed more than 1 event?
		// Most announcements below are suppressed during a first poll, so the first full dump of
		// properties does not flood propertyListener.
		boolean firstPoll = propertiesByCode.size() == 0;  // first time event-processing, suppress announcements
		byte[] b = eventBuffer;
		int l = connection.sendCommand(0x9116, null, b, b.length, null, 0);
		lastPollTime = SystemClock.elapsedRealtime();
		if (l > 0) {
			LittleEndianInputStream in = new LittleEndianInputStream(b);
			int record = 0;
			while(l >= 4) {
				long size = in.readInt();
				if ((size < 4) || (size > l)) {
					break;
				}
				l -= size;
				int params = (int)((size >> 2) - 1);
				if (PtpDeviceDetector.debug) PtpDeviceDetector.log(String.format("EOS Event Parse: [record==%d][size==%d][params==%d][left==%d]", record++, size, params, l));
				// A record with exactly one parameter word does not set hasMore by itself.
				if (params > 0) {
					if ((hasMore) || (params > 1))
						hasMore = true;
					
					// Records of one or two words are either object deletions (0xC182 with a
					// non-zero handle), a single zero word, or are passed to eventListener with
					// the first word as the code and the rest as data.
					if (params < 3) {
						long ps[] = new long[params];
						for (int i = 0; i < params; i++) {
							ps[i] = in.readInt();
						} 
						if ((ps.length >= 2) && (ps[0] == 0xC182) && (ps[1] != 0)) {
							if (PtpDeviceDetector.debug) PtpDeviceDetector.log(String.format("EOS Event Parse [ObjectDeleted]: %08x", ps[1]));
							removeObject(ps[1]);
						} else if ((params == 1) && (ps[0] == 0x00000000)) {
							// null event
						} else {
							if (PtpDeviceDetector.debug) {
								PtpDeviceDetector.log(String.format("EOS Event Parse: Weird number of parameters [%d]", params));
								for (int i = 0; i < params; i++) {
									PtpDeviceDetector.log(String.format("- Parse [%d] %04x", i + 1, ps[i]));
								}
							}
							
							if ((eventListener != null) && (params > 0)) {
								long[] ps2 = new long[params - 1];
								System.arraycopy(ps, 1, ps2, 0, params - 1);
								eventListener.onData(sessionId, (int)ps[0], ps2);
							}
						}
						
						// skip the rest of the record
						int overread = (int)(size - 4 - (params * 4));
						for (int i = 0; i < overread; i++) {
							in.readByte();
						}							
					} else {
						// Records of three or more words carry an event code and a property code
						// before their payload.
						long event_code = in.readInt();
						long property_code = in.readInt();
						if (PtpDeviceDetector.debug) PtpDeviceDetector.log(String.format("EOS Event Parse: [eventCode==%04x][propertyCode==%04x]", event_code, property_code));
						switch ((int)event_code) {
							// A value change: the 32-bit value follows, so 16 record bytes are
							// consumed before the payload, and size - 4 - 12 is the number of
							// bytes after the value.
							case 0xC189: {
								// property value changed
								long p_value = in.readInt();
								byte[] ps;
								String ps2;
								
								// A focus-info record is read twice using mark and reset: once as
								// raw bytes for blobValue, with the value's four bytes put first,
								// and once field by field.
								if ((property_code == 0xD1D3) && (size >= 32)) {
									// focus info
									if (PtpDeviceDetector.debug) {
										in.mark(16384);
										String buff = "";
										for (int k = 0; k < size - 4 - 12; k++) {
											int byte2 = in.readByte();
											buff += String.format("%02x ", byte2);	
										}
										PtpDeviceDetector.log(String.format("EOS Event Parse [focus][%d]: %s", size, buff));
										in.reset();
									}
									
									in.mark(16384);
									int bytes = (int)(size - 4 - 12);
									if (bytes > 0) {
										ps = new byte[bytes + 4];
										ps[0] = (byte)(p_value & 0xFF);
										ps[1] = (byte)((p_value >> 8) & 0xFF);
										ps[2] = (byte)((p_value >> 16) & 0xFF);
										ps[3] = (byte)((p_value >> 24) & 0xFF);
										ps2 = null;
										for (int i = 0; i < bytes; i++) {
											byte by = (byte)in.readByte();
											ps[i + 4] = by;	
											if (PtpDeviceDetector.debug) ps2 += String.format("%02x ", by);
										}
									} else {
										ps = null;
										ps2 = null;
									}
									
									in.reset();
									
									// The value holds the length of the focus structure. The reads
									// below take eight 16-bit fields, of which the area count,
									// frame count and image size are kept.
									int remaining = (int)p_value;
									in.readShort();
									int frames = in.readShort();
									int areas = in.readShort();
									in.readShort();
									in.readShort();
									in.readShort();
									imageWidth = in.readShort();
									imageHeight = in.readShort();
									
									// The array is reused while the area count stays the same, so
									// earlier states carry over until they are overwritten below.
									if ((focusAreas == null) || (focusAreas.length != areas)) {
										focusAreas = new FocusRegion[areas];
										for (int i = 0; i < areas; i++) {
											focusAreas[i] = new FocusRegion();
											focusAreas[i].category = FocusTarget.Phase;
										}
									}
									
									// The four loops fill width, height, x and y for every area
									// into the bounds fields temporarily; the next loop turns them
									// into a rectangle.
									for (int i = 0; i < areas; i++) {
										focusAreas[i].bounds.right = in.readShort();  // width
									}
									
									for (int i = 0; i < areas; i++) {
										focusAreas[i].bounds.bottom = in.readShort();  // height
									}
									
									for (int i = 0; i < areas; i++) {
										focusAreas[i].bounds.left = in.readShort();
									}
									
									for (int i = 0; i < areas; i++) {
										focusAreas[i].bounds.top = in.readShort();
									}
									
									// x and y are signed centre offsets read as unsigned 16-bit
									// values, with y pointing up. For example, with an image of
									// 6000x4000 and an area at x -500, y 300, width 100 and height
									// 80, the result is left 2450, top 1660, right 2550 and bottom
									// 1740.
									for (int i = 0; i < areas; i++) {
										if (focusAreas[i].bounds.left >= 32768) {
											focusAreas[i].bounds.left = -(65536 - focusAreas[i].bounds.left);
										}											
										if (focusAreas[i].bounds.top >= 32768) {
											focusAreas[i].bounds.top = -(65536 - focusAreas[i].bounds.top);
										}
										
										focusAreas[i].bounds.top = 0 - focusAreas[i].bounds.top;
										
										focusAreas[i].bounds.left = focusAreas[i].bounds.left - (focusAreas[i].bounds.right / 2);
										focusAreas[i].bounds.top = focusAreas[i].bounds.top - (focusAreas[i].bounds.bottom / 2);
										
										focusAreas[i].bounds.left = focusAreas[i].bounds.left + (imageWidth / 2); 
										focusAreas[i].bounds.top = focusAreas[i].bounds.top + (imageHeight / 2);
										focusAreas[i].bounds.right = focusAreas[i].bounds.left + focusAreas[i].bounds.right;
										focusAreas[i].bounds.bottom = focusAreas[i].bounds.top + focusAreas[i].bounds.bottom;
									}
									
									long focused = 0;
									long visible = 0;
									// In the blob, the four value bytes, the 16 header bytes and 8
									// bytes per area come before the bit masks. setFocusAreaBit
									// copies this many bytes unchanged.
									focusFrameSize = areas * 4 * 2 + 20;
									remaining -= 20;
									// The bytes left after the per-area data select the mask
									// width: three masks plus a 2-byte field. So 5 means 8-bit
									// masks, 8 means 16-bit, 14 means 32-bit, 20 means 48-bit and
									// 26 means 64-bit. For example, a value of 100 with 9 areas
									// gives 100 - 20 - 72 = 8.
									int skip1 = remaining - areas * 4 * 2;
									
									out: {
										if (skip1 == 5) {
											focused = in.readByte();
											visible = in.readByte();
											in.readByte();
											focusBitWidth = 8;
											break out;
										} else if (skip1 == 8) {
											focused = in.readShort();
											visible = in.readShort();
											in.readShort();
											focusBitWidth = 16;
											break out;
										} else if (skip1 == 14) {
											focused = in.readInt();
											visible = in.readInt();
											in.readInt();
											focusBitWidth = 32;
											break out;
										} else if (skip1 == 20) {
											focused = in.readLong48();
											visible = in.readLong48();
											in.readLong48();
											focusBitWidth = 48;
											break out;
										} else if (skip1 == 26) {
											focused = in.readLong64();
											visible = in.readLong64();
											in.readLong64();								
											focusBitWidth = 64;
											break out;
										}
										// For any other length the masks are skipped and focused
										// and visible stay 0, so every area below becomes None.
										// The short read after this block accounts for the last 2
										// bytes.
										for (int i = 0; (i < skip1 - 2) && (i < size); i++) {
											in.readByte();
										}
									}										
									
									in.readShort();
									
									// Bit i of each mask belongs to area i; focused takes priority
									// over visible.
									for (int i = 0; i < areas; i++) {
										if (((focused >> i) & 1) == 1) {
											focusAreas[i].state = FocusState.Focus;
										} else if (((visible >> i) & 1) == 1) {
											focusAreas[i].state = FocusState.Visible;
										} else {
											focusAreas[i].state = FocusState.None;
										}				
									}
							
									// The listener receives the frame count under the 0xD1D3 code,
									// not the raw value.
									if (propertyListener != null) {
										propertyListener.onPropertyChanged(sessionId, property_code, frames);
									}
									
									for (int i = 0; i < size - 4 - 12 - 20 - (areas * 4 * 2) - skip1; i++) {
										in.readByte();
									}
								} else if (property_code == 0xD1A0) {
									// custom functions
									int func_count = (int)in.readInt();
									int read = 1;
									// Example: a size of 48 gives 8 words, enough for one entry
									// with one event of two values: 1 + 3 + 2 + 2 = 8.
									long words = (size - 16) / 4;
									functions:
									for (int i = 0; (i < func_count) && (read + 3 <= words); i++) {
										int entry = (int)in.readInt();
										in.readInt();
										int eventCount = (int)in.readInt();
										read += 1 + 1 + 1;
										for (int j = 0; (j < eventCount) && (read + 2 <= words); j++) {
											int code = (int)in.readInt();
											int length = (int)in.readInt();
											read += 1 + 1;
											if ((length < 0) || (length > words - read)) {
												break functions;
											}
											String buff = null;
											if (PtpDeviceDetector.debug) buff = String.format( "EOS Event Parse: C.Fn [%d.%04x::%04d] ", entry, code, length);
											long[] values = new long[length];
											for (int k = 0; k < length; k++) {
												values[k] = in.readInt();
												read += 1;
												if (PtpDeviceDetector.debug) buff += String.format("%04x ", values[k]);
											}
											if (PtpDeviceDetector.debug) {
												PtpDeviceDetector.log(buff);
											}
											putObject(entry, code, values);
										}
									}
									// Skips whatever the bounds checks left unread.
									for (int i = 0; i < size - 4 - 12 - (read * 4); i++) {
										in.readByte();
									}
									ps = null;
									ps2 = null;
								} else {
									// For any other property, the bytes after the value become the
									// blob, with the value's four bytes first. With no extra bytes
									// ps is null and any earlier blobValue is kept.
									int bytes = (int)(size - 4 - 12);
									if (bytes > 0) {
										ps = new byte[bytes + 4];
										ps[0] = (byte)(p_value & 0xFF);
										ps[1] = (byte)((p_value >> 8) & 0xFF);
										ps[2] = (byte)((p_value >> 16) & 0xFF);
										ps[3] = (byte)((p_value >> 24) & 0xFF);
										ps2 = "";
										for (int i = 0; i < bytes; i++) {
											byte by = (byte)in.readByte();
											ps[i + 4] = by;
											if (PtpDeviceDetector.debug) ps2 += String.format("%02x ", by);
										}
									} else {
										ps = null;
										ps2 = "";
									}
								}
								
								// Only the low 28 bits of 0xD1B0 are cached.
								if (property_code == 0xD1B0) {
									p_value &= 0x0FFFFFFF;
								}
								
								Settings s = getProperty(property_code);
								s.value = p_value;
								// A property first seen through a value change becomes INT but
								// stays invalid, so isPropertyAvailable reports false for it while
								// valid is false.
								if (s.type == ValueType.UNKNOWN) {
									s.type = ValueType.INT;
									s.valid = false;
								}
								
								if (ps != null) s.blobValue = new ValueBlob(this, ps);
								// A zero value for 0xD101 or 0xD102 empties their option list.
								if ((p_value == 0) && ((property_code == 0xD101) || (property_code == 0xD102))) {
									s.options = new long[0];
								}
								
								if ((!firstPoll) && (propertyListener != null)) {
									if ((s.type == ValueType.INT) || (s.type == ValueType.INT_ENUM) || (s.type == ValueType.RAW_ENUM)) {
										// aeMode and autoLightingOptimizer are only captured in
										// this branch, that is, outside a first poll and with a
										// listener set.
										if (s.code == 0xD105) { 
											aeMode = s.value;
										}
										if (s.code == 0xD1C1) {
											autoLightingOptimizer = s.value;
											// On legacy models a small value is widened before it
											// is announced, for example 2 becomes 0x202. A value
											// of 0x100 or more is then cut back to its low four
											// bits, so 0x202 is stored as 2, its options are
											// cleared and the model is marked legacy.
											if ((isLegacyModel) && (s.value < 0x100)) {
												s.value *= 0x101;
											}
										}
										
										propertyListener.onPropertyChanged(sessionId, s.code, s.value);

										if ((s.code == 0xD1C1) && (s.value >= 0x100)) {
											s.value &= 0x0F;
											s.options = new long[0];
											isLegacyModel = true;
										}
									}
								}
								
								// A 0xD1BA value of 2 empties the zoom options; any other value
								// restores 1, 5 and 10. The current zoom value is then announced.
								if (property_code == 0xD1BA) { 
									Settings s2 = getProperty(0x1001L);
									if (s2 != null) {
										if (p_value == 2) {
											s2.options = new long[0];
										} else {
											s2.options = new long[] { 1, 5, 10 };
										}
										if ((!firstPoll) && (propertyListener != null)) {
											propertyListener.onPropertyChanged(sessionId, 0x1001L, s2.value);
										}
									}
								}								
								
								// The movie-active pseudo-property is announced even during a
								// first poll.
								if ((property_code == 0xD1B1) && (propertyListener != null) && (movieMode)) {
									propertyListener.onPropertyChanged(sessionId, 0x2004L, (p_value != 0 ? 1L : 0L));
								}
								
								if (property_code == 0xD11C) {
									captureTarget = (int)p_value;
								}
								
								if (PtpDeviceDetector.debug) {
									PtpDeviceDetector.log(String.format("EOS Event Parse: %04x [%d] --> %d", property_code, size - 12, p_value));
									if ((ps2 != null) && (ps2.length() > 1)) {
										PtpDeviceDetector.log(String.format("EOS Event Parse: %04x [MORE] --> %s", property_code, ps2));
									}
								}
								
								break;
							}
								
							// An option-list change: a type word follows. 0xD113 is always treated
							// as type 1.
							case 0xC18A: {
								// available values changed
								long type = in.readInt();
								if (property_code == 0xD113) {
									type = 1;
								}
								
								// For type 3 the next word is an entry count despite its name. It
								// is reset to 0 when negative or larger than the bytes left.
								if (type == 0x00000003) { 
									int bytes = (int)in.readInt();
									if ((bytes < 0) || (bytes > size - 20)) {
										bytes = 0;
									}
									if (PtpDeviceDetector.debug) PtpDeviceDetector.log(String.format("EOS Event Parse: %04x (%d entries)", property_code, bytes));
									Settings s = getProperty(property_code);
									// Structured blobs: each entry's length is size1 * size2 + 4,
									// taken from its first two words, which are peeked with mark
									// and reset and then read as part of the entry. boundedLength
									// clamps it to what remains; for example, 2 and 3 give 10
									// bytes.
									if (
											(property_code == 0xD120) || 
											(property_code == 0xD121) || 
											(property_code == 0xD122) ||
											(property_code == 0xD123)
									) {
										// Structured blob support
										int skip = 0;
										s.blobOptions = new ValueBlob[bytes];
										for (int i = 0; i < bytes; i++) {
											in.mark(16384);
											long size1 = in.readInt();
											long size2 = in.readInt();
											in.reset();
											byte[] buffer = new byte[boundedLength(size1 * size2 + 4, size - 20 - skip)];
											String buff = "";
											for (int j = 0; j < buffer.length; j++) {
												buffer[j] = (byte) in.readByte();
												skip++;
												if (PtpDeviceDetector.debug) buff += String.format("%02x ", buffer[j]);
											}
											if (PtpDeviceDetector.debug) PtpDeviceDetector.log(String.format("- [%04x] %s", property_code, buff));
											s.blobOptions[i] = new ValueBlob(this, buffer);
										}
										s.type = ValueType.RAW_ENUM;	
										
										// Skips what is left of the record after the entries.
										for (int i = 0; i < size - 4 - 16 - skip; i++) {
											in.readByte();
										}
									} else if (
											(property_code == 0xD1BE) ||
											(property_code == 0xD1CC) ||
											(property_code == 0xD1CD)
											) {
										// Raw blob support
										if (PtpDeviceDetector.debug) PtpDeviceDetector.log(String.format("EOS Event Parse: Raw enum type [%04x]", property_code));
										
										// Raw blobs: each entry's first word is its length, and it
										// is read as part of the entry.
										int skip = 0;
										s.blobOptions = new ValueBlob[bytes];
										for (int i = 0; i < bytes; i++) {
											in.mark(16384);
											long size1 = in.readInt();
											in.reset();
											byte[] buffer = new byte[boundedLength(size1, size - 20 - skip)];
											String buff = "";
											for (int j = 0; j < buffer.length; j++) {
												buffer[j] = (byte) in.readByte();
												skip++;
												if (PtpDeviceDetector.debug) buff += String.format("%02x ", buffer[j]);
											}
											if (PtpDeviceDetector.debug) PtpDeviceDetector.log(String.format("- [%04x] %s", property_code, buff));
											s.blobOptions[i] = new ValueBlob(this, buffer);
										}
										s.type = ValueType.RAW_ENUM;
										
										for (int i = 0; i < size - 4 - 16 - skip; i++) {
											in.readByte();
										}
									} else {
										// The element size is the data length divided by the
										// count: 0 means an empty set, 4 means integers and
										// anything else means fixed-size raw entries. For example,
										// 16 data bytes with a count of 4 give integers.
										long dataSize = size - 20;
										long setSize = 0;
										if (bytes > 0) {
											setSize = dataSize / bytes;
										}
										if (PtpDeviceDetector.debug) PtpDeviceDetector.log(String.format("EOS Event Parse: %s enum type [%04x] (%d,%d,%d)", 
												(setSize == 0 ? "Empty" : setSize == 4 ? "Int" : "Raw"), property_code, bytes, dataSize, setSize));
										if (setSize == 0) {
											// Empty set
											if (s.type == ValueType.UNKNOWN) {
												s.type = ValueType.INT_ENUM;
											}
											if (s.options != null) {
												s.options = new long[0];
											}
											if (s.blobOptions != null) {
												s.blobOptions = new ValueBlob[0];
											}
										} else if (setSize == 4) {
											// Integer set
											s.type = ValueType.INT_ENUM;
											s.options = new long[bytes];
											for (int i = 0; i < bytes; i++) {
												s.options[i] = in.readInt();
												if (PtpDeviceDetector.debug) PtpDeviceDetector.log(String.format("- [%04x] %d", property_code, s.options[i]));
											} 
										} else {
											// Raw set
											s.type = ValueType.RAW_ENUM;
											s.blobOptions = new ValueBlob[bytes];
											for (int i = 0; i < bytes; i++) {
												byte[] buffer = new byte[(int) setSize];
												String buff = "";
												for (int j = 0; j < buffer.length; j++) {
													buffer[j] = (byte)in.readByte();
													if (PtpDeviceDetector.debug) buff += String.format("%02x ", buffer[j]);
												}
												if (PtpDeviceDetector.debug) PtpDeviceDetector.log(String.format("- [%04x] %s", property_code, buff));
												s.blobOptions[i] = new ValueBlob(this, buffer);
											}
										}
										s.patchOptions();
										
										// An option value of 8 in 0xD1B0's list turns on
										// resolution handling in fetchFrame and switchLiveView.
										if ((s.code == 0xD1B0) && (!hasResolutionList)) {
											for (long v: s.options) {
												if (v == 0x08) {
													hasResolutionList = true;
													break;
												}
											}
										}
										
										// Skips the bytes left by integer division; for example,
										// 18 data bytes with a count of 4 gives 4-byte entries and
										// 2 bytes skipped.
										for (int i = 0; i < size - 20 - (bytes * setSize); i++) {
											in.readByte();
										}
									}
									
									// After the options change, the current value is announced
									// unless this is a first poll.
									if (!firstPoll) {
										if (propertyListener != null) {
											if ((s.type == ValueType.INT) || (s.type == ValueType.INT_ENUM) || (s.type == ValueType.RAW_ENUM)) {
												propertyListener.onPropertyChanged(sessionId, s.code, s.value);
											}
										}
									}
								} else if (type == 0x00000001) {
									// integer
									in.readInt();
									if (PtpDeviceDetector.debug) PtpDeviceDetector.log(String.format("EOS Event Parse: Integer type [%04x]", property_code));
									Settings s = getProperty(property_code);
									s.type = ValueType.INT;
									
									for (int i = 0; i < size - 4 - 16; i++) {
										in.readByte();
									}
								} else if (type == 0x00000007) {
									// string
									in.readInt();
									if (PtpDeviceDetector.debug) PtpDeviceDetector.log(String.format("EOS Event Parse: String type [%04x]", property_code));
									Settings s = getProperty(property_code);
									s.type = ValueType.STRING;
									
									for (int i = 0; i < size - 4 - 16; i++) {
										in.readByte();
									}
								} else {
									// unknown/ambiguous
									if (PtpDeviceDetector.debug) PtpDeviceDetector.log(String.format("EOS Event Parse: Unknown enum type [%04x,%d,%d]", property_code, type, params));
									Settings s = getProperty(property_code);
									// For any other type the cached type is reset to UNKNOWN,
									// which makes isPropertyAvailable report false.
									s.type = ValueType.UNKNOWN;
									for (int i = 0; i < size - 4 - 12; i++) {
										in.readByte();
									}
								}
								break;
							}
								
							// Metering info: a flags word selects which blocks follow, and used
							// counts the bytes consumed after the property-code word. The known
							// bits are 0x001, 0x002, 0x004, 0x008, 0x010, 0x040, 0x100 and 0x200,
							// which make up 0x35F. If any other bit is set, nothing is parsed and
							// the whole record is skipped.
							case 0xC1A5: {
								// Metering info
								if (PtpDeviceDetector.debug) {
									in.mark(16384);
									String buff = "";
									buff += String.format("%02x %02x %02x %02x ", (property_code >> 0) & 0xFF, (property_code >> 8) & 0xFF, (property_code >> 16) & 0xFF, (property_code >> 24) & 0xFF);
									for (int i = 0; i < size - 4 - 8; i++) {
										int byte2 = in.readByte();
										buff += String.format("%02x ", byte2);
									}
									PtpDeviceDetector.log(String.format("EOS Event Parse: MeteringInfo [%04x] %s", event_code, buff));
									in.reset();
								}
								
								int used = 4;
								long flags = in.readInt();
								long unknownFlags = flags & ~0x35FL;
								if (unknownFlags != 0) {
									if (PtpDeviceDetector.debug) PtpDeviceDetector.log(String.format("EOS Event Parse: MeteringInfo: Unknown flags [%04x]", unknownFlags));
								} else {
									if ((flags & 0x001) != 0) {
										int byte1a = in.readByte();
										int byte1b = in.readByte();
										if (PtpDeviceDetector.debug) PtpDeviceDetector.log(String.format("EOS Event Parse: MeteringInfo: U1 --> [%02x %02x]", byte1a, byte1b));
										used += 2;
									}
									
									if ((flags & 0x002) != 0) {  // tv
										for (int i = 0; i < 5; i++) {
											in.readByte();
										}
										
										long tv = in.readByte();
										if (PtpDeviceDetector.debug) PtpDeviceDetector.log(String.format("EOS Event Parse: MeteringInfo: Tv --> [%02x] %s", tv, ValueFormatter.formatValue(0xD102L, tv)));
										used += 6;
										
										// Tv, Av and ISO readings update the cache and are
										// announced only outside a first poll, so a first poll
										// leaves their cached values as they were.
										if (!firstPoll) {
											Settings s3 = getProperty(0xD102L);
											s3.value = tv;
											if (propertyListener != null) {
												propertyListener.onPropertyChanged(sessionId, 0xD102L, tv);
											}											
										}
									}
									if ((flags & 0x004) != 0) {  // av
										for (int i = 0; i < 4; i++) {
											in.readByte();
										}
										
										long av = in.readByte();
										if (PtpDeviceDetector.debug) PtpDeviceDetector.log(String.format("EOS Event Parse: MeteringInfo: Av --> [%02x] %s", av, ValueFormatter.formatValue(0xD101L, av)));
										used += 5;
										
										if (!firstPoll) {
											Settings s3 = getProperty(0xD101L);
											s3.value = av;
											if (propertyListener != null) {
												propertyListener.onPropertyChanged(sessionId, 0xD101L, av);
											}
										}
									}
									if ((flags & 0x008) != 0) {  // iso
										for (int i = 0; i < 3; i++) {
											in.readByte();
										}
										
										long iso = in.readByte();
										if (PtpDeviceDetector.debug) PtpDeviceDetector.log(String.format("EOS Event Parse: MeteringInfo: ISO --> [%02x] %s", iso, ValueFormatter.formatValue(0xD103L, iso)));
										used += 4;
										
										if (!firstPoll) {
											Settings s3 = getProperty(0xD103L);
											s3.value = iso;
											if (propertyListener != null) {
												propertyListener.onPropertyChanged(sessionId, 0xD103L, iso);
											}
										}
									}
									if ((flags & 0x010) != 0) {
										int byte2a = in.readByte();
										int byte2b = in.readByte();
										int byte2c = in.readByte();
										int byte2d = in.readByte();
										if (PtpDeviceDetector.debug) PtpDeviceDetector.log(String.format("EOS Event Parse: MeteringInfo: U2 --> [%02x %02x %02x %02x]", byte2a, byte2b, byte2c, byte2d));
										used += 4;
									}
									if ((flags & 0x040) != 0) {  // exposure correction
										in.readByte();
										int byte3b = in.readByte();
										int byte3c = in.readByte();
										for (int i = 0; i < 4; i++) {
											in.readByte();
										}
										if (PtpDeviceDetector.debug) PtpDeviceDetector.log(String.format("EOS Event Parse: MeteringInfo: EC --> [%02x:%02x] %s", byte3b, byte3c, ValueFormatter.decodeExposureStep(byte3c)));
										used += 7;
										
										if ((!firstPoll) && (propertyListener != null)) {
											// 0x1008 receives the compensation byte when the
											// preceding byte is positive, and 4096 otherwise.
											propertyListener.onPropertyChanged(sessionId, 0x1008L, (byte3b > 0 ? byte3c : 4096));
										}
									}
									if ((flags & 0x100) != 0) {
										int byte4a = in.readByte();
										int byte4b = in.readByte();
										int byte4c = in.readByte();
										int byte4d = in.readByte();
										if (PtpDeviceDetector.debug) PtpDeviceDetector.log(String.format("EOS Event Parse: MeteringInfo: U3 --> [%02x %02x %02x %02x]", byte4a, byte4b, byte4c, byte4d));
										used += 4;
									}
									if ((flags & 0x200) != 0) {
										int byte5a = in.readByte();
										int byte5b = in.readByte();
										int byte5c = in.readByte();
										int byte5d = in.readByte();
										if (PtpDeviceDetector.debug) PtpDeviceDetector.log(String.format("EOS Event Parse: MeteringInfo: U4 --> [%02x %02x %02x %02x]", byte5a, byte5b, byte5c, byte5d));
										used += 4;
									}
								}
								
								// Skips whatever the flag blocks did not consume.
								for (int i = 0; i < (size - 4 - 8 - used); i++) {
									in.readByte();
								}
								break;
							}
								
							// New object: the property-code word is the object handle, followed by
							// the remaining parameter words. The callback runs before the object
							// info is fetched and added.
							case 0xC181:
							case 0xC1A7: {
								// new object
								long[] ps2 = new long[params - 1];
								ps2[0] = property_code;
								for (int k = 0; k < params - 2; k++) {
									long event_v = in.readInt();
									ps2[k + 1] = event_v;
								}
								
								if (gotNewObject != null) gotNewObject.run();
								ObjectInfo oi = cameraInfo.getObjectInfo(ps2[0]);
								
								if (PtpDeviceDetector.debug) PtpDeviceDetector.log(String.format("EOS Event Parse [ObjectCreated]: %08x :: %s", ps2[0], oi.fileName));
								addObject(oi);
								
								for (int k = 0; k < size - 4 - (params * 4); k++) {
									in.readByte();
								}
								break;
							}
								
							// Transfer request: after skipping 8 bytes come a size word, 4 more
							// skipped bytes and a zero-terminated name; an empty name becomes
							// null. With a transferListener the request is handed to it; without
							// one, 0x9118 is sent for the handle. Either way the object is added
							// to the list.
							case 0xC186: {
								// request object transfer
								in.skip(8);
								long bytes = in.readInt();
								in.skip(4);
								String filename = "";
								int c = 0;
								while(filename.length() < size) {
									c = in.readByte();
									if (c == 0) {
										break;
									}
									filename += (char)c;
								}
								if (filename.equals("")) {
									filename = null;
								}
								if (PtpDeviceDetector.debug) PtpDeviceDetector.log(String.format("EOS Event Parse [RequestObjectTransfer]: %08x :: %s", property_code, filename));
								if (transferListener != null) {
									transferListener.onFileEvent(property_code, bytes, filename);
								} else {
									connection.sendCommand(0x9118, property_code);
								}
								addObject(cameraInfo.getObjectInfo(property_code));
								
								int nameLength = (filename == null ? 0 : filename.length());
								for (int i = 0; i < size - 4 - 8 - 16 - nameLength - 1; i++) {
									in.readByte();
								}
								break;
							}
								
							// Any other event code is forwarded to eventListener with the
							// property-code word first and the remaining words after it.
							default: {
								if (PtpDeviceDetector.debug) {
									in.mark(16384);
									String buff = "";
									buff += String.format("%02x %02x %02x %02x ", (property_code >> 0) & 0xFF, (property_code >> 8) & 0xFF, (property_code >> 16) & 0xFF, (property_code >> 24) & 0xFF);
									for (int i = 0; i < size - 4 - 8; i++) {
										int byte3 = in.readByte();
										buff += String.format("%02x ", byte3);	
									}
									PtpDeviceDetector.log(String.format("EOS Event Parse: Unhandled event code [%04x] %s", event_code, buff));
									in.reset();
								}
								
								long[] ps2 = new long[params - 1];
								ps2[0] = property_code;
								for (int p = 0; p < params - 2; p++) {
									long event_v = in.readInt();
									ps2[p + 1] = event_v;
								}
								
								if (eventListener != null) {
									eventListener.onData(sessionId, (int)event_code, ps2);
								}
								
								for (int i = 0; i < size - 4 - (params * 4); i++) {
									in.readByte();
								}

								break;
							}
						}
					}
				}
			}
		}
		return hasMore;
	}

	/**
	 * With remote release support, it half-presses, retrying only while the error is 0x2019 and
	 * timeout ms have not passed (a timeout of 0 means no retry). Then it presses fully, releases
	 * fully and releases the half press. Without that support it sends 0x910F once. Either path
	 * ends in runEventLoop.
	 */
	public boolean capture(boolean skipFocus, int timeout)
	{
		beginOperation();
		
		if (supportsRemoteAf) {
			long t = SystemClock.elapsedRealtime();
			boolean focus = remoteRelease(false, false, skipFocus);
			while (!(focus) && (timeout > 0)) {
				if (lastError != 0x2019) {
					break;
				}
				if (SystemClock.elapsedRealtime() < t) {
					break;
				}
				if (SystemClock.elapsedRealtime() - t >= timeout) {
					break;
				}
				
				focus = remoteRelease(false, false, skipFocus);
			}
	
			operationFailed = !(
				(focus) &&
				(remoteRelease(true, false, skipFocus)) &&
				(remoteRelease(true, true, skipFocus)) &&
				(remoteRelease(false, true, skipFocus))
			);
	
			// When live view is ready and 0xD1BF reads 2 after a poll, it waits for what is left
			// of the 0x1004 delay and repeats the whole sequence. For example, with a delay of
			// 2000 and a 300 ms poll it sleeps 1700 ms.
			if (isLiveViewReady()) {
				long t2 = SystemClock.elapsedRealtime();
				Settings ps = getProperty(0xD1BFL);
				if (ps != null) {
					if (!operationFailed) {
						pollEventsNow();
						if (ps.value == 2) {
							long delay = getProperty(0x1004L).value;
							delay -= SystemClock.elapsedRealtime() - t2;
							if (delay > 0) {
								try {
									Thread.sleep(delay);
								} catch (Exception e) { }
							}		
							operationFailed = !((remoteRelease(false, false, skipFocus)) && (remoteRelease(true, false, skipFocus)) && (remoteRelease(true, true, skipFocus)) && (remoteRelease(false, true, skipFocus)));
						}
					}
				}
			}
		} else {
			operationFailed = (connection.sendSimpleCommand(0x910F) < 0);
		}
		
		runEventLoop();
		
		return (!operationFailed);
	}
	
	/**
	 * Holds the shutter open for duration ms using remote release or the 0x9125/0x9126 pair. It
	 * sends 0xC194 events with the elapsed whole seconds, starting with 0. The thread's priority
	 * is raised and is restored in the finally block.
	 */
	public boolean captureBulb(int duration)
	{
		beginOperation();
		
		if (eventListener != null) eventListener.onData(sessionId, 0xC194, new long[1]);
		boolean result = false;
		long t = SystemClock.elapsedRealtime();
		int last = 0; 

		int currentPriority = Thread.currentThread().getPriority();
		Thread.currentThread().setPriority(Thread.MAX_PRIORITY);
		
		try {
			if (supportsRemoteAf) {
				result = (
					(remoteRelease(false, false, true)) &&
					(remoteRelease(true, false, true))
				);
			} else if (supportsBulb) {
				result = (connection.sendSimpleCommand(0x9125) >= 0);
			}
			
			while (result) {
				long time = SystemClock.elapsedRealtime();
				int delay = duration - (int)(time - t);
				if (time - t >= duration) {
					break;
				}
				
				// keep the session alive during long waits
				if ((delay > 5000) && (getCommandDelay() == 0)) {
					sendKeepAlive();
					continue;
				}
				
				int sec = (int)((time - t) / 1000);
				// Each new whole second is announced only while more than 200 ms remain.
				if ((sec != last) && (delay > 200)) {
					if (eventListener != null) eventListener.onData(sessionId, 0xC194, new long[] { sec });
					last = sec;
				}
				
				// Sleeps half the remaining time, at most 100 ms, and spins without sleeping for
				// the last 32 ms. For example, at 900 of 1000 ms it sleeps 50 ms.
				if (delay > 32) {
					SystemClock.sleep(Math.min(100, (delay / 2)));
				}
			}
			
			// Without remote release or bulb support, result is already false here, so that case
			// counts as failure.
			if (result) {
				if (supportsRemoteAf) {
					result = (
						(remoteRelease(true, true, true)) &&
						(remoteRelease(false, true, true))
					);
				} else if (supportsBulb) {
					result = (connection.sendSimpleCommand(0x9126) >= 0);				
				} else {
					result = false;
				}
			}
		} finally {
			Thread.currentThread().setPriority(currentPriority);
		}
		
		if (!result) {
			operationFailed = true;
		}
		runEventLoop();
		return result;
	}
	
	public boolean setPropertyLong(int property, long value) 
	{
		return setPropertyLong(property, value, 5 * 1000);
	}
	
	/**
	 * Writes a 32-bit value through setPropertyBytes. 0xD1C1 values are widened to match the last
	 * value seen from the camera, and 0xD11D and 0xD1DF are skipped, reporting success, unless
	 * they are available.
	 */
	public boolean setPropertyLong(int property, long value, int timeout) 
	{
		if (property == 0xD1C1) {
			// Example with an input of 2: a last-seen value at or above 0x10000 with aeMode 3
			// gives 0x10203, without aeMode 3 gives 0x10202, and one between 0x100 and 0xFFFF
			// gives 0x202.
			if ((value < 0x100) && (autoLightingOptimizer >= 0x100)) {
				if (autoLightingOptimizer >= 0x10000) {
					if (aeMode == 0x03) {
						value *= 0x100;
						value += 0x10003;
					} else {
						value *= 0x101;
						value += 0x10000;
					}
				} else {
					value *= 0x101;
				}
			}
			// A timeout of 0 means a single attempt, because the busy-retry loop breaks as soon as
			// it is checked.
			timeout = 0;
			PtpDeviceDetector.log("PROPERTY_EOS_AutoLightingOptimizer: modified");
		} else if (property == 0xD11D) {
			PtpDeviceDetector.log("PROPERTY_EOS_BracketMode: not declared, skipping");
			if (!isPropertyAvailable(0xD11DL)) {
				return true;
			}
		} else if (property == 0xD1DF) {
			PtpDeviceDetector.log("PROPERTY_EOS_FlashExpCompensation: not declared, skipping");
			if (!isPropertyAvailable(0xD1DFL)) {
				return true;
			}
		}
		// Only the low 32 bits are sent, lowest byte first.
		byte[] data = {
			(byte)(value & 0xff),
			(byte)((value >> 8) & 0xff),
			(byte)((value >> 16) & 0xff),
			(byte)((value >> 24) & 0xff),
		};
		return setPropertyBytes(property, data, timeout);		
	}
	
	public boolean setPropertyBytes(int property, byte[] data) 
	{
		return setPropertyBytes(property, data, 5 * 1000);
	}
	
	/**
	 * Retries every 32 ms while the response is -0xA102 or -0x2019, until timeout ms have passed.
	 * Any non-negative result counts as success, including the 0 that sendSetProperty returns for
	 * locally handled or skipped properties.
	 */
	public boolean setPropertyBytes(int property, byte[] data, int timeout) 
	{
		long t = SystemClock.elapsedRealtime();
		int result = sendSetProperty(property, data);
		// retry while the camera reports busy
		while (((0 - result) == 0xA102) || ((0 - result) == 0x2019)) {
			if (SystemClock.elapsedRealtime() - t >= timeout) {
				break;
			}
			if (PtpDeviceDetector.debug) PtpDeviceDetector.log(String.format("setProperty RETRY [%04x][%04x]", property, 0 - result));
			try {
				Thread.sleep(32);
			} catch (Exception e) {
			}
			result = sendSetProperty(property, data);
		}
		if ((PtpDeviceDetector.debug) && (result < 0)) {
			if (((0 - result) != 0xA102) && ((0 - result) != 0x2019)) {
				PtpDeviceDetector.log(String.format("Unknown setProperty response: %04x", 0 - result));
			}
		}
		return (result < 0 ? false : true); 
	}
	
	/**
	 * Decodes a JPEG stream into the next bitmap slot, reusing that slot's bitmap when it can. A
	 * slot bitmap is dropped first on SDK levels below 11 or when its config differs.
	 */
	@SuppressLint("NewApi")
	Bitmap decodeStream(InputStream in) 
	{		
		int bitmapIndex = nextBitmapSlot();
		
		in.mark(0);
		
		try {
			if (bitmapBuffers[bitmapIndex] != null) {
				if ((Build.VERSION.SDK_INT < 11) || (bitmapBuffers[bitmapIndex].getConfig() != bitmapConfig)) {
					bitmapBuffers[bitmapIndex].recycle();
					bitmapBuffers[bitmapIndex] = null;
				}
			}
			
			Bitmap result = bitmapBuffers[bitmapIndex];
			
			try {
				// native decoder when available
				if (NativeJPEG.jpegLoaded) {
					BitmapFactory.Options opts = new BitmapFactory.Options();
					opts.inJustDecodeBounds = true;
					BitmapFactory.decodeStream(in, null, opts);
					try { in.reset(); } catch (Exception e2) { }
					
					if (result != null) {
						if ((opts.outWidth != result.getWidth()) || (opts.outHeight != result.getHeight())) {
							result.recycle();
							result = null;
						}
					}
					
					if (result == null) {
						result = Bitmap.createBitmap(opts.outWidth, opts.outHeight, bitmapConfig);
					}
					bitmapBuffers[bitmapIndex] = result;
					
					return (NativeJPEG.decodeJPEGStream(result, in, decodeTempBuffer) == 1 ? result : null);
				}
				
				BitmapFactory.Options opt = new BitmapFactory.Options();
				opt.inSampleSize = 1;
				if (Build.VERSION.SDK_INT >= 10) {
					opt.inPreferQualityOverSpeed = preferQualityOverSpeed;
				}
				opt.inPreferredConfig = bitmapConfig;
				opt.inDither = false;
				opt.inPurgeable = false;
				opt.inInputShareable = false;
	
				// Android 3.0+
				if (Build.VERSION.SDK_INT >= 11) {
					if (result != null) {
						opt.inBitmap = result;
						opt.inMutable = false;
					}
				}
				
				opt.inScaled = false;
				opt.inTempStorage = decodeTempBuffer;
				result = BitmapFactory.decodeStream(in, null, opt);
				if (result != null) {
					bitmapBuffers[bitmapIndex] = result;
					return result;
				} else {
					// When decoding into a reused bitmap fails, that bitmap is dropped and the
					// decode is tried again. The retry takes the next slot, since each call
					// advances the ring.
					if (bitmapBuffers[bitmapIndex] != null) {
						bitmapBuffers[bitmapIndex].recycle();
						bitmapBuffers[bitmapIndex] = null;
						in.reset();
						return decodeStream(in);
					} else {
						return null;
					}
				}
			} catch (IllegalArgumentException e) {
				bitmapBuffers[bitmapIndex].recycle();
				bitmapBuffers[bitmapIndex] = null;
				try { in.reset(); } catch (Exception e2) { }
				return decodeStream(in);
				
			} catch (Exception e) {
				PtpDeviceDetector.logException(e);
			}
			
			return null;
		} finally {
			try { in.reset(); } catch (Exception e) { }		
		}
	}
	
	/**
	 * Converts raw YCbCr rows from buffer into a mutable bitmap, working in chunks of about one
	 * eighth of the height. The stream is advanced by 1 byte per pixel for each chunk row with
	 * 4:2:0 input, or 2 bytes otherwise. For example, a height of 480 gives chunks of 60 rows.
	 */
	final Bitmap decodeYcbcr(byte[] buffer, int start, int totalLen, InputStream in, int width, int height, boolean have420) 
	{
		int bitmapIndex = nextBitmapSlot();
		
		in.mark(0);
		
		try {
			if (bitmapBuffers[bitmapIndex] != null) {
				// The slot bitmap is reused only if it is mutable and matches the size and config;
				// createBitmap below makes a mutable one.
				if ((!bitmapBuffers[bitmapIndex].isMutable() || (bitmapBuffers[bitmapIndex].getWidth() != width) || (bitmapBuffers[bitmapIndex].getHeight() != height)) || (bitmapBuffers[bitmapIndex].getConfig() != bitmapConfig)) {
					bitmapBuffers[bitmapIndex].recycle();
					bitmapBuffers[bitmapIndex] = null;
				}
			}
			
			if (bitmapBuffers[bitmapIndex] == null) {
				bitmapBuffers[bitmapIndex] = Bitmap.createBitmap(width, height, bitmapConfig);
			}
			Bitmap result = bitmapBuffers[bitmapIndex];
			
			int work = 0;
			int left = height;
			while(left > 0) {
				int numWork = Math.min(left, (height + 7) / 8);
				// With 4:2:0 input the chunk row count is made even.
				if (have420) if ((numWork & 1) != 0) numWork--;
				long skipOffset = (have420 ? 1 : 2) * (width * numWork);
				try { in.skip(skipOffset); } catch (Exception e) { }
				
				NativeFilters.ycbcrDecodeLine(buffer, start, totalLen, result, work, (work + numWork) - 1, (have420 ? 1 : 0));
				
				work += numWork;
				left -= numWork;
			}
			
			bitmapBuffers[bitmapIndex] = result;
			return result; 
		} finally {
			try { in.reset(); } catch (Exception e) { }
		}
	}
	
	/**
	 * Clamps a length read from camera data to the bytes left, with a floor of 0. For example, 100
	 * with 40 left gives 40, and -5 gives 40.
	 */
	private static int boundedLength(long length, long remaining)
	{
		if ((length < 0) || (length > remaining)) {
			return (int)Math.max(remaining, 0);
		}
		return (int)length;
	}
	
	/**
	 * Packs the low 8 bits of group and the low 16 bits of code under a 0x01000000 marker. For
	 * example, group 3 and code 1551 (0x060F) give 0x0103060F. Groups that differ only above bit 7
	 * share keys.
	 */
	private Long buildKey(int group, int code)
	{
		return Long.valueOf((0x01000000 | ((group & 0xFF) << 16) | (code & 0xFFFF)));
	}
	
	/**
	 * Returns the first free array from the pool, creating the pool on first use, or null when all
	 * 16 are taken. The caller owns the array until it passes it to releaseValueBuffer.
	 */
	final long[] acquireValueBuffer()
	{
		synchronized(propertyLock) {
			if (propertyValueBuffers == null) {
				propertyValueBuffers = new long[16][4 * 64];
			}
			if (propertyBufferFree == null) {
				propertyBufferFree = new boolean[16];
				for (int i = 0; i < propertyBufferFree.length; i++) { 
					propertyBufferFree[i] = true;
				}
			}
			
			for (int i = 0; i < propertyBufferFree.length; i++) {
				if (propertyBufferFree[i]) {
					propertyBufferFree[i] = false;
					return propertyValueBuffers[i];
				}
			}
			return null;
		}
	}
	
	/**
	 * Frees by identity; arrays not from the pool are ignored. It must only be called after
	 * acquireValueBuffer has created the pool.
	 */
	void releaseValueBuffer(long[] data)
	{
		if (data != null) {
			synchronized(propertyLock) {
				for (int i = 0; i < propertyValueBuffers.length; i++) {
					if (propertyValueBuffers[i] == data) {
						propertyBufferFree[i] = true;
					}
				}
			}
		}
	}
	
	/**
	 * The buffer size is chosen from the connection type when the pool is first created and is not
	 * changed later. Returns null when all four buffers are taken, which makes fetchFrame return
	 * null.
	 */
	private byte[] acquireImageBuffer()
	{
		synchronized(imageLock) {
			if (imageBuffers == null) {
				if (connection.getType() == ConnectionType.WIFI_SMARTPHONE) {
					imageBuffers = new byte[4][2048 * 1024];
				} else {
					imageBuffers = new byte[4][1024 * 1024];
				}
			}
			if (imageBufferFree == null) {
				imageBufferFree = new boolean[4];
				for (int i = 0; i < imageBufferFree.length; i++) {
					imageBufferFree[i] = true;
				}
			}
			
			for (int i = 0; i < imageBufferFree.length; i++) {
				if (imageBufferFree[i]) {
					imageBufferFree[i] = false;
					return imageBuffers[i];
				}
			}
			return null;
		}
	}
	
	/**
	 * Frees by identity and must only be called after the pool exists.
	 */
	void releaseImageBuffer(byte[] buffer)
	{
		if (buffer != null) {
			synchronized(imageLock) {
				for (int i = 0; i < imageBuffers.length; i++) {
					if (imageBuffers[i] == buffer) {
						imageBufferFree[i] = true;
					}
				}
			}
		}
	}
	
	/**
	 * functionKey holds a group and a code. When they match, the first value is copied into the
	 * pseudo-property and announced if it changed or the type was still UNKNOWN. An empty value
	 * list changes nothing.
	 */
	private void updatePropertyValue(int[] functionKey, int property, int group, int code, long[] values) 
	{
		if ((group == functionKey[0]) && (code == functionKey[1])) {
			if (values.length > 0) {
				Settings s = getProperty((long)property);
				if ((s != null) && ((s.value != values[0]) || (s.type == ValueType.UNKNOWN))) {
					s.type = ValueType.INT;
					s.value = values[0];	
					if (propertyListener != null) {
						propertyListener.onPropertyChanged(sessionId, property, s.value);
					}
				}
			}
		}
	}
	
	/**
	 * Used by sendSetProperty to keep writes to 0x1004 local: the value is cached and announced,
	 * and no command is sent.
	 */
	private boolean updateValueIfMatch(int property, int code, long value)
	{
		boolean r = false;
		if (property == code) {
			getProperty((long)code).value = value;
			
			if (propertyListener != null) {
				propertyListener.onPropertyChanged(sessionId, code, value);
			}
			
			r = true;
		}
		return r;
	}
	
	/**
	 * Ignores handles seen among the last 16, so repeated create and transfer events for one
	 * object add it once. A handle pushed out of the history can be added again.
	 */
	public void addObject(ObjectInfo object)
	{
		if (object != null) {
			boolean found = false;
			for (int i = 0; i < recentObjectIds.length; i++) {
				if (recentObjectIds[i] == object.handle) {
					found = true;
					break;
				}
			}					
			if (found) return;
			
			// shift the history by one, newest first
			for (int i = recentObjectIds.length - 1; i > 0; i--) {
				recentObjectIds[i] = recentObjectIds[i - 1];
			}
			recentObjectIds[0] = object.handle;
			
			objectList.add(object);
			
			if (objectListener != null) { 
				objectListener.onObjectAdded(sessionId, object);
			}
		}
	}
	
	/**
	 * Removes every entry with that handle, walking backwards so removals do not shift unvisited
	 * indices. The listener is told even when nothing matched, and the handle stays in
	 * recentObjectIds.
	 */
	public void removeObject(long key)
	{
		for (int i = objectList.size() - 1; i >= 0; i--) {
			ObjectInfo oi = (ObjectInfo)objectList.get(i);
			if (oi.handle == key) {
				objectList.remove(i);
			}
		}
		
		if (objectListener != null) {
			objectListener.onObjectRemoved(sessionId, key);
		}
	}

	public boolean setJpegQuality(boolean live)
	{
		return (connection.sendCommand(0x9114, live ? (long)(useHighQuality ? 0x15 : 0x01) : (long)0x00) >= 0);
	}
	
	/**
	 * Returns 0 without a command for 0x1004 or for a property neither the camera nor the cache
	 * knows. data must hold at least four bytes because they are decoded up front.
	 */
	private int sendSetProperty(int property, byte[] data)
	{
		int r = 0;
		// property 0x1004 is kept locally only
		if (!updateValueIfMatch(0x1004,  property, (long)((data[0] & 0xFF) | (data[1] & 0xFF) << 8 | (data[2] & 0xFF) << 16 | data[3] << 24))) {
			if (PtpDeviceDetector.debug) {
				StringBuilder sb2 = new StringBuilder();
				for (int i = 0; i < data.length; i++) {
					sb2.append(String.format("%02x", data[i]));
					if (i < data.length - 1) {
						sb2.append(" ");
					}
				}
				PtpDeviceDetector.log(String.format("setProperty(0x%04x, %d[%s])", property, data.length, sb2.toString())); 
			}
			if ((cameraInfo.supportsProperty(property)) || (hasProperty((long)property))) {
				// Payload: total length (data plus 8), the property code, then the data, sent with
				// 0x9110.
				LittleEndianOutputStream out = new LittleEndianOutputStream(data.length + 8);
				out.writeInt(data.length + 8);
				out.writeInt(property);
				try {
					out.write(data);
				} catch (Exception e) { }
				r = connection.sendCommand(0x9110, null, null, 0, out.getBuffer(), out.size());
			} else {
				if (PtpDeviceDetector.debug) PtpDeviceDetector.log("-- abort, unknown property");
			}
		}
		return r;
	}
	
	/**
	 * Returns a copy, so callers can change it without touching the cache; like getProperty, it
	 * creates the entry if it is missing.
	 */
	public Settings copyProperty(Long code)
	{
		Settings s = getProperty(code);		
		if (s != null) {
			return new Settings(this, s);
		} else {
			return s;
		}
	}
	
	/**
	 * Ready when the custom-function record for group 3, code 1551 has a non-zero first value;
	 * otherwise when 0xD13A reads 1.
	 */
	public boolean isLiveViewReady()
	{
		SampleBuffer lv = getObject(3, 1551);
		if ((lv != null) && (lv.values.length > 0) && (lv.values[0] != 0)) {
			return true;
		} else {
			Settings sc = getProperty(0xD13AL);
			return (sc.value == 1);
		}
	}
	
	final void setFocusing(boolean focusing)
	{
		if (focusing != autoFocusing) {
			autoFocusing = focusing;
			if (focusListener != null) focusListener.onValueChanged(sessionId, autoFocusing);
		}
	}
	
	public boolean setDisplayOn(boolean on) 
	{
		int result = connection.sendSimpleCommand(on ? 0x911B : 0x911C);
		return (result >= 0 ? true : false);
	}
	
	/**
	 * Also true for codes that exist only because getProperty was called for them.
	 */
	public boolean hasProperty(Long code) 
	{
		return propertiesByCode.get(code) != null;
	}
	
	/**
	 * Milliseconds left before the next frame request, counted from the start of the previous
	 * fetchFrame. For example, with 66 ms and 20 ms elapsed it returns 46.
	 */
	public int getFrameDelay()
	{
		long x = System.nanoTime();
		long delta = (x - lastCommandTime) / 1000000;
		
		if ((jpegFrameMode) && (delta < liveViewIntervalMs)) {
			return (int)(liveViewIntervalMs - delta);
		} else if ((!jpegFrameMode) && (delta < liveViewIntervalAltMs)) {
			return (int)(liveViewIntervalAltMs - delta);
		} else {
			return 0;
		}
	}
	
	/**
	 * Pools that have not been created yet count as free. It returns true only when both pools
	 * have a free slot.
	 */
	public boolean hasFreeBuffers()
	{
		boolean valueFree;
		synchronized(propertyLock) {
			if ((propertyValueBuffers != null) && (propertyBufferFree != null)) {
				valueFree = false;
				for (int i = 0; i < propertyBufferFree.length; i++) {
					if (propertyBufferFree[i]) {
						valueFree = true;
						break;
					}
				}
			} else {
				valueFree = true;
			}
		}
		
		boolean imageFree;
		synchronized(imageLock) {
			if ((imageBuffers != null) && (imageBufferFree != null)) {
				imageFree = false;
				for (int i = 0; i < imageBufferFree.length; i++) {
					if (imageBufferFree[i]) {
						imageFree = true;
						break;
					}
				}
			} else {
				imageFree = true;
			}
		}
		
		boolean result = (valueFree && imageFree);
		if ((!result) && (PtpDeviceDetector.debug)) {
			PtpDeviceDetector.log("BUF_ NO BUFFERS AVAILABLE! [" + (valueFree ? 1 : 0) + "/" + (imageFree ? 1 : 0) + "]");
		}
		return result;
	}
	
	/**
	 * Creates the six-slot ring on first use and hands out indices round-robin; after
	 * releaseBitmaps, numbering restarts at 0.
	 */
	public int nextBitmapSlot()
	{
		synchronized(bitmapLock) {
			if (bitmapBuffers == null) {
				bitmapBuffers = new Bitmap[6];
				nextBitmapIndex = 0;
			}
			int index = nextBitmapIndex;
			nextBitmapIndex = (nextBitmapIndex + 1) % bitmapBuffers.length;
			return index;
		}
	}
	
	/**
	 * Takes the permit first so no frame read is using the bitmaps while they are recycled. The
	 * ring is then set to null so the next slot request rebuilds it.
	 */
	public void releaseBitmaps()
	{
		try {
			commandSemaphore.acquire();
		} catch (InterruptedException e) {
		}
		synchronized(bitmapLock) {
			if (bitmapBuffers != null) {
				for (int i = 0; i < bitmapBuffers.length; i++) {
					if (bitmapBuffers[i] != null) {
						bitmapBuffers[i].recycle();
						bitmapBuffers[i] = null;
					}
				}
				bitmapBuffers = null;
				System.gc();
			}
		}
		commandSemaphore.release();
	}
	
	/**
	 * lastSetTime is stamped before sending, so getCommandDelay restarts even if both commands
	 * fail. Returns true if either command succeeds.
	 */
	public boolean sendKeepAlive()
	{
		lastSetTime = SystemClock.elapsedRealtime();
		boolean first = (connection.sendSimpleCommand(0x911D) >= 0);
		boolean second = (connection.sendSimpleCommand(0x902F) >= 0);
		return (first || second);
	}
	
	/**
	 * Runs only when 0xD108 reads 0x03 or 0x61. It sends 0x9154, waits 300 ms and sends 0x9160
	 * without checking the second result.
	 */
	public boolean triggerAutoFocus()
	{
		boolean result = false;
		if (supportsLiveView) {
			Settings cond = getProperty(0xD108L);
			if ((cond != null) && ((cond.value == 0x03) || (cond.value == 0x61))) {
		    	int r1 = connection.sendSimpleCommand(0x9154);
				if (r1 >= 0) {
			    	try {
						Thread.sleep(300);
					} catch (Exception e) { }
		    				    	
					connection.sendSimpleCommand(0x9160);
					result = true;
				} else {
					result = false;
				}
		    				    	
				setDisplayOn(false);
			}
		}
		return result;
	}

	/**
	 * Press sends half then full press; release sends full then half release and runs the event
	 * loop. Without remote release it falls back to 0x9125 and 0x9126.
	 */
	public boolean setShutterPressed(boolean press, boolean skipFocus)
	{
		boolean result = false;
		if (press) {
			beginOperation();
			if (supportsRemoteAf) {
				result = (
					(remoteRelease(false, false, skipFocus)) &&
					(remoteRelease(true, false, skipFocus))
				);
			} else if (supportsBulb) {
				result = (connection.sendSimpleCommand(0x9125) >= 0);
			}
			if (!result) {
				operationFailed = true;
			}
		} else {
			if (supportsRemoteAf) {
				result = (
					(remoteRelease(true, true, skipFocus)) &&
					(remoteRelease(false, true, skipFocus))
				);
			} else if (supportsBulb) {
				result = (connection.sendSimpleCommand(0x9126) >= 0);
			}
			if (!result) { 
				operationFailed = true;
			}
			runEventLoop();
		}
		return result;
	}
	
	/**
	 * Like setShutterPressed, but with no bulb fallback, so without remote release both directions
	 * fail and set operationFailed.
	 */
	public boolean setRemoteReleasePressed(boolean press, boolean skipFocus)
	{
		boolean result = false;
		if (press) {
			beginOperation();
			
			if ((supportsRemoteAf) && (remoteRelease(false, false, skipFocus)) && (remoteRelease(true, false, skipFocus))) {
				result = true;
			}
			
			if (!result) {
				operationFailed = true;
			}
		} else { 
			if ((supportsRemoteAf) && (remoteRelease(true, true, skipFocus)) && (remoteRelease(false, true, skipFocus))) {
				result = true;
			}
				
			if (!result) { 
				operationFailed = true;
			}
			runEventLoop();
		}
		return result;
	}
	
	/**
	 * Press uses 0x9128 with a level (1 half, 2 full) and the skip-focus flag; release uses 0x9129
	 * with only the level. A successful step moves afSubState to 1, 2, 1 and 0 for half press,
	 * full press, full release and half release. On failure the old state is kept and the error
	 * code is stored.
	 */
	public boolean remoteRelease(boolean full, boolean off, boolean skipFocus)
	{
		boolean result = false;
		if (supportsRemoteAf) {
			int old = afSubState;
			
			// Remember which button state is pending; restored on failure
			if ((full) && (off)) afSubState = 1;
			if ((full) && (!off)) afSubState = 2;
			if ((!full) && (off)) afSubState = 0;
			if ((!full) && (!off)) afSubState = 1;
			
			int op = (!off ? 0x9128 : 0x9129);
			long[] params = new long[(off ? 1 : 2)];
			params[0] = (full ? 2 : 1);
			if (!off) params[1] = (skipFocus ? 1L :0L); 
			int response = connection.sendCommand(op, params, null, 0, null, 0);
			result = (response >= 0);
		
			if (!result) {
				afSubState = old;
				lastError = -response;
			}
		}
		return result;
	}
	
	/**
	 * Only the outermost call to turn batch mode on clears the list. Unbalanced calls to turn it
	 * off stop at zero.
	 */
	public void setBatchMode(boolean on)
	{
		if (on) {
			batchDepth++;
			if (batchDepth == 1) {
				objectList.clear();
			}
		} else {
			batchDepth--;
			if (batchDepth < 0) {
				batchDepth = 0;
			}
		}
	}
	
	public int  getCommandDelay()
	{
		long delta = SystemClock.elapsedRealtime() - lastSetTime; 
		
		if (delta < 5000) {
			return (int)(5000 - delta);
		} else {
			return 0;
		}
	}

	/**
	 * Example: 120 ms after the last poll it returns 180.
	 */
	public int getPollDelay()
	{
		int delay = 300;
		long delta = SystemClock.elapsedRealtime() - lastPollTime; 
		
		if (delta < delay) {
			return (int)(delay - delta);
		} else {
			return 0;
		}
	}

	/**
	 * Puts back the saved AF mode unless live view is paused, then sends 0x9154. A -0x2002
	 * response falls back to a half press and still reports success; other failures return false.
	 */
	public boolean startAutoFocus()
	{
		boolean result = false;
		if (supportsLiveView) {
			result = true;
			if (!liveViewPaused) {
				if (savedAfMode != -1) {
					setPropertyLong(0xD1A9, savedAfMode, 0);
				}
			}
			
			int r1 = connection.sendSimpleCommand(0x9154);
			if (r1 >= 0) {
				afStarted = true;
			} else if (r1 == -0x2002) {
				remoteRelease(false, false, false);
			} else {
				result = false;
			}
			setDisplayOn(false);
		}
		return result;
	}

	/**
	 * Releases any half press first, then sends 0x9160. If that fails, success is reported only
	 * when the half release path ran.
	 */
	public boolean cancelAutoFocus()
	{
		boolean result = false;
		if (supportsLiveView) {
			result = true;

			boolean afInterruption = false;
			if (afSubState > 0) {
				remoteRelease(false, true, false);  // cancel
				afStarted = false;
				afInterruption = true;
			}
			
			int r = connection.sendSimpleCommand(0x9160);
			if (r  >= 0) {
				afStarted = false;
			} else {
				result = afInterruption;
			}
			
			if (!liveViewPaused) {
				if (savedAfMode != -1) {
					setPropertyLong(0xD1A9, savedAfMode, 0);
				}
			}
			
			setDisplayOn(false);
		}
		return result;
	}
	
	/**
	 * Writes 0xD11C only for a non-negative target that differs from the current one; a negative
	 * target keeps the current one. A target within the low two bits sends 0x911A with {0,
	 * 0x10000, 1}. Otherwise the first parameter is freeSpace / 0x10000, so 0x30000 gives 3.
	 */
	public boolean setCaptureTarget(int target, long freeSpace)
	{
		boolean result = false;
		if (liveViewReady) {
			boolean ok;
			if ((target >= 0) && (target != captureTarget)) {
				ok = setPropertyLong(0xD11C, target);
				if (ok) {
					captureTarget = target;
				}
			} else {
				ok = true;
			}
			
			if (ok) {
				if ((captureTarget & 3) == captureTarget) {
					result = (connection.sendCommand(0x911A, new long[] { 0, 0x10000, 1 }, null, 0, null, 0) >= 0);
				} else {
					result = (connection.sendCommand(0x911A, new long[] { freeSpace / 0x10000, 0x10000, 1 }, null, 0, null, 0) >= 0);
				}
			}
		}
		return result;
	}
	
	/**
	 * Unlike getProperty, this lookup does not create entries. A property counts only when it
	 * exists, is valid and has a known type.
	 */
	public boolean isPropertyAvailable(Long property)
	{
		Settings s = (Settings)propertiesByCode.get(property);		
		if (s == null) {
			return false;
		} else if (!s.valid) {
			return false;
		} else if (s.type == ValueType.UNKNOWN) {
			return false;
		}
		return true;
	}
	
	/**
	 * The list is cleared unless a batch is open, and AF mode is set to 0 unless live view is
	 * paused. sizeMark is taken after the clear, so runEventLoop waits for at least one new
	 * object.
	 */
	public void beginOperation()
	{
		operationFailed = false;
		if (batchDepth == 0) {
			objectList.clear();
		}
		if (!liveViewPaused) {
			if (savedAfMode != -1) {
				setPropertyLong(0xD1A9, 0, 0);
			}
		}
		sizeMark = objectList.size();
	}
	
	/**
	 * Only the 0x9115 result is returned; 0x913D is sent 200 ms later with the default id, or with
	 * 0 when turning the mode off.
	 */
	public boolean setEvfMode(boolean mode)
	{
		boolean result = (connection.sendCommand(0x9115, mode ? 0x01L : 0x00L) >= 0);
		
		try { Thread.sleep(200); } catch (Exception e) { }
		
		connection.sendCommand(0x913D, mode ? Constants.getDefaultId() : 0L, null, 0);
		return result;
	}
	
	public boolean setZoom(int zoom)
	{
		return (connection.sendCommand(0x9158, zoom) >= 0);
	}
	
	public boolean setZoomPosition(long x, long y)
	{
		return (connection.sendCommand(0x9159, new long[] { x, y }, null, 0, null, 0) >= 0);
	}
	
	/**
	 * Sends seven 32-bit words: 1, 0, 1, then left, top, width and height, so the rectangle goes
	 * out as origin plus size.
	 */
	public boolean setFocusRect(Rect rect)
	{
		LittleEndianOutputStream leos = new LittleEndianOutputStream(4 * 7);
		leos.writeInt(1);
		leos.writeInt(0);
		leos.writeInt(1);
		leos.writeInt(rect.left);
		leos.writeInt(rect.top);
		leos.writeInt(rect.right - rect.left);
		leos.writeInt(rect.bottom - rect.top);
		
		return (connection.sendCommand(0x915A, null, null, 0, leos.toByteArray(), 4 * 7) >= 0); 
	}
	
	public boolean fetchLiveViewBrightness()
	{
		return (connection.sendSimpleCommand(0x9131) >= 0);
	}
	
	/**
	 * Acts only on a change of state and only with remote release support. Pausing writes 0 to
	 * 0xD1A9 and resuming restores the saved mode.
	 */
	public void setLiveViewPaused(boolean paused)
	{
		if (supportsRemoteAf) {
			if ((paused) && (!liveViewPaused)) {
				liveViewPaused = paused;
				if (savedAfMode != -1) {
					setPropertyLong(0xD1A9, 0, 0);
				}
			} else if ((!paused) && (liveViewPaused)) {
				if (savedAfMode != -1) {
					setPropertyLong(0xD1A9, savedAfMode, 0);
				}
				liveViewPaused = false;
			}
		}
	}
	
	/**
	 * Polls until objectList grows past sizeMark, with no time limit, stopping only if the
	 * connection fails. It then fetches frames while they are missing, nudging autofocus with a
	 * half press and release when AF is on. The finally block restores AF mode and turns the
	 * display off even after the early return.
	 */
	public void runEventLoop()
	{
		try {
			focusState = FocusState.None;
			
			if (operationFailed) {
				return;
			}
			
			if ((!liveViewPaused) || (isLiveViewReady())) {
				while(objectList.size() == sizeMark) {
					pollEventsNow();  // for any new images
					if (connection.failed) break;  // aborted
				}
					
				while(fetchLiveViewFrame()) {
					boolean autoFocus = supportsRemoteAf;
					Settings afState = getProperty(0xD1A9L);
					if (afState != null) {
						autoFocus = (afState.value != 0);
					}
					if ((autoFocus) && (supportsRemoteAf)) {
						remoteRelease(false, false, true);
						remoteRelease(false, true, true);
					}
					
					// Polls when 300 ms have passed since the last poll, otherwise sleeps 16 ms,
					// so the loop does not spin.
					if (getPollDelay() == 0) {
						pollEventsNow();
					} else {
						try {
							Thread.sleep(16);
						} catch (Exception e) {
							PtpDeviceDetector.logException(e);
						}
					}
					
					if (connection.failed) break;  // aborted
				}
			}
		} finally {
			if (!liveViewPaused) {
				if (savedAfMode != -1) {
					setPropertyLong(0xD1A9, savedAfMode, 0);
				}
			}
			setDisplayOn(false);
		}
	}

	/**
	 * Rebuilds the focus blob: it copies the first focusFrameSize bytes, writes three masks of
	 * focusBitWidth bits with only bit p set in the middle one, copies the rest and sends it to
	 * 0xD1D3. Any exception is swallowed and gives false.
	 */
	public boolean setFocusAreaBit(int p)
	{
		if ((focusAreas != null) && (focusAreas.length > p) && (focusBitWidth > 0) && (focusFrameSize > 0)) {
			if (hasProperty(0xD1D3L)) {
				Settings s = getProperty(0xD1D3L);
				if (s.blobValue != null) {
					byte[] old = s.blobValue.data;
					try {
						if (old != null) {
							LittleEndianInputStream rr = new LittleEndianInputStream(s.blobValue.data);
							LittleEndianOutputStream ww = new LittleEndianOutputStream(s.blobValue.data.length);
							byte[] buffer = new byte[focusFrameSize];
							rr.read(buffer);
							ww.write(buffer);
							switch(focusBitWidth) {
								case 8:
									ww.writeByte(0);
									ww.writeByte(1 << p);		
									ww.writeByte(0);
									break;								
								case 16:
									ww.writeShort(0);
									ww.writeShort(1 << p);		
									ww.writeShort(0);
									break;
								case 32:
									ww.writeInt(0L);
									ww.writeInt((long)(1 << p));		
									ww.writeInt(0L);
									break;
								case 48:
									ww.writeLong48(0L);
									ww.writeLong48(1L << p);		
									ww.writeLong48(0L);
									break;
								case 64:
									ww.writeLong64(0L);
									ww.writeLong64(1L << p);		
									ww.writeLong64(0L);
									break;
								default:
									break;
							}
							// The tail is what follows the three masks; for example, 16-bit masks
							// take 6 bytes.
							byte[] buffer2 = new byte[s.blobValue.data.length - focusFrameSize - (focusBitWidth >> 3) * 3];
							rr.read(buffer2);
							ww.write(buffer2);
							return setPropertyBytes(0xD1D3, ww.getBuffer());
						}
					} catch (Exception e) {
					}
				}
			}
		}
		return false;
	}
	
	/**
	 * Returns a snapshot of every cached code, including local pseudo-properties, in the map's
	 * unordered iteration order.
	 */
	public long[] getPropertyKeys()
	{
		Set keys = propertiesByCode.keySet();
		if (keys != null) {
			long [] result = new long[keys.size()];
			Iterator iter = keys.iterator();
			int i = 0;
			while(iter.hasNext()) {
				result[i] = (Long)iter.next();
				i++;
			}
			return result;
		} else {
			return new long[0];
		}
	}
}
