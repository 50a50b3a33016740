package eu.chainfire.libdslr;

import android.os.Handler;

/**
 * Holds a handler, a what code and a payload registered against a session; the fields stay
 * mutable.
 */
class ListenerEntry {
    final CameraSessionThread session;
    public Handler handler;
    public int what;
    public Object payload;
    
    public ListenerEntry(CameraSessionThread session, final int what, final Handler handler, final Object payload) {
        this.session = session;
        this.handler = null;
        this.what = 0;
        this.payload = null;
        this.handler = handler;
        this.what = what;
        this.payload = payload;
    }
}
