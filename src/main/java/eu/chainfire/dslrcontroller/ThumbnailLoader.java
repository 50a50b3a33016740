/*
 * Background worker that drains ReviewListAdapter.pendingRequests one request at a time. It
 * decodes each thumbnail either from bytes read from the camera or from a local thumbnail file,
 * then posts the result through the activity's handler as a ThumbnailSetter. It runs one endless
 * loop at minimum thread priority, polls every 100 ms when the queue is empty, and stops only when
 * cancelled. A request that runs out of memory is appended back to the queue, to be retried after
 * the others.
 */
package eu.chainfire.dslrcontroller;

import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Canvas;
import android.graphics.Paint;
import android.graphics.drawable.Drawable;

import eu.chainfire.libdslr.ObjectInfo;
import eu.chainfire.libdslr.ParallelAsyncTask;
import eu.chainfire.libdslr.StorageItem;

/**
 * Async task for loading thumbnails in ReviewListAdapter
 */
class ThumbnailLoader extends ParallelAsyncTask {
    final ReviewListAdapter adapter;

    ThumbnailLoader(ReviewListAdapter adapter) {
        super();

        this.adapter = adapter;
    }

    @Override
    protected void onPreExecute() {
    }

    /**
     * Returns null only on cancellation, which is the loop's only exit; params is unused.
     */
    protected Integer loadInBackground(Integer... params) {
        Bitmap b = null;
        ThumbnailRequest req = null;

        Thread.currentThread().setPriority(Thread.MIN_PRIORITY);

        while (true) {
            // Get request to load
            synchronized (adapter.pendingRequests) {
                if (adapter.pendingRequests.size() > 0) {
                    req = (ThumbnailRequest)adapter.pendingRequests.remove(0);
                } else {
                    req = null;
                }
            }

            // If image loading is paused, wait a while
            while ((adapter.loadingPaused) && (! this.isCancelled())) {
                try {
                    Thread.sleep(256);
                } catch (Exception e) {}
            }

            // If the task should terminate, halt
            if (this.isCancelled()) return null;

            // If we have something to load, load it
            if (req != null) {
                // Camera objects take precedence. If any of the three media fields is set, the
                // bytes are read from the camera, and the local file fields are used only when all
                // three are null.
                if ((req.item.movieMedia != null) || (req.item.jpegMedia != null) || (req.item.rawMedia != null)) {
                    // Source order is movieMedia, then jpegMedia, then rawMedia. A movieMedia
                    // entry also gets the video overlay.
                    ObjectInfo oi = req.item.movieMedia != null ? req.item.movieMedia : req.item.jpegMedia != null ? req.item.jpegMedia : req.item.rawMedia;
                    // A null byte array leaves b null, so nothing is posted for this request.
                    byte[] camera_bytes = adapter.activity.getCameraFacade().service.readBytes(oi);
                    b = null;
                    try {
                        if (camera_bytes != null) {
                            b = BitmapFactory.decodeByteArray(camera_bytes, 0, camera_bytes.length);
                            if ((b != null) && (req.item.movieMedia != null)) {
                                // Video overlay
                                Bitmap vb = Bitmap.createBitmap(b.getWidth(), b.getHeight(), b.getConfig());
                                Canvas c = new Canvas(vb);
                                c.drawBitmap(b, 0, 0, new Paint());
                                Drawable v = adapter.activity.getResources().getDrawable(R.drawable.button_aemode_video);
                                // The video icon spans half the thumbnail's width at a 3:2 ratio,
                                // centred. For a 160x120 thumbnail, vw is 80, vh is 53, and the
                                // bounds run from 40,33 to 120,86.
                                int vw = vb.getWidth() / 2;
                                int vh = vw * 2 / 3;
                                v.setBounds(((vb.getWidth() - vw) / 2), ((vb.getHeight() - vh) / 2), ((vb.getWidth() + vw) / 2), ((b.getHeight() + vh) / 2));
                                v.draw(c);
                                // The source bitmap is recycled once it has been drawn onto vb,
                                // and b then refers to the composite.
                                b.recycle();
                                b = vb;
                            }
                        }
                    } catch (OutOfMemoryError e) {
                        // Out of memory: queue the request again, behind the others; only the UI
                        // thread touches its view
                        synchronized (adapter.pendingRequests) {
                            adapter.pendingRequests.add(req);
                        }
                        b = null;
                    }
                } else {
                    b = null;
                    StorageItem storage_item = null;
                    // Local files follow the same order: movieFile, jpegFile, rawFile. A movie
                    // entry gets the video overlay.
                    if (req.item.movieFile != null) {
                        storage_item = req.item.movieFile;
                    } else if ((req.item.jpegFile != null)) {
                        storage_item = req.item.jpegFile;
                    } else if ((req.item.rawFile != null)) {
                        storage_item = req.item.rawFile;
                    }
                    if (storage_item != null) {
                        try {
                            // Only the local item's thumbnail path is decoded. A missing or
                            // undecodable file gives null, so nothing is posted.
                            b = BitmapFactory.decodeFile(storage_item.filenameLocationThumb);
                            if ((b != null) && (req.item.movieFile != null)) {
                                // Video overlay
                                Bitmap vb = Bitmap.createBitmap(b.getWidth(), b.getHeight(), b.getConfig());
                                Canvas c = new Canvas(vb);
                                c.drawBitmap(b, 0, 0, new Paint());
                                Drawable v = adapter.activity.getResources().getDrawable(R.drawable.button_aemode_video);
                                int vw = vb.getWidth() / 2;
                                int vh = vw * 2 / 3;
                                v.setBounds(((vb.getWidth() - vw) / 2), ((vb.getHeight() - vh) / 2), ((vb.getWidth() + vw) / 2), ((b.getHeight() + vh) / 2));
                                v.draw(c);
                                b.recycle();
                                b = vb;
                            }

                        } catch (OutOfMemoryError e) {
                            // Out of memory: queue the request again, behind the others
                            synchronized (adapter.pendingRequests) {
                                adapter.pendingRequests.add(req);
                            }
                            b = null;
                        }
                    }
                }
                // Requests without a target view are decoded, but nothing is posted or cached for
                // them.
                if (b != null) {
                    // Set in the list view; the setter checks the view still shows this item (recycling!)
                    if (req.target != null) {
                        // Caching happens in ThumbnailSetter when it runs, not here.
                        adapter.activity.getHandler().post(new ThumbnailSetter(this, req.target, req.item, b));
                    }
                }
            } else {
                // An empty queue is polled every 100 ms rather than waited on.
                try {
                    Thread.sleep(100);
                } catch (Exception e) {};
            }
        }
    }

    protected void handleResult(Integer result) {}

    @Override
    protected Object doInBackground(Object... params) {
        // The adapter starts this task with an Integer array, which this cast expects.
        return loadInBackground((Integer[]) params);
    }

    @Override
    protected void onPostExecute(Object result) {
        handleResult((Integer) result);
    }
}
