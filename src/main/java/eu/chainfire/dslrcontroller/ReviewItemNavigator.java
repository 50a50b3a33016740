/*
 * Turns swipes into moves through the adapter's list: it finds the selected entry by reference,
 * shows its neighbour and smooth-scrolls the list to it.
 */
package eu.chainfire.dslrcontroller;

/**
 * onSwipeRight steps the selection back one entry and onSwipeLeft forward one; at either end
 * nothing happens.
 */
class ReviewItemNavigator implements SwipeListener {
    final ReviewActivity activity;
    
    ReviewItemNavigator(ReviewActivity activity) {
        this.activity = activity;
    }

    @Override
    public void onSwipeRight() {
        // With no selection, swipes do nothing.
        if (this.activity.selectedItem != null) {
            // Starting at 1 skips the first entry, which has no earlier neighbour.
            for(int i = 1; i < this.activity.adapter.getCount(); i++) {
                // The entries are compared with ==, so the selection must be the adapter's own
                // instance to match.
                if (this.activity.selectedItem == this.activity.adapter.getItem(i)) {
                    this.activity.showItem((ReviewEntry)this.activity.adapter.getItem(i - 1));
                    this.activity.listView.smoothScrollToPosition(i - 1);
                }
            }
        }
    }

    @Override
    public void onSwipeLeft() {
        if (this.activity.selectedItem != null) {
            // Stopping before count - 1 keeps i + 1 inside the list; e.g. with 3 entries, i runs
            // over 0 and 1.
            for(int i = 0; i < this.activity.adapter.getCount() - 1; i++) {
                if (this.activity.selectedItem == this.activity.adapter.getItem(i)) {
                    this.activity.showItem((ReviewEntry)this.activity.adapter.getItem(i + 1));
                    this.activity.listView.smoothScrollToPosition(i + 1);
                }
            }
        }
    }
}
