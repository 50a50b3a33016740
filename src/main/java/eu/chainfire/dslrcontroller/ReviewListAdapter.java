/*
 * Backs the review gallery list of ReviewEntry items. In mode NONE it tracks a single current
 * item, and in DELETE or TRANSFER a selection list. getView tags each row's ImageView and calls
 * loadThumbnail, which either shows a cached bitmap or queues a request on pendingRequests. The
 * background ThumbnailLoader takes requests from the front of that queue and posts ThumbnailSetter
 * runnables that fill bitmapCache. Changes to the current item, mode or selection call
 * notifyDataSetChanged so row backgrounds are redrawn.
 */
package eu.chainfire.dslrcontroller;

import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.Color;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ArrayAdapter;
import android.widget.ImageView;
import android.widget.LinearLayout;

import eu.chainfire.libdslr.PTPActivity;

import java.lang.ref.SoftReference;
import java.util.ArrayList;
import java.util.HashMap;

/**
 * Adapter / Loader for review screen image gallery
 */
public class ReviewListAdapter extends ArrayAdapter {
    private LayoutInflater inflater = null;
    PTPActivity activity = null;

    /**
     * The highlighted item in mode NONE. Entering a selection mode makes it the first selected
     * entry.
     */
    private ReviewEntry currentItem = null;
    private volatile ReviewMode mode = ReviewMode.NONE;
    /**
     * Null exactly while mode is NONE. setMode creates a fresh list for DELETE or TRANSFER, so
     * selections never carry over between modes.
     */
    private ArrayList selectedItems = null;

    /**
     * Read by the loader thread on each loop. While true, the loader sleeps in 256 ms steps before
     * loading the request it has already taken.
     */
    volatile boolean loadingPaused = false;

    // thumbnail caching
    HashMap bitmapCache = new HashMap(); /* <ReviewEntry, SoftReference<Bitmap>> */
    /**
     * Index 0 is loaded next. loadThumbnail and the loader lock on this list while changing it.
     */
    ArrayList pendingRequests = new ArrayList(); /* <ThumbnailRequest> */
    private ThumbnailLoader loader = new ThumbnailLoader(this);

    /**
     * @param activity Owning activity
     */
    public ReviewListAdapter(PTPActivity activity) {
        super(activity, R.layout.listview_review_item);
        this.activity = activity;
        inflater = (LayoutInflater)activity.getSystemService(Context.LAYOUT_INFLATER_SERVICE);
        // The loader loops until it is cancelled, so it is started once here and runs until
        // clearCache cancels it.
        loader.executeParallel((Object[]) new Integer[0]);
    }

    /**
     * With a view, it shows a cached bitmap at once, or shows the loading placeholder and puts a
     * request at the front of the queue. With a null view, it toggles a queued request for the
     * item that has no target view: an existing one is dropped, otherwise one is appended.
     */
    final void loadThumbnail(ReviewEntry re, ImageView iv) {
        Bitmap bmp = null;
        SoftReference bmpref = (SoftReference) bitmapCache.get(re);
        if (bmpref != null) bmp = (Bitmap)bmpref.get();
        if (bmp != null) {
            // In cache
            if (iv != null) {
                iv.setImageBitmap(bmp);
                return;
            }
        }

        synchronized (pendingRequests) {
            if (iv == null) {
                // If no view specified, drop a queued request for this item, or queue one at the end if there is none
                int i = pendingRequests.size() - 1;
                boolean found = false;
                while ((i >= 0) && (! found)) {
                    if (((ThumbnailRequest) pendingRequests.get(i)).item == re) {
                        pendingRequests.remove(i);
                        found = true;
                    }
                    i--;
                }

                if (! found) {
                    // Not in queue, add it
                    ThumbnailRequest req = new ThumbnailRequest(this);
                    req.target = null;
                    req.item = re;
                    pendingRequests.add(req);
                }
            } else {
                try {
                    iv.setImageResource(R.drawable.thumb_loading_big);
                } catch (OutOfMemoryError e) {
                    iv.setImageDrawable(null);
                }

                // Remove any previous pending requests for the same view
                for (int i = pendingRequests.size() - 1; i >= 0; i--) {
                    if (((ThumbnailRequest) pendingRequests.get(i)).target == iv) pendingRequests.remove(i);
                }

                // Add to front of queue
                ThumbnailRequest req = new ThumbnailRequest(this);
                req.target = iv;
                req.item = re;
                pendingRequests.add(0, req);
            }
        }
    }

    public ReviewMode getMode() {
        return mode;
    }

    public void setCurrentItem(ReviewEntry current) {
        currentItem = current;
        notifyDataSetChanged();
    }

    /**
     * Entering DELETE or TRANSFER seeds the selection with the current item, so currentItem A
     * gives selection [A]. Returning to NONE drops the selection but keeps currentItem.
     */
    public void setMode(ReviewMode mode) {
        this.mode = mode;
        if (this.mode == ReviewMode.NONE) {
            selectedItems = null;
        } else {
            selectedItems = new ArrayList();
            if (currentItem != null) {
                selectedItems.add(currentItem);
            }
        }
        notifyDataSetChanged();
    }

    public void setLoadingPaused(boolean paused) {
        loadingPaused = paused;
    }

    @Override
    public void add(Object object) {
        addItemInternal((ReviewEntry)object);
    }

    public int getSelectedCount() {
        int l = 0;
        if (mode == ReviewMode.NONE) {
            l = currentItem == null ? 0 : 1;
        } else {
            l = selectedItems.size();
        }
        return l;
    }

    /**
     * In NONE, tapping the current item clears it and tapping any other item replaces it. In a
     * selection mode, the item is added or removed, so [A,B] toggled with A gives [B].
     */
    public void toggleSelection(ReviewEntry re) {
        if (mode == ReviewMode.NONE) {
            if (currentItem == re) {
                setCurrentItem(null);
            } else {
                setCurrentItem(re);
            }
        } else {
            int i = selectedItems.indexOf(re);
            if (i > -1) {
                selectedItems.remove(i);
            } else {
                selectedItems.add(re);
            }
            notifyDataSetChanged();
        }
    }

    /**
     * Returns the neighbour to show after re. With items [A,B,C]: null gives A, B gives C, and the
     * last item C gives B. An unknown entry gives null. With fewer than two items the result is
     * null, except that null re with one item returns that item.
     */
    public ReviewEntry getNextItem(ReviewEntry re) {
        if ((re == null) && (getCount() > 0)) {
            return (ReviewEntry)getItem(0);
        }
        if (getCount() < 2) return null;
        if (re == getItem(getCount() - 1)) {
            return (ReviewEntry)getItem(getCount() - 2);
        }
        for (int i = 0; i < (getCount() - 1); i++) {
            if ((ReviewEntry)getItem(i) == re) {
                return (ReviewEntry)getItem(i + 1);
            }
        }
        return null;
    }

    public ReviewEntry[] getSelectedItems() {
        if (mode == ReviewMode.NONE) {
            return currentItem == null ? new ReviewEntry[0] : new ReviewEntry[] {currentItem};
        } else {
            return (ReviewEntry[])selectedItems.toArray(new ReviewEntry[selectedItems.size()]);
        }
    }

    public void addItemInternal(ReviewEntry object) {
        super.add(object);
    }

    public ReviewEntry[] getAllItems() {
        ReviewEntry[] ret = new ReviewEntry[getCount()];
        for (int i = 0; i < getCount(); i++) ret[i] = (ReviewEntry)getItem(i);
        return ret;
    }

    public void clearCache() {
        loader.cancel(true);
        pendingRequests.clear();
        bitmapCache.clear();
    }

    @Override
    public View getView(int pos, View convertView, ViewGroup parent) {
        View v = convertView;

        if (v == null) {
            v = inflater.inflate(R.layout.listview_review_item, null);
        }

        ImageView iv = (ImageView)v.findViewById(R.id.image_option_item);
        LinearLayout ll = (LinearLayout)v.findViewById(R.id.image_option_container);

        ReviewEntry re = (ReviewEntry)getItem(pos);

        // The tag records which entry this view now shows. ThumbnailSetter compares it before
        // setting a bitmap, so a late result for a recycled view is dropped.
        iv.setTag(re);
        loadThumbnail(re, iv);

        int i = -1;
        if (selectedItems != null) i = selectedItems.indexOf(re);

        if ((mode == ReviewMode.DELETE) && (i > -1)) {
            ll.setBackgroundColor(Color.RED);
        } else if ((mode == ReviewMode.TRANSFER) && (i > -1)) {
            ll.setBackgroundColor(Color.GREEN);
        } else if ((mode == ReviewMode.NONE) && (re == currentItem)) {
            ll.setBackgroundColor(Color.WHITE);
        } else {
            ll.setBackgroundColor(Color.BLACK);
        }

        return v;
    }
}
