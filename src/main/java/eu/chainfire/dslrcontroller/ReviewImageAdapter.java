/*
 * Lists ReviewActivity$ImageInfo rows and fills each row's ImageView with a thumbnail loaded on a
 * background thread. showThumbnail shows a cached bitmap at once or queues a request in
 * pendingLoads. The ImageLoader task, started by the constructor, polls that queue, fetches each
 * object's data with getObjectData, decodes it and posts the result to the activity's handler.
 * ShowBitmapRunnable then sets the bitmap only if the view still shows that image, and keeps it in
 * bitmapCache under a soft reference. cancelLoading stops the task and empties the queue and the
 * cache.
 */
package eu.chainfire.dslrcontroller;

import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Color;
import android.os.AsyncTask;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ArrayAdapter;
import android.widget.ImageView;
import android.widget.LinearLayout;

import eu.chainfire.libdslr.PTPActivity;
import eu.chainfire.libdslr.PTPObject;

import java.lang.ref.SoftReference;
import java.util.ArrayList;
import java.util.HashMap;

public class ReviewImageAdapter extends ArrayAdapter {
    private LayoutInflater inflater = null;
    PTPActivity activity = null;
    private ReviewActivity$ImageInfo currentInfo = null;
    
    /**
     * Maps each ImageInfo to a SoftReference of its Bitmap. The garbage collector may clear a
     * reference, so every hit must check get() for null.
     */
    HashMap bitmapCache = new HashMap();
    /**
     * Shared between the UI side and the loader thread, and always accessed inside its own
     * monitor; requests at the front are loaded first.
     */
    ArrayList pendingLoads = new ArrayList();
    private ImageLoader loader = new ImageLoader(this);
    
    public ReviewImageAdapter(PTPActivity activity) {
        super(activity, R.layout.review_image_item);
        this.activity = activity;
        inflater = (LayoutInflater)activity.getSystemService(Context.LAYOUT_INFLATER_SERVICE);
        loader.execute(new Integer[0]);
    }
    
    /**
     * A cache hit with a view is shown at once and queues nothing. A null view adds a request to
     * the end of the queue or removes one already there. With a view, any earlier requests for
     * that view are dropped, since a recycled row no longer wants them.
     */
    final void showThumbnail(final ReviewActivity$ImageInfo info, final ImageView view) {
        SoftReference bitmapRef = null;
        Bitmap bitmap = null;
        bitmapRef = (SoftReference)bitmapCache.get(info);
        if (bitmapRef != null) {
            if (bitmapRef.get() != null) {
                bitmap = (Bitmap)bitmapRef.get();
                if ((bitmap != null) && (view != null)) {
                    view.setImageBitmap(bitmap);
                    return;
                }
            }
        }
        
        synchronized(pendingLoads) {
            if (view == null) {
                // toggle a view-less load for this image
                boolean found = false;
                for(int i = pendingLoads.size() - 1; i >= 0; i--) {
                    if (((ImageInfoLoad)pendingLoads.get(i)).info == info) {
                        found = true;
                        pendingLoads.remove(i);
                        break;
                    }
                }
                if (!found) {
                    ImageInfoLoad load = new ImageInfoLoad(this);
                    load.view = null;
                    load.info = info;
                    pendingLoads.add(load);                    
                }
            } else {
                // show a "loading" icon while waiting for thumbnail load
                try {
                    view.setImageResource(R.drawable.placeholder);
                } catch(OutOfMemoryError e) {
                    // If even the placeholder cannot be loaded for lack of memory, the view is
                    // cleared rather than left showing another row's image.
                    view.setImageDrawable(null);
                }
                
                // drop pending loads for the same ImageView
                for(int i = pendingLoads.size() - 1; i >= 0; i--) {
                    if (((ImageInfoLoad)pendingLoads.get(i)).view == view) {
                        pendingLoads.remove(i);
                    }
                }                    
                
                ImageInfoLoad load = new ImageInfoLoad(this);
                load.view = view;
                load.info = info;
                // newest request is loaded first
                pendingLoads.add(0, load);
            }
        }
    }
    
    public final void cancelLoading() {
        // cancel(true) interrupts the loader, which returns the next time it checks isCancelled.
        // An AsyncTask runs only once, so after this the adapter loads no more thumbnails.
        loader.cancel(true);
        synchronized(pendingLoads) {
            pendingLoads.clear();
        }
        bitmapCache.clear();
    }
    
    public final void setCurrentInfo(ReviewActivity$ImageInfo info) {
        currentInfo = info;
        notifyDataSetChanged();
    }
    
    
    /**
     * Picks the image to move to: the next item, or, for the last item, the one before it. Example
     * with A, B, C: A gives B and C gives B. A null image gives the first item if there is one. A
     * list of fewer than two, or an image not in the list (compared by identity), gives null.
     */
    public final ReviewActivity$ImageInfo getNeighbor(ReviewActivity$ImageInfo image) {
        if ((image == null) && (getCount() > 0)) return (ReviewActivity$ImageInfo)getItem(0);
        if (getCount() < 2) return null;

        if (image == getItem(getCount() - 1)) {
        	return (ReviewActivity$ImageInfo)getItem(getCount() - 2);
        } else {
        	for(int i = 0; i < getCount() - 1; i++) {
        		if (getItem(i) == image) {
        			return (ReviewActivity$ImageInfo)getItem(i + 1);
        		}
        	}
        }
        return null;
    }

    public final void addInfo(ReviewActivity$ImageInfo info) {
        super.add(info);
    }

    @Override
    public View getView(final int position, View convertView, ViewGroup parent) {
        View item = convertView;
        if (item == null) {
            item = inflater.inflate(R.layout.review_image_item, null);
        }

        final ImageView image = (ImageView)item.findViewById(R.id.liveview_options_item_image);
        LinearLayout el = (LinearLayout)item.findViewById(R.id.review_image_item_el);
        
        ReviewActivity$ImageInfo data = (ReviewActivity$ImageInfo)getItem(position);
        // The tag is set before the load is queued, because ShowBitmapRunnable compares it with
        // the loaded image to skip results for a row that has since been recycled.
        image.setTag(data);

        showThumbnail(data, image);
        
        // The current image's row gets a white background; all others get black.
        if (data == currentInfo) {
            el.setBackgroundColor(Color.WHITE);
        } else {
            el.setBackgroundColor(Color.BLACK);
        }
        
        return item;
    }

    /**
     * One queued thumbnail request; view is null for a request that shows nothing.
     */
    static class ImageInfoLoad {
        public ReviewActivity$ImageInfo info;
        public ImageView view;
        final ReviewImageAdapter adapter;

        ImageInfoLoad(ReviewImageAdapter adapter) {
            this.adapter = adapter;
        }
    }

    static class ImageLoader extends AsyncTask {
        final ReviewImageAdapter adapter;

        ImageLoader(ReviewImageAdapter adapter) {
            this.adapter = adapter;
        }

        private Integer loadImages() {
            // Priority 1 is the lowest Java thread priority, which keeps decoding behind the UI
            // thread.
            Thread.currentThread().setPriority(1);
            while(true) {
                ImageInfoLoad load;
                synchronized(adapter.pendingLoads) {
                    load = null;
                    if(adapter.pendingLoads.size() > 0) {
                        load = (ImageInfoLoad)adapter.pendingLoads.remove(0);
                    }
                }
                // The cancellation check comes after a request is taken, so a request dequeued at
                // cancellation is dropped.
                if(isCancelled()) {
                    return null;
                }
                // An empty queue is rechecked every 100 ms; an interrupted sleep just loops back
                // to the cancellation check.
                if(load == null) {
                    try {
                        Thread.sleep(100L);
                    }
                    catch(Exception e) {
                    }
                    continue;
                }
                PTPObject object;
                // preferredObject is used when set, else fallbackObject. With neither, or when
                // getObjectData returns null, the request is dropped without a retry.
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
                    if(view != null) {
                        // Decoding stays on this thread; only the view update is posted to the
                        // handler.
                        adapter.activity.getHandler().post(new ShowBitmapRunnable(this, view, info, bitmap));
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

        static class ShowBitmapRunnable implements Runnable {
            final ImageLoader loader;
            private final ImageView view;
            private final ReviewActivity$ImageInfo info;
            private final Bitmap bitmap;

            ShowBitmapRunnable(ImageLoader loader, ImageView view, ReviewActivity$ImageInfo info, Bitmap bitmap) {
                this.loader = loader;
                this.view = view;
                this.info = info;
                this.bitmap = bitmap;
            }

            @Override
            public void run() {
                // only apply if the view still shows the same image
                if (view.getTag() == info) {
                    view.setImageBitmap(bitmap);
                    SoftReference bitmapRef = (SoftReference)loader.adapter.bitmapCache.get(info);
                    // An existing live cache entry is kept; only a missing or cleared one is
                    // filled.
                    if ((bitmapRef == null) || (bitmapRef.get() == null)) {
                        loader.adapter.bitmapCache.put(info, new SoftReference(bitmap));
                    }
                }
            }
        }
    }
}
