package eu.chainfire.libdslr;

import android.graphics.Bitmap;

/**
 * Result task for binder.mediaCache.resolveFilenameWithThumb. The caller's bitmaps array reference is kept as
 * given, not copied.
 */
class DecodeThumbnailTask extends BinderResultTask {
    final CameraBinder binder;
	private final ObjectInfo objectInfo;
	private final Bitmap[] bitmaps;

	DecodeThumbnailTask(CameraBinder owner, CameraBinder binder, CameraSessionThread state, ObjectInfo objectInfo, Bitmap[] bitmaps) {
		super(owner, state);
        this.binder = binder;
		this.objectInfo = objectInfo;
		this.bitmaps = bitmaps;
	}
	
	@Override
	public Object compute(CameraSessionThread state) {
		return binder.mediaCache.resolveFilenameWithThumb(state, objectInfo, bitmaps);
	}
}
