package eu.chainfire.libdslr;

import android.os.Handler;

/**
 * Holds a handler, a type code and a listener registered against a session; the fields stay
 * mutable.
 */
class ListenerEntry {
    final CameraSessionThread session;
    public Handler handler;
    public int type;
    public Object listener;
    
    public ListenerEntry(CameraSessionThread session, final int type, final Handler handler, final Object listener) {
        this.session = session;
        this.handler = handler;
        this.type = type;
        this.listener = listener;
    }
}
