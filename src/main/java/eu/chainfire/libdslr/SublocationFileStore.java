/*
 * Keeps the item rows for one subdirectory of a storage volume in a shared SQLite table, keyed by
 * a sublocation id taken from StorageVolume.nextScanId() at construction. Every method first waits
 * for the volume to be ready and works under the database lock; lookups return the lowest-_id
 * match or null. add and remove keep count, and remove also the volume's usedBytes, in step with
 * the rows. setBatchMode(true) and setBatchMode(false) bracket a batch that holds the lock and one
 * open transaction.
 */
package eu.chainfire.libdslr;

import android.content.ContentValues;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;
import android.database.sqlite.SQLiteStatement;

/**
 * Holds StorageItems for a sub location (subdirectory)
 * 
 * Batch mode inserts through a single transaction with a precompiled statement
 */
class SublocationFileStore {
	final StorageVolume volume;

    public final int locationId;
	public final int sublocationId;
	
	public volatile String folderPath;
	public volatile String serial;
	public volatile String folderName;
	public volatile int lastFileId;
	/**
	 * add raises it by one and remove lowers it by the deleted row count; nothing here reloads it
	 * from the table.
	 */
	public volatile int count;
	
	private volatile boolean batchMode;
	/**
	 * Non-null only while batch mode is on; it is compiled against the writable database inside
	 * the open transaction.
	 */
	private volatile SQLiteStatement insertStatement;

	public SublocationFileStore(StorageVolume volume, int locationId) {
		this.volume = volume;
		this.folderPath = null;
		this.serial = null;
		this.folderName = null;
		this.lastFileId = 0;
		this.count = 0;
		this.batchMode = false;
		this.insertStatement = null;
		this.locationId = locationId;
		this.sublocationId = StorageVolume.nextScanId();
	}
	
	public int getCount() {
		return count;
	}
	
	public StorageItem findByNameAndSize(String filename, long size) {
		volume.awaitReady();
		volume.manager.getDatabase().lock();
		try {
			SQLiteDatabase db = volume.manager.getDatabase().getReadableDatabase();
			// Matches on sublocation, size and camera filename; ordering by _id with limit 1
			// returns the earliest inserted match.
			Cursor c = db.query("item", null, "sublocation_id = ? AND size = ? AND filename_camera = ?", new String[] { String.valueOf(sublocationId), String.valueOf(size), filename }, null, null, "_id", "1");
			try {
				if (c.moveToFirst()) {
					return volume.readItem(c);
				}
			} finally {
				c.close();
			}
		} finally {
			volume.manager.getDatabase().unlock();
		}
		return null;
	}
	
	public void remove(StorageItem item) {
		if (PtpDeviceDetector.debug) PtpDeviceDetector.log("[STORAGE] Removing: " + item.filenameLocation);
		volume.awaitReady();
		volume.manager.getDatabase().lock();
		try {
			SQLiteDatabase db = volume.manager.getDatabase().getWritableDatabase();
			int rows = db.delete("item", "sublocation_id = ? AND file_id = ?", new String[] { String.valueOf(sublocationId), String.valueOf(item.fileId) }); 
			// The counters change only when a row was really deleted, so removing an unknown item
			// leaves count and usedBytes as they were.
			if (rows > 0) {
				count -= rows;
				volume.usedBytes -= item.size;
			}
		} finally {
			volume.manager.getDatabase().unlock();
		}
	}

	public void setBatchMode(boolean enable) {
		// A repeated call with the same value does nothing, so the lock is taken once per enable
		// and released once per disable.
		if (batchMode != enable) {
			volume.awaitReady();
			StorageDatabase db = volume.manager.getDatabase();
			SQLiteDatabase writable = db.getWritableDatabase();
			batchMode = enable;
			if (batchMode) {
				// The lock taken here is kept until batch mode is turned off, so other database
				// users wait for the whole batch; each enable must be paired with a disable.
				db.lock();
				writable.execSQL("PRAGMA synchronous=OFF");
				writable.setLockingEnabled(false);
				writable.beginTransaction();
				insertStatement = writable.compileStatement("INSERT INTO item (location_id,sublocation_id,file_id,serial,filename_camera,filename_location,filename_location_thumb,size,last_modified,type) VALUES (?,?,?,?,?,?,?,?,?,?)");
			} else {
				insertStatement = null;
				// Mark the transaction successful and end it before restoring locking and
				// synchronous writes; the lock is released last.
				writable.setTransactionSuccessful();
				writable.endTransaction();
				writable.setLockingEnabled(true);
				writable.execSQL("PRAGMA synchronous=NORMAL");
				db.unlock();
			}
		}
	}

	public StorageItem getFirst() {
		volume.awaitReady();
		volume.manager.getDatabase().lock();
		try {
			SQLiteDatabase db = volume.manager.getDatabase().getReadableDatabase();
			// Only this store's rows, oldest first.
			Cursor c = db.query("item", null, "sublocation_id = ?", new String[] { String.valueOf(sublocationId) }, null, null, "_id", "1");
			try {
				if (c.moveToFirst()) {
					return volume.readItem(c);
				}
			} finally {
				c.close();
			}
		} finally {
			volume.manager.getDatabase().unlock();
		}
		return null;
	}

	@SuppressWarnings("deprecation")
	public void add(StorageItem item) {
		if (PtpDeviceDetector.debug) PtpDeviceDetector.log("[STORAGE] Adding: " + item.filenameLocation);
		volume.awaitReady();
		long type = 0;
		// Stored type code: JPEG 0, RAW 1, MOV 2; any other type keeps the initial 0.
		switch (item.type) {
		case JPEG:
			type = 0;
			break;
		case RAW:
			type = 1;
			break;
		case MOV:
			type = 2;
			break;
		}
		// The batch path binds the ten columns in the order of the compiled INSERT and takes no
		// lock, because setBatchMode already holds it.
		if (batchMode && insertStatement != null) {
			insertStatement.clearBindings();
			insertStatement.bindLong(1, locationId);
			insertStatement.bindLong(2, sublocationId);
			insertStatement.bindLong(3, item.fileId);
			insertStatement.bindString(4, item.serial);
			insertStatement.bindString(5, item.filenameCamera);
			insertStatement.bindString(6, item.filenameLocation);
			insertStatement.bindString(7, item.filenameLocationThumb);
			insertStatement.bindLong(8, item.size);
			insertStatement.bindLong(9, item.lastModified);
			insertStatement.bindLong(10, type);
			insertStatement.executeInsert();		
		} else {
			volume.manager.getDatabase().lock();
			try {
				volume.manager.getDatabase().getWritableDatabase();
				ContentValues values = new ContentValues();
				values.put("location_id", locationId);
				values.put("sublocation_id", sublocationId);
				values.put("file_id", item.fileId);
				values.put("serial", item.serial);
				values.put("filename_camera", item.filenameCamera);
				values.put("filename_location", item.filenameLocation);
				values.put("filename_location_thumb", item.filenameLocationThumb);
				values.put("size", item.size);
				values.put("last_modified", item.lastModified);
				values.put("type", type);
				volume.manager.getDatabase().getWritableDatabase().insert("item", null, values);
			} finally {
				volume.manager.getDatabase().unlock();
			}
		}
		// count rises by one for each call, on either path.
		count++;
	}
}
