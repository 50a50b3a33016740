/*
 * Foreground service that owns one CameraSessionThread per camera and exposes them through a
 * CameraBinder. Clients use the static start, bind, startAndBind and stop helpers, which address
 * the service by explicit component in the caller's package. onCreate posts the ongoing
 * notification and creates storage, the thread list and the binder, then launches a ServiceRunner
 * thread. newMainThread creates the device-0 session, and removeStaleThreads adds a session for
 * each detected device that lacks one. threadLock guards the list and is handed out to other code.
 * onDestroy stops the sessions, releases devices and ends the process.
 */
package eu.chainfire.libdslr;

import android.app.Notification;
import android.app.NotificationChannel;
import android.app.NotificationManager;
import android.app.PendingIntent;
import android.app.Service;
import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;
import android.os.Handler;
import android.os.IBinder;
import android.os.SystemClock;

import java.util.ArrayList;

public class PTPService extends Service {
	// notification bar
	private NotificationManager notificationManager;
	private Notification notification;
	
	// service threads
	private boolean connected = false;
	/**
	 * Created in onCreate and null before that, so none of the thread methods may run before the
	 * service is created.
	 */
	private ArrayList<CameraSessionThread> threads = null;
	/**
	 * Monitor guarding threads; getThreadLock hands it out so callers that iterate getThreads can
	 * hold the same lock.
	 */
	private Integer threadLock = 0;
	
	// binder
	private CameraBinder binder = null;
	/**
	 * Start id of the most recent start command that was not a redelivery.
	 */
	private int startId = -1;
	
	private MediaCacheManager storage = null;
	
    /**
     * With flags 0 the binding does not create the service; the connection completes only once the
     * service has been started, which is why startAndBind starts it first. Returns null when
     * bindService reports failure.
     */
    public static PtpServiceConnection bind(Context dest, Handler handler, Runnable callback, Runnable onDisconnect) {
		PtpServiceConnection connection = new PtpServiceConnection(handler, callback, onDisconnect);
		
		final Intent intent = new Intent("eu.chainfire.libdslr.PTPService");
		intent.setComponent(new ComponentName(dest.getPackageName(), "eu.chainfire.libdslr.PTPService"));
		return (dest.bindService(intent, connection, 0)) ? connection : null;
    }
	
    public static void unbind(Context dest, PtpServiceConnection connection) {
    	if (connection != null) dest.unbindService(connection);
    }
	
    public static boolean start(Context dest) {
    	if (PtpDeviceDetector.debug) PtpDeviceDetector.log("Starting service");
    	final Intent intent = new Intent("eu.chainfire.libdslr.PTPService");
		intent.setComponent(new ComponentName(dest.getPackageName(), "eu.chainfire.libdslr.PTPService"));
		// startService returns null when the component cannot be found, and that is reported as
		// false.
		return (dest.startService(intent) != null);
    }
    
    public static PtpServiceConnection startAndBind(Context dest, Handler handler, Runnable callback, Runnable onDisconnect) {
    	if (start(dest)) {
    		return bind(dest, handler, callback, onDisconnect);
    	} else {
    		return null;
    	}
    }
	
	/**
	 * Starts the session and then blocks in waitForStart until the thread reports that it has
	 * started. Index 0, the main session, is added under threadLock. Any other index is added
	 * without locking here, relying on the caller holding threadLock as removeStaleThreads does,
	 * and the binder is then told that a session was added.
	 */
	private synchronized CameraSessionThread createThread(int deviceIndex) {
		if (PtpDeviceDetector.debug) PtpDeviceDetector.log("[THREAD] NEW: " + String.valueOf(deviceIndex));
		CameraSessionThread thread = new CameraSessionThread();
		thread.startSession(this, deviceIndex, storage);
		if (deviceIndex == 0) {
			synchronized(threadLock) {
				threads.add(thread);
			}
		} else if (deviceIndex != 0) {
			threads.add(thread);
			
			binder.notifySessionAdded(deviceIndex);
		}
		thread.waitForStart();
    	if (PtpDeviceDetector.debug) PtpDeviceDetector.log("[THREAD] /NEW");
		return thread;
	}
	
    public static void stop(Context dest) {
    	if (PtpDeviceDetector.debug) PtpDeviceDetector.log("Stopping service");
    	final Intent intent = new Intent("eu.chainfire.libdslr.PTPService");
		intent.setComponent(new ComponentName(dest.getPackageName(), "eu.chainfire.libdslr.PTPService"));
		dest.stopService(intent);
    }
	
    /**
     * Broadcasts the "connected" action to the session threads' receivers.
     */
	public static void notifyConnected(Context dest) {
    	final Intent intent = new Intent("eu.chainfire.libdslr.PTPServiceThread.Connected");
    	intent.setPackage(dest.getPackageName());
		dest.sendBroadcast(intent);
	}
	
	final synchronized CameraSessionThread newMainThread() {
		return createThread(0);
	}
	
	public int threadCount() {
		synchronized(threadLock) {
			return threads.size();
		}
	}
	
	/**
	 * Returns null for an index at or past the current list size.
	 */
	public CameraSessionThread getThread(int index) {
		if (index < threadCount()) {
			synchronized(threadLock) {
				return threads.get(index);
			}
		}
		return null; 
	}
	
	/**
	 * Returns the live list, not a copy, so callers should hold getThreadLock while iterating it.
	 */
	public ArrayList<CameraSessionThread> getThreads() {
		return threads;
	}
	
	public Object getThreadLock() {
		return threadLock;
	}
	
	/**
	 * For each device the detector lists, looks for a session whose device index equals the device
	 * handle and creates one if none matches. threadLock is held throughout, which keeps the list
	 * stable during the scan and covers createThread's unlocked add. New sessions start one at a
	 * time, each waiting for its thread to start.
	 */
	public synchronized void removeStaleThreads() {
		synchronized(threadLock) {
			for(DslrCamera d : PtpDeviceDetector.getInstance().getDevices()) {
				boolean hasThread = false;
				for(CameraSessionThread t : threads) {
					if (t.getDeviceIndex() == d.getHandle()) {
						hasThread = true;
						break;
					}
				}
				if (!hasThread) {
					createThread(d.getHandle());
				}
			}
		}
	}

    // ---------------------------------------------------------------------------------------------
    // ANDROID LIFECYCLE METHODS
    // ---------------------------------------------------------------------------------------------
	
	@Override
	public IBinder onBind(Intent intent) {
		// Records that a client is bound; onUnbind clears it again.
		connected = true;
		return binder;
	}
	
	@SuppressWarnings("deprecation")
	@Override
	public void onCreate() {
		if (PtpDeviceDetector.debug) PtpDeviceDetector.log("Service created");
    	notificationManager = (NotificationManager)getSystemService(NOTIFICATION_SERVICE);
		Intent intent = new Intent();
		intent.setAction(getPackageName() + ".LaunchFromTaskbar");
		intent.addFlags(Intent.FLAG_ACTIVITY_NO_ANIMATION);
		intent.addCategory(Intent.CATEGORY_DEFAULT);
		intent.putExtra("showcopyright", true);
		// Tapping the notification opens this app's LaunchFromTaskbar activity. FLAG_IMMUTABLE
		// gives the PendingIntent the explicit mutability that recent Android releases require.
		PendingIntent pending = PendingIntent.getActivity(this, 0, intent, PendingIntent.FLAG_IMMUTABLE);
		// Resources are looked up by name in the app's package at runtime, so the app must define
		// string/taskbar_title, taskbar_flash, taskbar_description and drawable/icon_service. A
		// missing name resolves to id 0, and getString then throws.
		String title = getResources().getString(getResources().getIdentifier(getPackageName() + ":string/taskbar_title", null, null));
		// Low-importance channel for the ongoing notification; creating a channel that already
		// exists leaves it as it is.
		notificationManager.createNotificationChannel(new NotificationChannel("service", title, NotificationManager.IMPORTANCE_LOW));
		notification = new Notification.Builder(this, "service")
				.setSmallIcon(getResources().getIdentifier(getPackageName() + ":drawable/icon_service", null, null))
				.setTicker(getResources().getString(getResources().getIdentifier(getPackageName() + ":string/taskbar_flash", null, null)))
				.setWhen(System.currentTimeMillis())
				.setContentTitle(title)
				.setContentText(getResources().getString(getResources().getIdentifier(getPackageName() + ":string/taskbar_description", null, null)))
				.setContentIntent(pending)
				.build();
		// Makes the notification ongoing and not clearable by the user.
		notification.flags = Notification.FLAG_NO_CLEAR | Notification.FLAG_ONGOING_EVENT;
		// Promotes the service to the foreground with notification id 1; onDestroy removes it with
		// stopForeground.
		startForeground(1, notification);
		
		storage = MediaCacheManager.getInstance(this);
		
		threads = new ArrayList<CameraSessionThread>();
		
		binder = new CameraBinder(this, storage);
		
		// The runner starts only after storage, threads and binder exist, because it is given this
		// service.
		new Thread(new ServiceRunner(this)).start();
	}
	
	@Override
	public void onDestroy() {
		// Sessions are stopped first, under threadLock. Then each device whose connect succeeds is
		// released, and all devices are removed from the detector and the detector is reset.
		synchronized(threadLock) {
			for(CameraSessionThread t : threads) {
				t.stopSession(true);
			}
		}
		for(DslrCamera d : PtpDeviceDetector.getInstance().getDevices()) {
			if (d.connect()) d.releaseDevice();
		}
		PtpDeviceDetector.getInstance().removeDevices(0);
		PtpDeviceDetector.getInstance().reset();
		
		stopForeground(true);
    	notificationManager.cancelAll();
		
		storage.flushDirectories();

		if (PtpDeviceDetector.debug) PtpDeviceDetector.log("Service destroyed");
		// Ends the whole process after cleanup, so all static state, such as the detector
		// singleton, starts fresh on the next launch.
		System.exit(0);
	}
	
	@Override
	public int onStartCommand(Intent intent, int flags, int startId) {
		// A redelivered start means the process was killed while this start was pending, and in
		// that case the service stops itself instead of resuming. Normal starts return
		// START_REDELIVER_INTENT, so a later restart by the system comes back through this branch.
		if ((flags & START_FLAG_REDELIVERY) != 0) {
			PtpDeviceDetector.log("REDELIVER");
			stopSelf(startId);
			PTPService.stop(this);
			return START_NOT_STICKY;
		} else {
		    if (PtpDeviceDetector.debug) PtpDeviceDetector.log("Service started");
			this.startId = startId;
			return START_REDELIVER_INTENT;
		}
	}

	@Override
    public boolean onUnbind(Intent intent) {
		// Clears the bound flag and sets each session's shutdownDeadline to the current uptime.
		// Returning false means onRebind is not called for later binds.
		connected = false;
		super.onUnbind(intent);
		synchronized(threadLock) {
			for(CameraSessionThread t : threads) {
				t.shutdownDeadline = SystemClock.uptimeMillis();
			}
		}
		return false;
	}

}
