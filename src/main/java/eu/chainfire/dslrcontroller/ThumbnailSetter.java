/*
 * Runnable posted by ThumbnailLoader that shows a decoded thumbnail and caches it in the adapter.
 * It does both only if the target view's tag still names the same entry, so recycled rows keep
 * their new content.
 */
package eu.chainfire.dslrcontroller;

import android.graphics.Bitmap;
import android.widget.ImageView;

import java.lang.ref.SoftReference;

class ThumbnailSetter implements Runnable {
    final ThumbnailLoader loader;
    private final ImageView target;
    private final ReviewEntry item;
    private final Bitmap bitmap;

    ThumbnailSetter(ThumbnailLoader loader, ImageView target, ReviewEntry item, Bitmap bitmap) {
        this.loader = loader;
        this.target = target;
        this.item = item;
        this.bitmap = bitmap;
    }

    @Override
    public void run() {
        if (target.getTag() == item) {
            target.setImageBitmap(bitmap);

            SoftReference b = (SoftReference)loader.adapter.bitmapCache.get(item);
            // A cache entry whose bitmap is still alive is kept. Only a missing or cleared soft
            // reference is replaced.
            if (b == null) {
                loader.adapter.bitmapCache.put(item, new SoftReference(bitmap));
            } else if (b.get() == null) {
                loader.adapter.bitmapCache.put(item, new SoftReference(bitmap));
            }
        }
    }
};
