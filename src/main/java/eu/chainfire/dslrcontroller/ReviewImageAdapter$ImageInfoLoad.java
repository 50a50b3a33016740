package eu.chainfire.dslrcontroller;

import android.widget.ImageView;

/**
 * One thumbnail request. A null view means the image is loaded but not shown.
 */
class ReviewImageAdapter$ImageInfoLoad {
	public ReviewActivity$ImageInfo info;
	public ImageView view;
	final ReviewImageAdapter adapter;

	ReviewImageAdapter$ImageInfoLoad(ReviewImageAdapter adapter) {
		this.adapter = adapter;
	}
}
