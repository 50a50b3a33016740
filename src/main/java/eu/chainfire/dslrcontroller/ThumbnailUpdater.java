/*
 * Runnable that shows a received frame in the time-lapse thumbnail view. If onFileReceived could
 * not produce a bitmap (null), it shows the loading placeholder instead.
 */
package eu.chainfire.dslrcontroller;

import android.graphics.Bitmap;

class ThumbnailUpdater implements Runnable {
    final TimeLapseController owner;
    private final Bitmap bitmap;
    ThumbnailUpdater(TimeLapseController owner, Bitmap bitmap) {
        this.owner = owner;
        this.bitmap = bitmap;
    }

    @Override
    public void run() {
        if (bitmap != null) {
            owner.thumbnailView.setImageBitmap(bitmap);
        } else {
            owner.thumbnailView.setImageResource(R.drawable.thumb_loading_big);
        }
    }
};
