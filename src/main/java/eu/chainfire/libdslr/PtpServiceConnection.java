/*
 * Keeps the CameraBinder of a bound service in the public service field and posts caller-supplied
 * runnables to a handler when the binding connects or drops.
 */
package eu.chainfire.libdslr;

import android.content.ComponentName;
import android.content.ServiceConnection;
import android.os.Handler;
import android.os.IBinder;

/**
 * ServiceConnection that keeps the bound binder and posts the given
 * callbacks on connect and disconnect.
 * 
 */
public class PtpServiceConnection implements ServiceConnection {
	public CameraBinder service = null;
	private Handler handler = null;
	private Runnable onConnected = null;
	private Runnable onDisconnected = null;
	
	public PtpServiceConnection(Handler h, Runnable onConnected, Runnable onDisconnected) {
		this.handler = h;
		this.onConnected = onConnected;
		this.onDisconnected = onDisconnected;
	}
	
	@Override
	public void onServiceConnected(ComponentName name, IBinder binder) {
		// The cast throws ClassCastException if the service returns any other binder type.
		service = (CameraBinder)binder;
		// The callback runs later on the handler's thread, with service already set; a null
		// handler or runnable skips it.
		if (handler != null && onConnected != null) handler.post(onConnected);
	}



	@Override
	public void onServiceDisconnected(ComponentName name) {
		// service is cleared before onDisconnected is posted, so that callback sees null.
		service = null;
		if (handler != null && onDisconnected != null) handler.post(onDisconnected);
	}
}
