package eu.chainfire.dslrcontroller;

import android.graphics.Bitmap;
import android.widget.ImageView;

import java.lang.ref.SoftReference;

class ReviewImageAdapter$ImageLoader$1 implements Runnable {
    final ReviewImageAdapter$ImageLoader loader;
    private final ImageView view;
    private final ReviewActivity$ImageInfo info;
    private final Bitmap bitmap;
    
    ReviewImageAdapter$ImageLoader$1(ReviewImageAdapter$ImageLoader loader, ImageView view, ReviewActivity$ImageInfo info, Bitmap bitmap) {
        this.loader = loader;
        this.view = view;
        this.info = info;
        this.bitmap = bitmap;
    }

    /**
     * Runs on the handler's thread. A view recycled for another image gets nothing, and that
     * bitmap is not cached. An existing live cached bitmap is kept rather than replaced.
     */
    @Override
    public void run() {
        // only apply if the view still shows the same image
        if (view.getTag() == info) {
            view.setImageBitmap(bitmap);
            SoftReference bitmapRef = (SoftReference)loader.adapter.bitmapCache.get(info);
            if ((bitmapRef == null) || (bitmapRef.get() == null)) {
                loader.adapter.bitmapCache.put(info, new SoftReference(bitmap));
            }
        }
    }
}
