/*
 * Tracks where camera objects are stored locally and finds them again. A single instance built
 * from the application context keeps a list of storage volumes whose first entry is the app cache
 * directory, followed by one per StorageLocations path, the first of which starts as the active
 * download target. storeItem is the common download path: it types the item by extension, reserves
 * it in a volume, asks session.device.downloadObject to write it and inserts it only on success.
 * Lookups go through findItem, and rescan adds stored images to or removes them from the Android
 * media store. The database opens on a background thread, so it may be null at first.
 */
package eu.chainfire.libdslr;

import android.content.ContentUris;
import android.content.Context;
import android.database.Cursor;
import android.graphics.Bitmap;
import android.media.MediaScannerConnection;
import android.net.Uri;
import android.os.Handler;
import android.provider.MediaStore;

import java.io.File;
import java.io.RandomAccessFile;
import java.util.ArrayList;

public class MediaCacheManager {
	private static MediaCacheManager instance = null;
	
	/**
	 * Lazily creates the single instance from the application context, so an Activity passed in is
	 * not held; later calls ignore their argument.
	 */
	public static MediaCacheManager getInstance(Context context) {
		if (instance == null) {
			instance = new MediaCacheManager(context.getApplicationContext());
		}
		return instance;
	}
	
	/**
	 * Index 0 is always the cache volume added in the constructor; getDirectories relies on this
	 * by skipping index 0.
	 */
	private volatile ArrayList<StorageVolume> directories = new ArrayList<StorageVolume>();
	
	volatile Context context = null;
	/**
	 * Boxed Integer used solely as a monitor, by the constructor's volume setup, findItem's
	 * all-volume search, isAvailable and getFreeSpace.
	 */
	private volatile Integer lock = new Integer(0);
	/**
	 * Latches true once every volume reports scanned; isAvailable then returns true without
	 * checking again.
	 */
	private volatile boolean mediaScanned = false;
	/**
	 * The app cache volume; setActiveDirectory refuses it, so it is used only as a fallback and
	 * for resolveFilenameWithThumb downloads.
	 */
	private volatile StorageVolume defaultDirectory = null;
	/**
	 * Target for storeObject and resolveFilename; it is null only when StorageLocations has no
	 * paths, since setActiveDirectory never sets null.
	 */
	private volatile StorageVolume activeDirectory = null;
	/**
	 * Set by DatabaseOpenRunnable on its own thread; until then getDatabase returns null and
	 * hasDatabase returns false.
	 */
	volatile StorageDatabase database = null;
	/**
	 * Set by rescan from scanAdd; while true, registerItem starts a media scan for each new JPEG
	 * stored outside the cache.
	 */
	private volatile boolean scanning = false;
	
	private MediaCacheManager(final Context context) {
		this.context = context;
		
		// StorageLocations must be initialised before its paths and names arrays are read below.
		StorageLocations.init(this.context);
		
		synchronized (lock) {
			
			defaultDirectory = new StorageVolume(this, this.context.getCacheDir().getAbsolutePath(), "Cache", true);
			directories.add(defaultDirectory);
			for (int i = 0; i < StorageLocations.paths.length; i++) {
				// Paths containing the app package are used as they are; others get a
				// DSLRController subfolder, for example /sdcard becomes /sdcard/DSLRController.
				if (StorageLocations.paths[i].contains("eu.example.dslrcontroller")) {
					directories.add(new StorageVolume(this, StorageLocations.paths[i], StorageLocations.names[i], false));
				} else {
					directories.add(new StorageVolume(this, StorageLocations.paths[i] + File.separator + "DSLRController", StorageLocations.names[i], false));
				}
			}
			// The first storage location, at index 1, starts active; with no locations
			// activeDirectory stays null and downloads fall back to the cache.
			if (directories.size() > 1) activeDirectory = directories.get(1);
		}

		// Opening the database on a separate thread keeps the constructor from blocking, so
		// callers must cope with a null database until it finishes.
		new Thread(new DatabaseOpenRunnable(this)).start();
	}
	
	/**
	 * Builds an item for one device object and downloads it into the given volume; allocateItem
	 * runs before downloadObject, which gets item.filenameLocation as its target, and a failed
	 * download returns null without inserting the item.
	 */
	private StorageItem storeItem(final CameraSessionThread session, final long handle, final long fileSize, final String serialNumber, final String filename, final StorageVolume volume, final Bitmap[] thumb) {
		StorageItem item = new StorageItem(this);
		item.serial = serialNumber;
		item.filenameCamera = filename;
		item.size = fileSize;
		// Type is chosen by extension, ignoring case: photo.jpg is JPEG, clip.MOV is MOV, and
		// anything else, such as IMG.CR2, counts as RAW.
		if (filename.toUpperCase().endsWith(".JPG")) {
			item.type = MediaType.JPEG;
		} else if (filename.toUpperCase().endsWith(".MOV")) {
			item.type = MediaType.MOV;
		} else {
			item.type = MediaType.RAW;
		}

		item.volume = volume;
		volume.allocateItem(item);
		
		// The thumb array is passed only for JPEG items; other types get null.
		if (session.device.downloadObject(handle, fileSize, filename, item.filenameLocation, (item.type == MediaType.JPEG ? thumb : null))) {
			volume.insertItem(item);
		} else {
			item = null;
		}
		
		return item;
	}
	
	/**
	 * Stores into the active volume, or into the cache volume when none is active; returns null if
	 * the download fails or neither volume exists.
	 */
	public StorageItem storeObject(final CameraSessionThread session, final long handle, final long fileSize, final String serialNumber, final String filename) {
		StorageItem item = null;
		
		if (activeDirectory != null) {
			item = storeItem(session, handle, fileSize, serialNumber, filename, activeDirectory, null);
		} else if (defaultDirectory != null) {
			item = storeItem(session, handle, fileSize, serialNumber, filename, defaultDirectory, null);
		}
		
		if (item == null) return null;
		
		return item;
	}
	
	
	/**
	 * Returns the item once its thumbnail file exists, fetching the bytes from the device if
	 * needed. A null item is first looked up across all volumes; an unknown item, a missing
	 * session, a timeout or an exception gives null.
	 */
	public StorageItem ensureThumbnail(final CameraSessionThread session, final StorageItem item, final long handle, final long fileSize, final String serialNumber, final String filename) {
		StorageItem ret = item;
		
		if (ret == null) {
			ret = findItem(serialNumber, filename, fileSize, null);
		}

		if (ret == null) return null;

		// A null thumbnail path or a missing file leads to a fetch; an existing file returns the
		// item at once.
		if ((ret == null) || (ret.filenameLocationThumb == null) || !new File(ret.filenameLocationThumb).exists()) {
			if (session == null) return null;
			try {
				long timeout = System.currentTimeMillis();
				byte[] thumb = null;
				// Polls every 32 ms for up to 30000 ms; an empty non-null array also ends the
				// loop, without writing anything, and gives null.
				while ((thumb == null) && (System.currentTimeMillis() < (timeout + 30000))) {
					thumb = session.device.getObject(handle); // returns null until ready
					if ((thumb != null) && (thumb.length > 0)) {
						RandomAccessFile thumbFile = new RandomAccessFile(ret.filenameLocationThumb, "rw");
						try {
							thumbFile.write(thumb);
						} finally {
							thumbFile.close();
						}
						// The thumbnail's size is added to the used bytes of the item's volume.
						ret.volume.addUsedBytes(ret, thumb.length);
						return ret;
					}
					try { Thread.sleep(32); } catch (Exception e) { }
				}
			} catch (Exception e) {
				e.printStackTrace();
			}
			return null;
		} else {
			return ret;
		}
	}

	
	/**
	 * With a volume given, the search is delegated to it. Without one, each volume whose
	 * isManaged() is false is searched in list order and then the cache volume, all under lock;
	 * the first match wins.
	 */
	public StorageItem findItem(final String serialNumber, final String filename, final long fileSize, final StorageVolume volume) {
		StorageItem item = null;
		
		if (volume == null) {
			synchronized (lock) {
				for (StorageVolume v : directories) {
					if (v.isManaged()) continue;
					
					item = findItem(serialNumber, filename, fileSize, v);
					if (item != null) break;
				}
				
				if (item == null) item = findItem(serialNumber, filename, fileSize, defaultDirectory);
			}
		} else {
			item = volume.findItem(serialNumber, filename, fileSize);
		}
		
		return item;
	}
	
	/**
	 * Maps a path to a storage volume (cache excluded) whose absolute or canonical path equals it;
	 * a null or empty path returns the active volume, no match returns null, and IO errors from
	 * canonical paths are ignored.
	 */
	public StorageVolume findDirectory(final String filename) {
		if ((filename == null) || filename.equals("")) return activeDirectory;
		File check = new File(filename);
		for (StorageVolume volume : getDirectories()) {
			File dir = new File(volume.getPath());
			if (dir.getAbsolutePath().equals(check.getAbsolutePath())) return volume;
			try {
				if (dir.getCanonicalPath().equals(check.getCanonicalPath())) return volume;
			} catch (Exception e) {
			}
		}
		return null;
	}

	/**
	 * Looks up an item in the active directory. If it isn't there and a session is supplied,
	 * it is fetched from the device into the active directory.
	 */
	public String resolveFilename(final CameraSessionThread session, final ObjectInfo obj) {
		String ret = null;
		// Without an active volume nothing is looked up or stored, so null is returned.
		if (activeDirectory != null) {
			StorageItem item = findItem(obj.serialNumber, obj.fileName, obj.sourceSize, activeDirectory);
			if (item != null) {
				ret = item.filenameLocation;
			} else if (session != null) {
				// On a miss the object is downloaded into the active volume and a thumbnail is
				// then ensured; the thumbnail's outcome doesn't change the returned path.
				final StorageItem savedItem = storeItem(session, obj.handle, obj.sourceSize, obj.serialNumber, obj.fileName, activeDirectory, null);
				if (savedItem != null) {
					ensureThumbnail(session, savedItem, obj.handle, obj.sourceSize, obj.serialNumber, obj.fileName);
					ret = savedItem.filenameLocation;
				}
			}
		}
		return ret;
	}

	/**
	 * Looks up an item in all directories. If it isn't found and a session is supplied,
	 * it is fetched from the device into the cache directory.
	 */
	public String resolveFilenameWithThumb(final CameraSessionThread session, final ObjectInfo obj, final Bitmap[] thumb) {
		// A hit in any volume, the cache included, returns its path without touching the device.
		StorageItem item = findItem(obj.serialNumber, obj.fileName, obj.sourceSize, null);
		if (item != null) return item.filenameLocation;

		if (session == null) return null;

		// Misses go to the cache volume, with thumb passed through to downloadObject for JPEG
		// items.
		final StorageItem savedItem = storeItem(session, obj.handle, obj.sourceSize, obj.serialNumber, obj.fileName, defaultDirectory, thumb);
		if (savedItem != null) {
			ensureThumbnail(session, savedItem, obj.handle, obj.sourceSize, obj.serialNumber, obj.fileName);
			return savedItem.filenameLocation;
		}

		return null;
	}
	
	/**
	 * Only while scanning is on does a JPEG stored outside the cache volume get a MediaScanTask on
	 * a new thread; every other item is ignored.
	 */
	public void registerItem(final StorageItem item) {
		if (scanning) {
			if (item.volume != defaultDirectory) {
				if (item.filenameCamera.toUpperCase().endsWith(".JPG")) {
					new Thread(new MediaScanTask(this, item.filenameLocation)).start();
				}
			}
		}
	}
	
	/**
	 * Set the active (storage) directory. Will be ignored if the value is the same as the currently active dir,
	 * or if the value is null
	 * 
	 * @param dir
	 */
	public void setActiveDirectory(final StorageVolume dir) {
		// The cache volume is refused too, so it can never become active.
		if ((dir == null) || (dir == defaultDirectory) || (dir == activeDirectory)) return;
		activeDirectory = dir;
	}

	/**
	 * Sets scanning from scanAdd and acts further only when scanFull is true: each volume
	 * refreshes its no-media files, then stored items are either fed to the media scanner or
	 * removed from the media store. Notifications need both handler and listener.
	 */
	public void rescan(final boolean scanAdd, final boolean scanFull, final Handler handler, final OperationCallback listener) {
		scanning = scanAdd;

		if (scanFull) {
		    for (StorageVolume volume : directories) {
		        volume.updateNoMediaFiles();
		    }
			
			if (scanAdd) {
				// add the stored files to the media scanner
				getDatabase().lock();
				
				try {
					
				    // Collects filename_location of rows whose type column is 0; no rows leaves
				    // files null, and nothing is scanned.
				    Cursor cursor = getDatabase().getReadableDatabase().query("item", new String[] { "filename_location" }, "type = ?", new String[] { Integer.toString(0) }, null, null, null, null);
				    String[] files = null;
				    if (cursor.moveToFirst()) {
						files = new String[cursor.getCount()];
						int i = 0;
						int index = cursor.getColumnIndex("filename_location");
						do {
							files[i++] = cursor.getString(index);
						} while (cursor.moveToNext());
				    }
				    cursor.close();
					
					if ((files != null) && (files.length > 0)) {
						final int total = files.length;
						// The listener hears the total before scanning starts; the one-element
						// progress array and the total go to MediaScanListener with the file list.
						if ((handler != null) && (listener != null)) handler.post(new ProgressNotifier(this, listener, total));
						final int[] progress = new int[] { 0 };
						
						MediaScannerConnection.scanFile(context, files, null,
							new MediaScanListener(this, files, progress, handler, listener, total)
						);
					}

				} finally {
					// The database lock is released even if the query throws.
					getDatabase().unlock();
				}
				
			} else {
				// remove all files in our storage directories from the media store
				try {
					getDatabase().lock();
					Cursor c = null;
					try {
						
						if ((handler != null) && (listener != null)) handler.post(new ScanStartNotifier(this, listener));

						// Both the internal and the external image stores are checked.
						for (Uri uri : new Uri[] { MediaStore.Images.Media.INTERNAL_CONTENT_URI, MediaStore.Images.Media.EXTERNAL_CONTENT_URI }) {
							c = context.getContentResolver().query(uri, new String[] { MediaStore.Images.Media._ID, MediaStore.Images.Media.DATA }, null, null, null);
							for (c.moveToFirst(); !c.isAfterLast(); c.moveToNext()) {
								String file = new File(c.getString(c.getColumnIndex(MediaStore.Images.Media.DATA))).getCanonicalPath();
								for (StorageVolume volume : directories) {
									String prefix = new File(volume.getPath()).getCanonicalPath();
									// Prefix matching compares canonical paths ignoring case, so
									// /storage/x/DSLRController/a.jpg matches the volume
									// /storage/x/DSLRController.
									if ((file != null) && (prefix != null) && file.toUpperCase().startsWith(prefix.toUpperCase())) {
										if (PtpDeviceDetector.debug) PtpDeviceDetector.log("[STORAGE] Deleting from media scanner: " + file);
										// the file is moved aside while its media store entry is deleted
										if (new File(file).renameTo(new File(file + "_"))) {
											// The row id is appended to the store's URI to address
											// that single entry, and the file gets its name back
											// after the delete; if the first rename fails, the
											// entry stays.
											Uri delete = ContentUris.withAppendedId(uri, c.getInt(c.getColumnIndex(MediaStore.Images.Media._ID)));
											context.getContentResolver().delete(delete, null, null);
											new File(file + "_").renameTo(new File(file));
										}
										break;
									}
								}
							}
							c.close();
						}
						if ((handler != null) && (listener != null)) handler.post(new ScanEndNotifier(this, listener));
					} finally {
						// Closes a cursor left open when an exception broke the loop, then always
						// releases the database lock.
						if ((c != null) && !c.isClosed()) c.close();
						getDatabase().unlock();
					}
				} catch (Exception e) {
					// Exceptions in this branch are printed and not rethrown.
					e.printStackTrace();
				}
			}
		}
	}
	
	public boolean isScanning() {
		return scanning;
	}
	
	/**
	 * May be null until the background open has finished.
	 */
	public StorageDatabase getDatabase() {
		return database;
	}
	
	/**
	 * Unlike registerItem, this ignores the scanning flag and the volume, but still acts only on
	 * JPEGs, using MediaScanRetryTask.
	 */
	public void rescanItem(final StorageItem item) {
		if (item.filenameCamera.toUpperCase().endsWith(".JPG")) {
			new Thread(new MediaScanRetryTask(this, item.filenameLocation)).start();
		}
	}
	
	/** Read the thumbnail data of an item. First attempts to read the stored thumbnail file, and then
	 * falls back to the device if that failed and a session is supplied
	 * @param session CameraSessionThread to use for reading from the device if necessary
	 * @param obj Item to read
	 * @return Item data, or null on failure
	 */
	public byte[] readData(final CameraSessionThread session, final ObjectInfo obj) {
		StorageItem item = findItem(obj.serialNumber, obj.fileName, obj.sourceSize, null);
		if (item != null) {
			try {
        		// Any failure reading the stored thumbnail, including a null path, falls through
        		// to the device.
        		RandomAccessFile f = new RandomAccessFile(item.filenameLocationThumb, "r");
        		byte[] data = new byte[(int)f.length()];
        		f.read(data);
        		f.close();
        		return data;
			} catch (Exception e) {
			}
		}
		
		return (session == null) ? null : session.device.getObjectData(obj);
	}

	/**
	 * Returns the list of storage folders, skipping the cache folder
	 */
	public StorageVolume[] getDirectories() {
		// Copies indices 1 to the end, so a list holding only the cache volume gives an empty
		// array; for example [Cache, A, B] yields [A, B].
		final StorageVolume[] ret = new StorageVolume[directories.size() - 1];
		for (int i = 1; i < directories.size(); i++) ret[i - 1] = directories.get(i);
		return ret;
	}
	
	/**
	 * Clear the contents of all directories.
	 */
	public void flushDirectories() {
		// Includes the cache volume, unlike getDirectories.
		for (StorageVolume dir : directories) {
			dir.clearContents();
		}
	}

	/**
	 * @return Whether the database has been opened
	 */
	public boolean hasDatabase() {
		return database != null;
	}
	
	/**
	 * @return Whether all directories have been scanned
	 */
	public boolean isAvailable() {
		// False until the database exists; after that true only once every volume, the cache
		// included, reports scanned, and then latched.
		synchronized (lock) {
			if (mediaScanned) return true;
			if (!hasDatabase()) return false;
			boolean scanned = true;
			for (StorageVolume volume : directories) {
				scanned = scanned && volume.isScanned();
				if (!scanned) break;
			}
			mediaScanned = scanned;
			return mediaScanned;
		}
	}
	
	/**
	 * @return Number of bytes free on the active directory, or on the cache directory if there is none
	 */
	public long getFreeSpace() {
		// Returns 0 when neither volume exists.
		synchronized (lock) {
			return activeDirectory != null ?
					activeDirectory.getAvailableSpace() :
						this.defaultDirectory != null ? this.defaultDirectory.getAvailableSpace() :
							0;
		}
	}
}
