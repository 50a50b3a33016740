/*
 * Forwards client requests to camera session threads by wrapping each call in a task and queuing
 * it on a CameraSessionThread owned by the service. Calls that need an answer go through runTask,
 * which blocks until the session thread marks the task done and then returns its result. Calls
 * that need no answer go through runCommand and return at once. Most methods act on the session
 * chosen by selectCamera, so camera stays null until selectCamera finds a match. Others look up a
 * session by device index through findCamera, under the service's thread lock.
 */
package eu.chainfire.libdslr;

import android.app.Activity;
import android.graphics.Bitmap;
import android.graphics.Rect;
import android.os.Binder;
import android.os.Handler;
import android.os.SystemClock;

import java.util.ArrayList;
import java.util.Date;

/** Binder that forwards requests to the camera session threads of the service */
public class CameraBinder extends Binder {

	private PTPService service = null;
	/**
	 * Device index from the last selectCamera. The overloads without an index pass it to
	 * findCamera.
	 */
	private int cameraIndex = 0;
	/**
	 * Session used by most methods. It is null before selectCamera runs, or when findCamera found
	 * no match.
	 */
	private CameraSessionThread camera = null;
	/**
	 * Read and written only while holding lock. It is the cancel signal for the init wait in
	 * waitForConnection.
	 */
	private boolean cancelled = false;
	private Integer lock = new Integer(0);
	/**
	 * Entries are added and removed only through updateListener. Entries of type 1 hold a
	 * TaskCallback and are the ones notifySessionAdded posts to.
	 */
	private ArrayList<ListenerEntry> listeners = new ArrayList<ListenerEntry>();
	
	MediaCacheManager mediaCache = null;

	public CameraBinder(PTPService service, MediaCacheManager mediaCache) {
		this.service = service;
		this.mediaCache = mediaCache;
	}
	
	/**
	 * The done check and the wait use the task's own monitor. wait(1) re-checks done at least once
	 * per millisecond, whether or not the task is notified. If the wait is interrupted, the
	 * exception is logged and the method returns whatever result the task holds at that moment.
	 */
	private Object runTask(BinderResultTask what) {
		what.state.enqueue(what);
		
		try {
			while (true) {
				synchronized (what) {
					if (what.done) {
						break;
					}
					what.wait(1);
				}
			}
		} catch (InterruptedException e) {
			PtpDeviceDetector.logException(e);
		}

		// Reads the result under the same monitor the session thread used, so its write is visible
		// here.
		synchronized (what) {
			return what.result;
		}
	}
	/**
	 * If there are two or more sessions, it returns the first whose device index matches, or null.
	 * For example, with sessions at indices 0 and 2, asking for 1 returns null. The thread lock
	 * keeps the list from changing during the scan.
	 */
	private CameraSessionThread findCamera(int deviceIndex) {
		synchronized(service.getThreadLock()) {
			if (service.getThreads().size() == 1) {			// single session: used regardless of index
				return service.getThreads().get(0);
			} else {
				for (CameraSessionThread c: service.getThreads()) {
					if (c.getDeviceIndex() == deviceIndex) {
						return c;
					}
				}
			}
			return null;
		}
	}
	/**
	 * Only queues the task. The task runs later on the session thread, so its effects and failures
	 * never reach the caller.
	 */
	private void runCommand(SettingTask runThis) {
		runThis.state.enqueue(runThis);
	}
	/**
	 * Sets the flag polled by the init wait in waitForConnection. That loop clears it when it
	 * returns false, and a new waitForConnection with a callback also clears it.
	 */
	public void cancelWait() {
		synchronized (lock) {
			cancelled = true;
		}
	}
	public boolean isStorageScanned() {
		return mediaCache.isAvailable();
	}
	/**
	 * With listener null, removes entries matching type and handler. Otherwise it drops those
	 * entries, then adds one entry with this listener.
	 */
	private void updateListener(int type, Handler handler, Object listener) {
		if(listener == null) {
			// type 0 and a null handler match every entry
			for (int i = listeners.size() - 1; i >= 0; i--) {
				// Walking from the end lets remove(i) run without shifting entries that have not
				// been visited yet.
				ListenerEntry entry = listeners.get(i);
				if (type == 0 || type == entry.type) {
					if (handler == null || entry.handler.equals(handler)) {
						listeners.remove(i);
					}
				}
			}
		} else {
			// Clearing first leaves at most one entry per type and handler. Calling twice with (1,
			// h) keeps only the second listener.
			updateListener(type, handler, null);
			listeners.add(new ListenerEntry(null, type, handler, listener));
		}
	}
	public void notifySessionAdded(int deviceIndex) {
		// Only entries of type 1 are posted to; entries of other types are skipped.
		for (ListenerEntry e: listeners) {
			if (e.type != 1) continue;
			TaskCallback l = (TaskCallback)e.listener;
			e.handler.post(new PostSessionAddedRunnable(this, l, deviceIndex));
		}
	}
	public void clearCallback() {
		runCommand(new RefreshCommand(this, camera));
	}
	public void endHalfPress() {
		runCommand(new EndHalfPressCommand(this, camera));
	}
	public void beginHalfPress() {
		runCommand(new BeginHalfPressCommand(this, camera));
	}
	public void sendStartCapture() {
		runCommand(new StartCaptureCommand(this, camera));
	}
	/**
	 * Runs directly on the caller's thread rather than through the queue, and returns the
	 * session's answer.
	 */
	public boolean setPassthrough(boolean enabled, long timeout, long options) {
		return camera.schedulePassthrough(enabled, timeout, options);
	}
	public void captureBulb(int durationMs) {
		runCommand(new CaptureBulbCommand(this, camera, durationMs));
	}
	public void setPreferQualityOverSpeed(boolean value) {
		runCommand(new SetEnabledTask(this, this, camera, value));
	}
	public void setZoomPosition(int x, int y) {
		runCommand(new SetZoomPositionCommand(this, camera, x, y));
	}
	public void driveLensRepeated(int value, int remaining, int intervalMs) {
		runCommand(new DriveLensRepeatedCommand(this, camera, value, remaining, intervalMs));
	}
	/**
	 * Same as capture(value, 0).
	 */
	public void capture(boolean value) {
		capture(value, 0);
	}
	public void setShutterPressed(boolean value1, boolean value2) {
		runCommand(new SetFlagPairCommand(this, camera, value1, value2));
	}
	public void setRemoteReleasePressed(boolean value1, boolean value2) {
		runCommand(new SetFlagPairAltCommand(this, camera, value1, value2));
	}
	/**
	 * Called directly on the session object. The callback is handed on together with its handler.
	 */
	public void rescanMedia(boolean scanAdd, boolean scanFull, Handler handler, OperationCallback callback) {
		camera.requestOperation(scanAdd, scanFull, handler, callback);
	}
	public void setBatchMode(boolean value) {
		runCommand(new SetModeCommand(this, camera, value));
	}
	public void setDateTime(Date date) {
		// Uses runTask even though the task returns null, so the caller blocks until all date
		// properties have been written.
		runTask(new SetDateCommand(this, camera, date));
	}
	public void capture(boolean value1, int value2) {
		runCommand(new CaptureCommand(this, camera, value1, value2));
	}
	public void setFrameRate(int value) {
		runCommand(new SetFrameRateTask(this, this, camera, value));
	}
	public void driveLens(int value) {
		runCommand(new DriveLensCommand(this, camera, value));
	}
	public void setLiveViewPaused(boolean value) {
		runCommand(new SetBoolCommand(this, camera, value));
	}
	public void setCallback(Handler handler, FrameListener callback) {
		runCommand(new SetCallbackCommand(this, camera, handler, callback));
	}
	public void setPreviewRect(Rect rect) {
		runCommand(new SetRectCommand(this, camera, rect));
	}
	public void setBitmapConfig(Bitmap.Config config) {
		runCommand(new SetBitmapConfigCommand(this, this, camera, config));
	}
	/**
	 * Reads the session's connection on the caller's thread, with no task queued.
	 */
	public boolean isNotUsb() {
		return camera.connection.getType() != ConnectionType.USB;
	}
	public boolean hasResolutionList() {
		return camera.connection.getDeviceState().hasResolutionList;
	}
	public DeviceInfo getDeviceInfo() {
		return (DeviceInfo)runTask(new GetDeviceInfoTask(this, this, camera));
	}
	public boolean selectFocusArea(int index) {
		return (Boolean)runTask(new SelectFocusAreaTask(this, camera, index));
	}
	/**
	 * The index is stored even when no session matches. In that case camera becomes null, while
	 * the index-based overloads still use the index.
	 */
	public void selectCamera(int deviceIndex) {
		cameraIndex = deviceIndex;
		camera = findCamera(deviceIndex);
	}
	public boolean isPassthroughConnected() {
		return camera.isPassthroughConnected();
	}
	/**
	 * With a callback, it can open a connection on session 0, then waits until a session is active
	 * or cancelWait is called. It then registers the callback and posts one result per session. It
	 * returns true only if at least one session with a non-zero device index is connection-ready.
	 * Without a callback, it only removes type 1 listeners.
	 */
	public boolean waitForConnection(Handler handler, TaskCallback callback, boolean connect, int mode, boolean flag) {
		if (callback != null) {
			synchronized (lock) {
				cancelled = false;
			}
			if (connect) {
				// A one-element array, so OpenConnectionRunnable can set the flag. Both sides
				// touch it only while holding monitor.
				boolean[] done = new boolean[1];
				Object monitor = new Object();
				// Clears the active flag before opening, so the isSessionActive loop below waits
				// for it to be set again.
				CameraSessionThread.clearSessionActive();
				CameraSessionThread session;
				synchronized (service.getThreadLock()) {
					session = service.getThread(0);
				}
				// Queued outside the lock: a session thread still opening its first connection
				// needs the lock (removeStaleThreads) before it takes anything from its queue.
				session.enqueue(new OpenConnectionRunnable(this, session, mode, flag, monitor, done));
				// wait until the connection attempt has finished
				while (true) {
					try {
						Thread.sleep(16);
					} catch (Exception e) {
					}
					// This loop does not check cancelled, so cancelWait cannot end it. It ends
					// only when the runnable sets done.
					synchronized (monitor) {
						if (done[0]) {
							break;
						}
					}
				}
			}
			// Polls every 16 ms. On cancel the flag is cleared and false is returned, before any
			// listener is registered.
			while (!CameraSessionThread.isSessionActive()) {
				try {
					Thread.sleep(16);
				} catch (Exception e) {
				}
				synchronized (lock) {
					if (cancelled) {
						cancelled = false;
						return false;
					}
				}
			}
			// Holding the thread lock keeps the session list fixed while results are posted.
			synchronized (service.getThreadLock()) {
				updateListener(1, handler, callback);
				int count;
				// Inside this branch the callback is never null. So only a null handler skips the
				// posts, which leaves count at 0 and returns false.
				if (handler != null && callback != null) {
					count = 0;
					for (CameraSessionThread c: service.getThreads()) {
						// A session with a non-zero index posts success and counts if it is ready,
						// posts failure if opening failed, and otherwise posts nothing. A session
						// with index 0 posts registration-required only if it is busy, and is
						// never counted. Example: index 0 busy and index 3 ready gives two posts
						// and returns true.
						if (c.getDeviceIndex() != 0) {
							if (c.isConnectionReady()) {
								count++;
								handler.post(new PostSuccessRunnable(this, callback, c.getDeviceIndex()));
								continue;
							}
							if (c.isOpenFailed()) {
								handler.post(new PostFailureRunnable(this, callback, c.getDeviceIndex()));
							}
							continue;
						}
						if (c.isBusy()) {
							handler.post(new PostRegistrationRequiredRunnable(this, callback, c.getDeviceIndex()));
						}
					}
				} else {
					count = 0;
				}
				return count > 0;
			}
		}
		// A null listener removes the type 1 entries for this handler, or all type 1 entries if
		// the handler is null.
		updateListener(1, handler, callback);
		return false;
	}
	public void scheduleAutoShutdown(Activity activity, Handler handler, int timeout) {
		// With a null callback, mode and flag have no effect. This call only removes the type 1
		// listeners for the handler.
		waitForConnection(handler, null, false, 15, false);
		synchronized (service.getThreadLock()) {
			for (CameraSessionThread c: service.getThreads()) {
				// Queued on every session, not just the selected one.
				SettingTask setting = new RequestShutdownTask(this, this, c, handler, timeout, activity);
				runCommand(setting);
			}
		}
	}
	public void setConnectionMode(ConnectionMode where) {
		camera.setConnectionMode(where);
	}
	public StorageVolume findDirectory(String where) {
		return camera.findDirectory(where);
	}
	public void setActiveDirectory(StorageVolume what) {
		camera.requestDownload(what);
	}
	/**
	 * Resolves the session again through findCamera instead of using camera.
	 */
	public long[] getStorageIds() {
		return getStorageIds(cameraIndex);
	}
	public void setLiveViewMode(LevelSetting mode) {
		runCommand(new SetLevelSettingTask(this, this, camera, mode));
	}
	
	public long[] getStorageIds(int deviceIndex) {
		CameraSessionThread sess = findCamera(deviceIndex);
		// Returns null without queuing anything when no session matches.
		return sess != null ? (long[])runTask(new GetStorageIdsTask(this, sess)) : null;
	}
	public void cancelAutoShutdown(Activity activity) {
		PtpDeviceDetector.log(String.format("cancelling automatic shutdown ..."));
		synchronized (service.getThreadLock()) {
			for (CameraSessionThread c: service.getThreads()) {
				PtpDeviceDetector.log(String.format("cancelling automatic shutdown (%d)", c.getId()));
				c.startActivity = activity;
				// Runs on the caller's thread. It stores the negative of one second past the
				// current uptime: for example, an uptime of 50000 ms gives -51000.
				c.shutdownDeadline = -(SystemClock.uptimeMillis() + 1000);
			}
		}
	}
	public void addListener(int device, Handler h, ExposureTimeListener x) {
		// Every addListener overload resolves the session by device index at call time, rather
		// than using the selected camera.
		findCamera(device).addStatusListener(h, x);
	}
	public void addListener(int device, Handler h, BoolListener x) {
		findCamera(device).addFlagListener(h, x);
	}
	public void addListener(int device, Handler h, FlagsListener x) {
		findCamera(device).addStateListener(h, x);
	}
	public void addListener(int device, Handler h, IntEventListener x) {
		findCamera(device).addDeviceInfoListener(h, x);
	}
	public void addListener(int device, Handler h, IntPredicate x) {
		findCamera(device).addConnectListener(h, x);
	}
	public void addListener(int device, Handler h, BoolPredicate x) {
		findCamera(device).addDisconnectListener(h, x);
	}
	public void addListener(int device, Handler h, ModeListener x) {
		findCamera(device).addFocusListener(h, x);
	}
	public void addListener(int device, Handler h, ArrayListener x) {
		findCamera(device).addFocusAreaListener(h, x);
	}
	public void addListener(int device, Handler h, IntFlagListener x) {
		findCamera(device).addAvailabilityListener(h, x);
	}
	public void addListener(int device, Handler h, ResultListener x) {
		findCamera(device).addPropertyListener(h, x);
	}
	public void addListener(int device, Handler h, PropertyValueListener x) {
		findCamera(device).addEventListener(h, x);
	}
	public void addListener(int device, Handler h, TransferListener x) {
		findCamera(device).addMessageListener(h, x);
	}
	/**
	 * A code of 0 returns null without queuing anything.
	 */
	public Settings readValue(long code) {
		if(code == 0) return null;
		return (Settings)runTask(new CopyPropertyIfPresentTask(this, this, camera, code));
	}
	public Settings readValueAlt(long code) {
		if(code == 0) return null;
		// Same zero check as readValue, but it queues CopyPropertyTask instead of
		// CopyPropertyIfPresentTask.
		return (Settings)runTask(new CopyPropertyTask(this, this, camera, code));
	}
	public String transferImage(ObjectInfo what, Bitmap[] dest) {
		// The session is looked up with the object's objectFormat field as the device index. If
		// nothing matches, it returns null without queuing.
		CameraSessionThread sess = findCamera(what.objectFormat);
		return sess != null ? (String)runTask(new DecodeThumbnailTask(this, this, sess, what, dest)) : null;
	}
	public String transferFile(ObjectInfo what) {
		CameraSessionThread sess = findCamera(what.objectFormat);
		return sess != null ? (String)runTask(new ReadObjectTask(this, this, sess, what)) : null;
	}
	public byte[] readBytes(ObjectInfo what) {
		CameraSessionThread sess = findCamera(what.objectFormat);
		// Same objectFormat lookup as transferImage. The result is the thumbnail bytes, or null if
		// no session matched.
		return sess != null ? (byte[])runTask(new ReadThumbnailTask(this, this, sess, what)) : null;
	}
	public String getFileUrl(long id) {
		return (String)runTask(new ReadStringTask(this, camera, id));
	}
	public long[] getObjectHandles(long reference) {
		return getObjectHandles(cameraIndex, reference);
	}
	public long[] getObjectHandles(int deviceIndex, long reference) {
		CameraSessionThread sess = findCamera(deviceIndex);
		return sess != null ? (long[])runTask(new GetHandlesTask(this, this, sess, reference)) : null;
	}
	public ObjectInfo[] getObjectInfos(long[] what) {
		return getObjectInfos(cameraIndex, what);
	}
	public ObjectInfo[] getObjectInfos(int deviceIndex, long[] what) {
		CameraSessionThread sess = findCamera(deviceIndex);
		return sess != null ? (ObjectInfo[])runTask(new GetObjectInfosTask(this, this, sess, what)) : null;
	}
	public boolean deleteObject(long objectId) {
		return deleteObject(cameraIndex, objectId);
	}
	public boolean deleteObject(int deviceIndex, long objectId) {
		CameraSessionThread sess = findCamera(deviceIndex);
		// Returns false, without queuing, when no session matches deviceIndex.
		return sess != null ? (Boolean)runTask(new DeleteObjectTask(this, this, sess, objectId)) : false;
	}
	public StorageVolume[] getDirectories() {
		// Called directly on the session, so the caller's thread runs the listing.
		return camera.listDirectories();
	}
	public ConnectionType getType() {
		return camera.connection.getType();
	}
	public boolean triggerAutoFocus() {
		return (Boolean)runTask(new TriggerAutoFocusTask(this, camera));
	}
	public long getCapabilities() {
		// The mask is built by CapabilityTask. It is 0 when the session has no camera.
		return (Long)runTask(new CapabilityTask(this, camera));
	}
	public boolean switchLiveView(LevelSetting mode) {
		return (Boolean)runTask(new SwitchLiveViewTask(this, camera, mode));
	}
	public void requestNextFrame() {
		// Called directly rather than queued, so it takes effect without waiting for earlier
		// commands.
		camera.resetIdle();
	}
	public boolean isConnected() {
		return (Boolean)runTask(new ConnectedTask(this, camera));
	}
	public int getFrameRate() {
		return (Integer)runTask(new GetFrameRateTask(this, this, camera));
	}
	public boolean setZoom(long objectId) {
		// The cast keeps the low 32 bits: 0x100000005L becomes 5.
		return (Boolean)runTask(new IntBoolTask(this, camera, (int)objectId));
	}
	public boolean setProperty(long property, long value) {
		// The property code is truncated to int. The value stays a long all the way to
		// setPropertyLong.
		return (Boolean)runTask(new SetPropertyTask(this, camera, (int)property, value));
	}
	/**
	 * property is truncated to int. value and timeout pass through unchanged as the task's
	 * value and timeout.
	 */
	public boolean setProperty(long property, long value, int timeout) {
		return (Boolean)runTask(new SetPropertyTimeoutTask(this, camera, (int)property, value, timeout));
	}
	public boolean setProperty(long property, byte[] data, int timeout) {
		// The same truncation applies to the property code. The data array is passed on unchanged,
		// along with the timeout.
		return (Boolean)runTask(new SetPropertyBytesTask(this, camera, (int)property, data, timeout));
	}
}
