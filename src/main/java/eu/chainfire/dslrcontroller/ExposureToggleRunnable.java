/*
 * Flips the exposure filter on the review image view to its opposite state; it touches views, so
 * it is posted to the activity's handler.
 */
package eu.chainfire.dslrcontroller;

class ExposureToggleRunnable implements Runnable {
    final ExposureToggleTask owner;
    
    ExposureToggleRunnable(ExposureToggleTask owner) {
        this.owner = owner;
    }

    @Override
    public void run() {
        ReviewImageView view = (ReviewImageView)owner.activity.findViewById(R.id.view_image);
        view.setExposureFilter(!view.getExposureFilter());
    }
}
