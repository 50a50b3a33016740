/*
 * One queued thumbnail job: the entry to load and, when not null, the ImageView that should show
 * it.
 */
package eu.chainfire.dslrcontroller;

import android.widget.ImageView;

/**
 * Thumbnail loading request
 */
class ThumbnailRequest {
    final ReviewListAdapter adapter;
    public ImageView target;
    public ReviewEntry item;

    ThumbnailRequest(ReviewListAdapter adapter) {
        this.adapter = adapter;
    }
}
