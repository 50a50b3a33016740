package eu.chainfire.dslrcontroller;

/**
 * Runs on the UI thread and merges one batch of entries into the adapter.
 */
class ReviewListUpdater implements Runnable {
	final ReviewScanTask owner;
	
	private final ReviewEntry[] entries;
	
	ReviewListUpdater(ReviewScanTask owner, ReviewEntry[] entries) {
		this.owner = owner;
		this.entries = entries;
	}
	
	/**
	 * True when a slot both entries fill holds different objects: another camera handle or file
	 * id.
	 */
	private static boolean holdsOther(ReviewEntry a, ReviewEntry b) {
		return ((a.jpegMedia != null) && (b.jpegMedia != null) && (a.jpegMedia.handle != b.jpegMedia.handle))
				|| ((a.rawMedia != null) && (b.rawMedia != null) && (a.rawMedia.handle != b.rawMedia.handle))
				|| ((a.movieMedia != null) && (b.movieMedia != null) && (a.movieMedia.handle != b.movieMedia.handle))
				|| ((a.jpegFile != null) && (b.jpegFile != null) && (a.jpegFile.fileId != b.jpegFile.fileId))
				|| ((a.rawFile != null) && (b.rawFile != null) && (a.rawFile.fileId != b.rawFile.fileId))
				|| ((a.movieFile != null) && (b.movieFile != null) && (a.movieFile.fileId != b.movieFile.fileId));
	}
	
	@Override
	public void run() {
		for(int k = 0; k < entries.length; k++) {
			// last adapter item with the same key, if any, that holds no other object in a slot
			// both fill: such an item is another photo of the same name, as from another folder
			ReviewEntry entry = null;
			// The loop keeps overwriting, so if several items share the key, the last one is used.
			for(int i = 0; i < owner.activity.adapter.getCount(); i++) {
				ReviewEntry item = (ReviewEntry)owner.activity.adapter.getItem(i);
				entry = (item.key.equals(this.entries[k].key) && !holdsOther(item, this.entries[k])) ? item : entry;
			}
			
			if (entry != null) {
				// Only empty slots are filled. A slot the item already holds is kept even if the
				// incoming entry differs.
				if ((entry.movieMedia == null) && (this.entries[k].movieMedia != null)) {
					entry.movieMedia = this.entries[k].movieMedia;
				}

				if ((entry.jpegMedia == null) && (this.entries[k].jpegMedia != null)) {
					entry.jpegMedia = this.entries[k].jpegMedia;
				}
				
				if ((entry.rawMedia == null) && (this.entries[k].rawMedia != null)) {
					entry.rawMedia = this.entries[k].rawMedia;
				}

				if ((entry.movieFile == null) && (this.entries[k].movieFile != null)) {
					entry.movieFile = this.entries[k].movieFile;
				}
				
				if ((entry.jpegFile == null) && (this.entries[k].jpegFile != null)) {
					entry.jpegFile = this.entries[k].jpegFile;
				}
				
				if ((entry.rawFile == null) && (this.entries[k].rawFile != null)) {
					entry.rawFile = this.entries[k].rawFile;
				}
				
				owner.activity.adapter.notifyDataSetChanged();
			} else {
				// it is a new entry
				owner.activity.adapter.addItemInternal(this.entries[k]);
			}
		}
		
		// autoAdvance is cleared after the first batch, so showItem runs once until it is set
		// again.
		if (owner.activity.autoAdvance) {
			owner.activity.autoAdvance = false;
			owner.activity.showItem(owner.activity.adapter.getNextItem(null));
		}
	}
}
