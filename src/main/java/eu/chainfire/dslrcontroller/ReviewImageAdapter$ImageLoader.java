package eu.chainfire.dslrcontroller;

import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.os.AsyncTask;
import android.widget.ImageView;

import eu.chainfire.libdslr.PTPObject;

/**
 * Background worker that drains adapter.pendingLoads until cancelled.
 */
class ReviewImageAdapter$ImageLoader extends AsyncTask {
    final ReviewImageAdapter adapter;

    ReviewImageAdapter$ImageLoader(ReviewImageAdapter adapter) {
        this.adapter = adapter;
    }
    
    private Integer loadImages() {
	// 1 is Thread.MIN_PRIORITY, so decoding yields to the UI.
	Thread.currentThread().setPriority(1);
	while(true) {
	    ReviewImageAdapter$ImageInfoLoad load;
	    synchronized(adapter.pendingLoads) {
		load = null;
		if(adapter.pendingLoads.size() > 0) {
		    // Taken from the head, where showThumbnail puts the newest request that has a view.
		    load = (ReviewImageAdapter$ImageInfoLoad)adapter.pendingLoads.remove(0);
		}
	    }
	    // Checked after dequeuing, so a request taken here is dropped on cancel.
	    if(isCancelled()) {
		return null;
	    }
	    if(load == null) {
		try {
		    // Polls an empty queue every 100 ms. cancel(true) interrupts the sleep.
		    Thread.sleep(100L);
		}
		catch(Exception e) {
		}
		continue;
	    }
	    PTPObject object;
	    // The preferred object is used first, then the fallback. Requests with neither are
	    // skipped.
	    if(load.info.preferredObject != null) {
		object = load.info.preferredObject;
	    } else if(load.info.fallbackObject != null) {
		object = load.info.fallbackObject;
	    } else {
		object = null;
	    }
	    if(object == null) {
		continue;
	    }
	    byte[] data = adapter.activity.getCameraFacade().service.getObjectData(object);
	    if(data == null) {
		continue;
	    }
	    try {
		Bitmap bitmap = BitmapFactory.decodeByteArray(data, 0, data.length);
		ImageView view = load.view;
		ReviewActivity$ImageInfo info = load.info;
		// Requests without a view are decoded and then discarded.
		if(view != null) {
		    adapter.activity.getHandler().post(new ReviewImageAdapter$ImageLoader$1(this, view, info, bitmap));
		}
	    }
	    catch(OutOfMemoryError e) {
		// The request is queued again, behind the others. Its view is left alone here, as only
		// the UI thread may change it.
		synchronized(adapter.pendingLoads) {
		    adapter.pendingLoads.add(load);
		}
	    }
	}
    }
    
    @Override
    protected Object doInBackground(Object... params) {
        return loadImages();
    }
}
