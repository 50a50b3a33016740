package eu.chainfire.libdslr;

import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;
import android.os.StatFs;

import java.io.File;
import java.io.RandomAccessFile;
import java.util.ArrayList;
import java.util.Objects;
import java.util.zip.CRC32;

/**
 * Represents a storage location on device
 */
public class StorageVolume {
    /////////////////////////////////////////////////////////////////
    // FIELDS: STATIC
    /////////////////////////////////////////////////////////////////

    /** Lock for the static ID counters */
    private static Integer staticLock = new Integer(0);

    /** Item ID counter */
    private static int itemIdCounter = 0;

    /** Unique internal ID counter for StorageVolume objects */
    private static int volumeIdCounter = 0;

    /** Counter returned by nextScanId() */
    private static int scanIdCounter = 0;


    /////////////////////////////////////////////////////////////////
    // METHODS: STATIC
    /////////////////////////////////////////////////////////////////

    /*
     * Returns the next available item ID
     *
     * @return A unique ID
     */
    private static int nextItemId() {
        // All three counters share one monitor, which is never reassigned. IDs start at 1.
        synchronized (staticLock) {
            itemIdCounter++;
            return itemIdCounter;
        }
    }

    /**
     * Used as location_id. The database is emptied whenever StorageDatabase is constructed, so IDs
     * only need to be unique within one process.
     */
    private static int nextVolumeId() {
        synchronized (staticLock) {
            volumeIdCounter ++;
            return volumeIdCounter;
        }
    }

    /**
     * Process-wide counter; the first call returns 1.
     */
    static int nextScanId() {
        synchronized (staticLock) {
            scanIdCounter++;
            return scanIdCounter;
        }
    }


    /////////////////////////////////////////////////////////////////
    // METHODS: CONSTRUCTOR
    /////////////////////////////////////////////////////////////////

    /**
     * Constructor, records a storage location and prepares it
     * <br>
     * Wipes (cached mode) or scans (direct mode) the location in a thread
     *
     * @param provider Top level manager
     * @param path Absolute path of storage location on device
     * @param label Human readable label of storage location
     * @param managed If true, a cached mode storage is used
     */
    public StorageVolume(MediaCacheManager provider, String path, String label, boolean managed) {
        if (PtpDeviceDetector.debug) PtpDeviceDetector.log(String.format("[STORAGE][%s][%s]", path, label));

        // Assigned first, so the sublocation store and the background task below see the final ID.
        volumeId = nextVolumeId();

        manager = provider;
        this.path = path;
        this.label = label;
        this.managed = managed;

        if (this.managed) {
            // Calculate cache permissible size: 512MB max, 1/2 of available space on smaller media
            quota = Math.min(512 * 1024 * 1024, (getAvailableSpace() / 2));

            // Cached mode keeps exactly one store at index 0, and allocateItem and insertItem rely
            // on folders.get(0). Its folderPath holds the volume path.
            SublocationFileStore sf = new SublocationFileStore(this, volumeId);
            sf.folderPath = path;
            sf.serial = "none";
            sf.folderName = "none";
            folders.add(sf);

            // The wipe runs off the constructing thread. scanned only becomes true once the wipe
            // has finished.
            new Thread(new VolumeCleanupTask(this)).start();
        } else {
            // Direct mode reads the existing files in the background instead of wiping them.
            new Thread(new VolumeScanTask(this)).start();
        }
    }


    /////////////////////////////////////////////////////////////////
    // FIELDS: INTERNAL
    /////////////////////////////////////////////////////////////////

    /** Unique ID of this location, used as location_id in the database */
    private final int volumeId;

    /** Lock object */
    Integer lockObj = new Integer(0);

    /** True when this location has been scanned */
    volatile boolean scanned = false;

    /** Top level manager */
    volatile MediaCacheManager manager = null;

    /** Absolute path to location */
    volatile String path = null;

    /** Human readable label of location */
    private volatile String label = null;

    /** True when a cached mode storage is used  */
    private volatile boolean managed = false;

    /** Data used in cached storage mode */
    volatile long usedBytes = 0;

    /** Data quota in cached storage mode */
    private volatile long quota = 0;

    /** List of sublocations on this location */
    private volatile ArrayList<SublocationFileStore> folders = new ArrayList<>();


    /////////////////////////////////////////////////////////////////
    // METHODS: INTERNAL
    /////////////////////////////////////////////////////////////////

    /**
     * Reads cursor item into a new StorageItem
     *
     * @param cursor The cursor, pointing to a record to read
     * @return The generated StorageItem with the contents of that record
     */
    StorageItem readItem(Cursor cursor) {
        // Throws NullPointerException right away if the manager has been cleared.
        StorageItem item = new StorageItem(Objects.requireNonNull(manager));

        item.volume = this;

        // Type codes: 0 is JPEG, 1 is RAW, and any other value is read as MOV.
        long type = cursor.getLong(cursor.getColumnIndex("type"));
        if (type == 0) item.type = MediaType.JPEG;
        else if (type == 1) item.type = MediaType.RAW;
        else item.type = MediaType.MOV;

        item.fileId = cursor.getLong(cursor.getColumnIndex("file_id"));
        item.size = cursor.getLong(cursor.getColumnIndex("size"));
        item.lastModified = cursor.getLong(cursor.getColumnIndex("last_modified"));
        item.serial = cursor.getString(cursor.getColumnIndex("serial"));
        item.filenameCamera = cursor.getString(cursor.getColumnIndex("filename_camera"));
        item.filenameLocation = cursor.getString(cursor.getColumnIndex("filename_location"));
        item.filenameLocationThumb = cursor.getString(cursor.getColumnIndex("filename_location_thumb"));

        return item;
    }

    /**
     * For direct storage mode, identifies the correct SublocationFileStore to use and creates it if required
     *
     * @param serial Sublocation identifier, likely the serial number
     * @return The SublocationFileStore
     */
    private SublocationFileStore getOrCreateFolder(String serial) {
        // A store is matched on its serial; folderPath holds the store's
        // folder path.
        for (SublocationFileStore sf : folders) {
            if (serial.equals(sf.serial)) {
                return sf;
            }
        }

        // The folder name is the CRC32 of the serial's chars cut to their low 8 bits, written as 8
        // lowercase hex digits. For example, 0x1A2B3C4D gives "1a2b3c4d".
        CRC32 crc = new CRC32();
        char[] c = serial.toCharArray();
        byte[] b = new byte[c.length];
        for (int x=0; x<c.length; x++) b[x] = (byte)c[x];
        crc.update(b);

        SublocationFileStore sf = new SublocationFileStore(this, volumeId);
        sf.serial = serial;
        sf.folderName = String.format("%08x", crc.getValue());
        sf.folderPath = path + File.separator + sf.folderName;
        new File(sf.folderPath + File.separator).mkdirs();
        folders.add(sf);

        // .serial maps the hashed folder back to its serial; scan() reads it back as ISO-8859-1.
        // It is written only once, an existing file is kept, and write failures are ignored.
        if (!(new File(sf.folderPath + File.separator + ".serial")).exists()) {
            RandomAccessFile rf = null;
            try {
                rf = new RandomAccessFile(sf.folderPath + File.separator + ".serial", "rw");
                rf.write(b);
                rf.close();
            } catch (Exception e) {
            }
        }

        return sf;
    }

    /**
     * Recursively deletes a given file or folder
     * <br>
     * Everything below the given file or folder is deleted; the file or folder
     * itself only if top is true
     *
     * @param file The file or folder
     * @param top If the top folder may be deleted
     */
    void deleteFiles(File file, boolean top) {
        // Children are deleted first, because a directory must be empty before it can be deleted.
        if (file.isDirectory()) {
            File[] list = file.listFiles();
            for (File f:list) deleteFiles(f, true);
        }
        // With top false the given folder is emptied but kept.
        if (top) file.delete();
    }

    /**
     * Creates an empty file, if and only if it does not exist already
     *
     * @param name The file name to create
     */
    private void createEmptyFile(String name) {
        File file = new File(name);
        // An existing file is left as it is, so its content and timestamp do not change.
        if (!file.exists()) {
            try {
                RandomAccessFile rf = new RandomAccessFile(name, "rw");
                rf.setLength(0);
                rf.close();
            } catch (Exception e) {
                // We won't fail on this
            }
        }
    }

    /**
     * Reduces a camera-given filename to a single file name element
     *
     * @param name The camera-given filename
     * @return The last path element of the name, never "." or ".."
     */
    private static String localFileName(String name) {
        // Backslashes become slashes first so both separator styles are stripped. For example,
        // "DCIM\\100CANON\\IMG_0001.JPG" gives "IMG_0001.JPG".
        String base = new File(name.replace('\\', '/')).getName();
        // "." and ".." would name the folder itself or its parent, so their dots become
        // underscores: ".." becomes "__".
        if (base.equals(".") || base.equals("..")) base = base.replace('.', '_');
        return base;
    }

    /**
     * Deletes a file on the file system
     *
     * @param name The file to delete
     */
    private void deleteFile(String name) {
        File file = new File(name);
        file.delete();
    }

    /**
     * Updates the .nomedia files in a sublocation
     * <br>
     * The sublocation's .nomedia is removed in direct mode when the manager
     * reports isScanning(), and created otherwise. The thumbs folder always
     * gets a .nomedia file.
     *
     * @param name The sublocation path on the file system
     */
    private void updateNoMedia(String name) {
        // In direct mode while the manager is scanning, .nomedia is removed so media scanning can
        // see the folder; otherwise it is created to hide the folder.
        if (!managed && manager.isScanning()) {
            deleteFile(name + File.separator + ".nomedia");
        } else {
            createEmptyFile(name + File.separator + ".nomedia");
        }
        // Thumbnails are hidden from media scanning in every case.
        createEmptyFile(name + File.separator + "thumbs" + File.separator + ".nomedia");
    }


    /////////////////////////////////////////////////////////////////
    // METHODS: PRIVATE
    /////////////////////////////////////////////////////////////////

    /**
     * Waits until the manager is ready
     */
    final void awaitReady() {
        // Polls every 100 ms with no timeout and swallows interrupts, so it only returns once
        // hasDatabase() is true.
        while (!manager.hasDatabase()) {
            try {
                Thread.sleep(100);
            } catch (Exception e) {
            }
        }
    }

    /**
     * Scans existing items, adding them to the lists
     * <br>
     * Usually run in a Thread in order not to block activity launch
     *
     * @see VolumeScanTask
     */
    final void scan() {
        if (PtpDeviceDetector.debug) PtpDeviceDetector.log("[STORAGE] Scanning: " + path);
        File f = new File(path);
        if (f.exists() && f.isDirectory()) {
            File[] list = f.listFiles();
            if (list != null) {
                for (File sf : list) {
                    if (sf.isDirectory()) {
                        String folder = sf.getAbsolutePath();
                        String folderHash = sf.getName();
                        String serial = null;

                        // Only folders that hold a .serial file become sublocations; all other
                        // folders are skipped.
                        if ((new File(folder + File.separator + ".serial")).exists()) {
                            RandomAccessFile rf = null;
                            try {
                                rf = new RandomAccessFile(folder + File.separator + ".serial", "r");
                                // The whole file is read as the serial, with its length cast to
                                // int.
                                byte[] rb = new byte[(int)rf.length()];
                                rf.read(rb);
                                serial = new String(rb, "ISO-8859-1");
                                rf.close();
                            } catch (Exception e) {
                            }
                        }

                        if (serial != null) {
                            SublocationFileStore sl = new SublocationFileStore(this, volumeId);
                            sl.folderPath = folder;
                            sl.serial = serial;
                            sl.folderName = folderHash;
                            // Raised below to the highest four-digit subfolder number found.
                            sl.lastFileId = 0;
                            folders.add(sl);

                            // Batch mode is switched off in the finally block, so it is reset even
                            // if listing throws.
                            sl.setBatchMode(true);

                            try {
                                File[] list2 = sf.listFiles();
                                if (list2 != null) {
                                    for (File f2 : list2) {
                                        int id = -1;
                                        try {
                                            // Only names of exactly four characters are parsed;
                                            // for example, "0042" gives 42. A parse failure, or a
                                            // result such as "-001" giving -1, skips the folder.
                                            if (f2.getName().length() == 4) id = Integer.parseInt(f2.getName(), 10);
                                        } catch (Exception e) {
                                        }
                                        if (id >= 0) {
                                            sl.lastFileId = Math.max(sl.lastFileId, id);
                                            String[] list3 = f2.list();
                                            if (list3 != null) {
                                                for (String of3 : list3) {
                                                    String f3 = of3.toUpperCase();
                                                    // At least 12 characters are required
                                                    // ("IMG_0001.JPG" has exactly 12), so the
                                                    // 8-character prefix below always exists.
                                                    if (f3.length() >= 12 && (f3.endsWith(".JPG") || f3.endsWith(".CR2") || f3.endsWith(".MOV") || f3.endsWith(".THUMB"))) {
                                                        File real = new File(f2, of3);
                                                        // First 8 characters plus extension
                                                        f3 = f3.substring(0, 8) + f3.substring(f3.indexOf('.'));
                                                        StorageItem item = new StorageItem(Objects.requireNonNull(manager));
                                                        item.fileId = nextItemId();
                                                        item.serial = serial;
                                                        item.filenameCamera = of3;
                                                        item.size = real.length();
                                                        // Type is taken from the extension: .JPG is JPEG and
                                                        // .MOV is MOV, while .CR2 and .THUMB both fall
                                                        // through to RAW.
                                                        if (f3.endsWith(".JPG")) item.type = MediaType.JPEG;
                                                        else if (f3.endsWith(".MOV")) item.type = MediaType.MOV;
                                                        else item.type = MediaType.RAW;
                                                        item.volume = this;
                                                        item.filenameLocation = real.getAbsolutePath();
                                                        item.lastModified = real.lastModified();
                                                        // The thumbnail path reuses the file name under the
                                                        // numbered folder's thumbs subfolder.
                                                        real = new File(f2.getAbsolutePath() + File.separator + "thumbs" + File.separator + of3);
                                                        item.filenameLocationThumb = real.getAbsolutePath();
                                                        // Files without a thumbnail are neither listed nor
                                                        // counted in usedBytes.
                                                        if (real.exists()) {
                                                            usedBytes += item.size;
                                                            sl.add(item);
                                                        }
                                                    }
                                                }
                                            }
                                        }
                                    }
                                }
                            } finally {
                                sl.setBatchMode(false);
                            }
                        }
                    }
                }
            }
        }
    }


    /////////////////////////////////////////////////////////////////
    // METHODS: PUBLIC
    /////////////////////////////////////////////////////////////////

    /**
     * Retrieves a StorageItem, if it exists, by name and size
     *
     * @param serial Sublocation identifier, likely the serial number
     * @param name Original camera-given filename
     * @param size Size in bytes
     * @return A StorageItem object if match was found, or null
     */
    public StorageItem findItem(String serial, String name, long size) {
        synchronized (lockObj) {
            try {
                // Compared upper-cased, matching allocateItem, which stores camera names
                // upper-cased.
                name = name.toUpperCase();
                // A null or empty serial becomes "none", the same default allocateItem applies.
                if ((serial == null) || (serial.equals(""))) serial = "none";
                // The newest stores are searched first. In cached mode every store matches
                // whatever the serial.
                for (int i=folders.size()-1; i>=0; i--) {
                    SublocationFileStore sl = folders.get(i);
                    if (managed || (sl.serial.equals(serial))) {
                        StorageItem item = sl.findByNameAndSize(name, size);
                        if (item != null) {
                            return item;
                        }
                    }
                }
            } catch (Exception e) {
            }

            // Reached when nothing matched or a lookup threw.
            return null;
        }
    }

    /**
     * If managed, delete volume contents
     * <br>
     * Deletes files on the file system, but does not synchronize with database
     * or a potentially running scan task
     */
    public void clearContents() {
        if (managed) {
            // Only in cached mode. The root folder itself is kept.
            deleteFiles(new File(path), false);
        }
    }

    /**
     * In both modes, retrieve the local path that a file can be saved as
     * <br>
     * Also creates the sublocation if needed
     *
     * @param item The StorageItem object
     */
    public void allocateItem(StorageItem item) {
        synchronized (lockObj) {
            if ((item.serial == null) || (item.serial.equals(""))) item.serial = "none";
            // Cut to the last path element, so the file lands directly in the target folder.
            item.filenameCamera = localFileName(item.filenameCamera.toUpperCase());
            if (managed) {
                // Only items without a path get one; an existing filenameLocation is kept.
                if (item.filenameLocation == null) {
                    new File(path).mkdirs();
                    new File(path + File.separator + "thumbs").mkdirs();
                    SublocationFileStore sf = folders.get(0);
                    // Evicts items from the front of the store until the new item fits. For
                    // example, with a 300 MB quota, 290 MB used and a 20 MB item, it evicts until
                    // at most 280 MB is used. If a delete fails, eviction stops and the item is
                    // placed over quota.
                    if (quota > 0) {
                        // Delete items until the new item fits the quota
                        while ((usedBytes + item.size > quota) && (sf.getCount() != 0)) {
                            StorageItem itm = sf.getFirst();
                            if ((new File(itm.filenameLocation)).delete()) {
                                (new File(itm.filenameLocationThumb)).delete();
                                // remove() lowers usedBytes by the item's size.
                                sf.remove(itm);
                            } else {
                                break;
                            }
                        }
                    }

                    // Names are IMAGE_ plus the zero-padded counter, so 7 gives IMAGE_0007. The
                    // counter then advances, so each name is handed out once.
                    item.filenameLocation = path + File.separator + String.format("IMAGE_%04d", sf.lastFileId);
                    item.filenameLocationThumb = path + File.separator + "thumbs" + File.separator + String.format("IMAGE_%04d", sf.lastFileId);
                    sf.lastFileId ++;
                }
            } else {
                if (item.filenameLocation == null) {
                    SublocationFileStore sf = getOrCreateFolder(item.serial);
                    // Numbered folders look like 0003. The loop moves to the next number while a
                    // file with the same name already exists there, so existing files are never
                    // overwritten.
                    while (true) {
                        String folder = sf.folderPath + File.separator + String.format("%04d", sf.lastFileId);
                        new File(folder).mkdirs();
                        new File(folder + File.separator + "thumbs").mkdirs();

                        updateNoMedia(folder);

                        item.filenameLocation = folder + File.separator + item.filenameCamera;
                        item.filenameLocationThumb = folder + File.separator + "thumbs" + File.separator + item.filenameCamera;

                        if (new File(item.filenameLocation).exists()) {
                            sf.lastFileId ++;
                        } else {
                            break;
                        }
                    }
                }
            }
        }
    }

    /**
     * Adds size to usedBytes
     * <br>
     * Does not do any writes, so this must be run after writing
     *
     * @param item The StorageItem object
     * @param size The changed size that needs to be added to usedBytes
     */
    public void addUsedBytes(StorageItem item, long size) {
        // Adds the given amount as is; nothing is checked against the quota here.
        usedBytes += size;
    }

    /**
     * Registers an item in the storage and with the manager
     *
     * @param item The StorageItem object
     */
    public void insertItem(StorageItem item) {
        synchronized (lockObj) {
            // The timestamp is read from the file, so call this only after the file has been
            // completely written.
            item.lastModified = (new File(item.filenameLocation)).lastModified();

            SublocationFileStore sf = managed ? folders.get(0) : getOrCreateFolder(item.serial);
            // IDs come from the same counter as the items scan() finds, so no two items share one.
            item.fileId = nextItemId();
            sf.add(item);

            usedBytes += item.size;
            // Called while holding lockObj, so the manager's callback runs inside that lock.
            manager.registerItem(item);
        }
    }

    public boolean isScanned() {
        // Read under lockObj, the same monitor the background tasks hold when they set the flag.
        synchronized (lockObj) {
            return scanned;
        }
    }

    public String getPath() {
        return path;
    }

    public void removeItem(StorageItem item) {
        // Only items owned by this volume are handled.
        if (item.volume == this) {
            (new File(item.filenameLocation)).delete();
            (new File(item.filenameLocationThumb)).delete();

            // The item is removed from every store, since it does not record which store holds it.
            for (SublocationFileStore sf : folders) {
                sf.remove(item);
            }
            manager.rescanItem(item);
        }
    }

    public String getLabel() {
        return label;
    }

    public boolean isManaged() {
        return managed;
    }

    public long getAvailableSpace() {
        long available = 0;

        try {
            // With a cached quota this is quota minus usedBytes, which goes negative once eviction
            // has stopped early. Otherwise it is the file system's free bytes. Any failure gives
            // 0.
            if ((managed) && (quota > 0)) {
                available = quota - usedBytes;
            } else {
                (new File(path + File.separator)).mkdirs();
                // The folder is created just before, since StatFs needs a path that exists.
                StatFs stat = new StatFs(path + File.separator);
                available = ((long)stat.getAvailableBlocks()) * ((long)stat.getBlockSize());
            }
        } catch (Exception e) {
        }

        return available;
    }

    /**
     * Updates the .nomedia files in all numbered folders of all sublocations
     */
    public void updateNoMediaFiles() {
        synchronized (lockObj) {
            for (SublocationFileStore fs : folders) {
                // Covers 0 up to and including lastFileId, so every numbered folder allocateItem
                // may have created is updated.
                for (int i=0; i<=fs.lastFileId; i++) {
                    String folder = fs.folderPath + File.separator + String.format("%04d", i);
                    updateNoMedia(folder);
                }
            }
        }
    }

    /**
     * Returns all items on this location
     *
     * @return The requested items
     */
    public StorageItem[] listItems() {
        if (PtpDeviceDetector.debug) PtpDeviceDetector.log("[STORAGE] Retrieving list ...");
        // Blocks until the manager is ready, then holds the database lock through both the query
        // and the read.
        awaitReady();
        StorageDatabase db = manager.getDatabase();
        db.lock();
        try {
            SQLiteDatabase sqlive = db.getReadableDatabase();
            // Returns only this volume's rows, newest last_modified first; the ordering matches
            // item_idx_2.
            Cursor cursor = sqlive.query(
                    "item",                   // The table to query
                    null,                     // The columns to return
                    "location_id = ?",
                    new String[] { String.valueOf(volumeId) },
                    null,                     // don't group the rows
                    null,                     // don't filter by row groups
                    "location_id," +
                            "last_modified DESC",
                    null
            );

            try {
                if (cursor.moveToFirst()) {
                    StorageItem[] items = new StorageItem[cursor.getCount()];
                    int i = 0;
                    do {
                        items[i] = readItem(cursor);
                        if (PtpDeviceDetector.debug) PtpDeviceDetector.log("[STORAGE] Found: " + items[i].filenameCamera);
                        i++;
                    } while (cursor.moveToNext());
                    return items;
                } else {
                    // No rows gives null, not an empty array.
                    return null;
                }
            } finally {
                // The cursor is closed before the database lock is released.
                cursor.close();
            }
        } finally {
            db.unlock();
        }
    }
}
