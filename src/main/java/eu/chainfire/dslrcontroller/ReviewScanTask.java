package eu.chainfire.dslrcontroller;

import android.os.SystemClock;

import eu.chainfire.libdslr.ObjectInfo;
import eu.chainfire.libdslr.ParallelAsyncTask;
import eu.chainfire.libdslr.StorageItem;

import java.util.ArrayList;

/**
 * Scans either local storage items or camera object handles in the background and hands finished
 * entries to the UI thread in batches through ReviewListUpdater.
 */
public class ReviewScanTask extends ParallelAsyncTask {
	final ReviewActivity activity;
	/**
	 * Every entry built in this scan, searched by findOrCreateEntry. pendingEntries holds only
	 * those not yet posted to the UI.
	 */
	private ArrayList entries = new ArrayList();
	private ArrayList pendingEntries = new ArrayList();
	private String lastKey = "";
	private ReviewEntry lastEntry = null;
	/**
	 * Never reset between publishes, so it counts every entry queued during the scan.
	 */
	private int pendingCount = 0;
	private long lastPublishTime = 0;
	private boolean done = false;
	
	public ReviewScanTask(ReviewActivity activity) { super(); this.activity = activity; }

	/*
	 * Entries are grouped by key (the file name without extension). Media
	 * objects or files that share a key, such as a JPEG and its RAW buddy,
	 * are lumped into the same entry, unless they conflict with what the
	 * entry already holds, in which case another entry with the same key
	 * is used or created.
	 */
	
	/*
	 * Returns existing or creates a new entry
	 */
	private ReviewEntry findOrCreateEntry(
			String key,
			ObjectInfo jpegMedia, ObjectInfo rawMedia, ObjectInfo movieMedia,
			StorageItem jpegFile, StorageItem rawFile, StorageItem movieFile
	) {
		ReviewEntry entry = null;
		
		// Both callers pass either media objects or files, never both, so only one of the two
		// collision branches below runs.
		boolean looksLikeMedia = !((jpegMedia == null) && (rawMedia == null) && (movieMedia == null));
		boolean looksLikeFile = !((jpegFile == null) && (rawFile == null) && (movieFile == null));

		for(int i = 0; i < entries.size(); i++) {
			entry = (ReviewEntry)entries.get(i);
			
			// We're only interested in entries with the same key
			if (!entry.key.equals(key)) {
				entry = null;
				continue;
			}
			
			// does the entry already hold something that conflicts?
			boolean collision = false;
			
			if (looksLikeMedia) {
				// a jpeg with a different handle collides
				if ((entry.jpegMedia != null) && (jpegMedia != null)) {
					collision = !(entry.jpegMedia.handle == jpegMedia.handle); 
				}

				// and so does a raw with a different handle
				if (!collision && (entry.rawMedia != null) && (rawMedia != null)) {
					collision = !(entry.rawMedia.handle == rawMedia.handle); 
				}

				// jpeg and raw buddy objects only belong together if they
				// share the same parentHandle
				if (!collision && (entry.jpegMedia != null) && (rawMedia != null)) {
					// A JPEG and a RAW with the same key but a different parentHandle end up in
					// separate entries.
					collision = !(entry.jpegMedia.parentHandle == rawMedia.parentHandle);
				}
				if (!collision && (entry.rawMedia != null) && (jpegMedia != null)) {
					collision = !(entry.rawMedia.parentHandle == jpegMedia.parentHandle);
				}
				
				// movie media doesn't mix with jpeg or raw media
				if (!collision && (movieMedia != null)) {
					collision = !((entry.jpegMedia == null) && (entry.rawMedia == null));
				}
				
				if (!collision && ((jpegMedia != null) || (rawMedia != null))) {
					collision = !((entry.movieMedia == null));
				}
			} else if (looksLikeFile) {
				// same logic as for media objects
				if ((entry.jpegFile != null) && (jpegFile != null)) {
					collision = !(entry.jpegFile.fileId == jpegFile.fileId); 
				}

				if (!collision && (entry.rawFile != null) && (rawFile != null)) {
					collision = !(entry.rawFile.fileId == rawFile.fileId); 
				}
				
				// movie files don't mix with jpeg or raw files
				if (!collision && (movieFile != null)) {
					collision = !((entry.jpegFile == null) && (entry.rawFile == null));
				}
				
				if (!collision && ((jpegFile != null) || (rawFile != null))) {
					collision = !((entry.movieFile == null));
				}
			}
			
			if (!collision) {
				// found an entry with the same key that doesn't conflict
				break;
			}
			
			entry = null;
		}
		
		// Reached when no entry has this key or every one with it collides. The new entry is
		// appended with the same key.
		if (entry == null) {
			// no matching entry found, create one
			entry = new ReviewEntry(activity);
			entry.key = key;
			entries.add(entry);
		}
		
		// fill in the given objects
		if (entry != null) {
			// Only non-null arguments are copied, so adding a RAW keeps the JPEG already stored.
			if (jpegMedia != null) entry.jpegMedia = jpegMedia;
			if (rawMedia != null) entry.rawMedia = rawMedia;
			if (movieMedia != null) entry.movieMedia = movieMedia;
			if (jpegFile != null) entry.jpegFile = jpegFile;
			if (rawFile != null) entry.rawFile = rawFile;
			if (movieFile != null) entry.movieFile = movieFile;
		}
		
		return entry;
	}
	
	private void handleMediaId(long handle) {
		ObjectInfo[] infos = activity.connection.service.getObjectInfos(new long[] { handle });
		if ((infos.length > 0) && (infos[0] != null) && (infos[0].fileName != null)) {
			if (activity.isViewable(infos[0].fileName)) {
				// now we have a picture. Add it to a matching entry with the
				// same key, else allocate a new entry
				
				boolean movie = activity.isMovie(infos[0].fileName);
				boolean notRaw = activity.isNotRaw(infos[0].fileName);
				
				String key = activity.stripExtension(infos[0].fileName);
				
				ObjectInfo jpegMedia = null;
				ObjectInfo rawMedia = null;
				ObjectInfo movieMedia = null;
				if (movie) {
					movieMedia = infos[0];
				} else if (notRaw) {
					jpegMedia = infos[0];
				} else {
					rawMedia = infos[0];
				}
				
				ReviewEntry entry = findOrCreateEntry(
						key,
						jpegMedia, rawMedia, movieMedia,
						null, null, null
				);
									
				// An entry is queued only once the scan moves on to another key, so consecutive
				// items with one key are merged first. The first item, with lastKey still empty,
				// queues nothing.
				if (!key.equals(lastKey)) {
					if (!this.lastKey.equals("")) {
						this.pendingEntries.add(this.lastEntry);
						this.pendingCount++;
						
						// The first nine queued entries are published one at a time. From the
						// tenth on, publishing happens at most once a second and the rest wait in
						// pendingEntries.
						if ((SystemClock.uptimeMillis() > (this.lastPublishTime + 1000)) || (this.pendingCount < 10)) {
							publishPending();
							this.lastPublishTime = SystemClock.uptimeMillis();
						}
					}
					
					this.lastKey = key;
					this.lastEntry = entry;
				}
			}
		}
	}
	
	private void handlePhoto(StorageItem photo) {
		if (activity.isViewable(photo.filenameCamera)) {
			boolean movie = activity.isMovie(photo.filenameCamera);
			boolean notRaw = activity.isNotRaw(photo.filenameCamera);
			
			// The key comes from filenameLocation, while the type checks use filenameCamera.
			String key = activity.stripExtension(photo.filenameLocation);
			
			StorageItem jpegFile = null;
			StorageItem rawFile = null;
			StorageItem movieFile = null;
			if (movie) {
				movieFile = photo;
			} else if (notRaw) {
				jpegFile = photo;
			} else {
				rawFile = photo;
			}
						
			ReviewEntry entry = findOrCreateEntry(
					key,
					null, null, null,
					jpegFile, rawFile, movieFile
			);
								
			// Same batching rule as in handleMediaId.
			if (!key.equals(lastKey)) {
				if (!this.lastKey.equals("")) {
					this.pendingEntries.add(this.lastEntry);
					this.pendingCount++;
					
					if ((SystemClock.uptimeMillis() > (this.lastPublishTime + 1000)) || (this.pendingCount < 10)) {
						publishPending();
						this.lastPublishTime = SystemClock.uptimeMillis();
					}
				}
				
				this.lastKey = key;
				this.lastEntry = entry;
			}
		}
	}
	
	private void publishPending() {
		// After cancellation nothing more is posted.
		if (isCancelled() || (pendingEntries.size() == 0)) return;
		
		// The runnable gets its own array, so pendingEntries can be cleared and refilled while the
		// UI thread works through the batch.
		ReviewEntry[] entries = new ReviewEntry[pendingEntries.size()];
		for(int i = 0; i < this.pendingEntries.size(); i++) {
			entries[i] = (ReviewEntry)pendingEntries.get(i);
		}
		
		activity.handler.post(new ReviewListUpdater(this, entries));
		
		this.pendingEntries.clear();
	}
	
	protected Integer scanInBackground(Integer... params) {
		Thread.currentThread().setPriority(Thread.MIN_PRIORITY);
		
		lastPublishTime = 0;
		
		entries.clear();
		lastKey = "";
		lastEntry = null;
		pendingCount = 0;
		
		if (activity.storage != null) {
			StorageItem photos[] = activity.storage.listItems();
			if (photos != null) {
				for(StorageItem photo : photos) {
					handlePhoto(photo);
					if (isCancelled()) break;
				}
				
				// The final key is never followed by another, so its entry is queued here before
				// the last publish.
				if (!lastKey.equals("")) this.pendingEntries.add(lastEntry);
			}			
			if (!isCancelled()) publishPending();
		} else if (activity.isConnected() && activity.loadAll) {
			long[] ids = null;
			
			ids = activity.connection.service.getStorageIds();
			// Storage IDs and object handles are both walked from last to first.
			for(int i = ids.length - 1; i >= 0; i--) {
				long[] oids = activity.connection.service.getObjectHandles(ids[i]);
				for(int o = oids.length - 1; o >= 0; o--) {
					handleMediaId(oids[o]);
					if (isCancelled()) break;
				}
								
				if (!lastKey.equals("")) this.pendingEntries.add(lastEntry);
				if (isCancelled()) break;
			}
			if (!isCancelled()) publishPending();
		}
		
		return null;
	}

	/**
	 * Runs from onPostExecute. done becomes true only after the empty state is refreshed.
	 */
	protected void finishScan(Integer result) {
		activity.refreshEmptyState();
		done = true;
	}
	
	public boolean isDone() {
		return done;
	}
	
	@Override protected void onPreExecute() { }
	@Override protected Object doInBackground(Object... params) { return scanInBackground((Integer[])params); } 
	@Override protected void onPostExecute(Object result) { finishScan((Integer)result); } 
}
