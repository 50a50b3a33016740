/*
 * Keeps one shared SQLite helper for the storage.db file, which holds the item table, plus a fair
 * lock that callers take around database access. getInstance builds the helper lazily from the
 * application context. Construction opens the database and then calls onUpgrade directly, so the
 * item table is dropped and rebuilt empty each time the instance is created. onCreate defines the
 * table, then applies the index statements from StorageIndexes.
 */
package eu.chainfire.libdslr;

import android.content.Context;
import android.database.sqlite.SQLiteDatabase;
import android.database.sqlite.SQLiteOpenHelper;

import java.util.concurrent.locks.ReentrantLock;

/**
 * Storage database helper, a single shared instance
 */
public class StorageDatabase extends SQLiteOpenHelper {
    /////////////////////////////////////////////////////////////////
    // METHODS
    /////////////////////////////////////////////////////////////////

    private static StorageDatabase instance = null;
    /**
     * Later calls return the first instance and ignore their context argument.
     */
    public static StorageDatabase getInstance(Context context) {
        if (instance == null) {
            instance = new StorageDatabase(context.getApplicationContext());
        }
        return instance;
    }

    private StorageDatabase(Context context) {
        super(context, "storage.db", null, 1);
        // Opening here runs onCreate when storage.db is new; the onUpgrade call after it then
        // discards any existing rows, so the table always starts empty.
        getReadableDatabase();
        onUpgrade(getWritableDatabase(), 0, 0);
    }

    /////////////////////////////////////////////////////////////////
    // FIELDS
    /////////////////////////////////////////////////////////////////

    /** Lock to ensure thread safe access */
    private ReentrantLock lock = new ReentrantLock(true); // FIFO

    /**
     * Locks the database
     *
     * @see #unlock()
     */
    public void lock() {
        // The lock is fair, so waiting threads get it in arrival order; each call needs one
        // matching unlock() on the same thread.
        lock.lock();
    }

    /**
     * Unlocks the database
     *
     * @see #lock()
     */
    public void unlock() {
        lock.unlock();
    }


    /////////////////////////////////////////////////////////////////
    // METHODS
    /////////////////////////////////////////////////////////////////

    @Override
    public void onCreate(SQLiteDatabase db) {
        db.execSQL("CREATE TABLE " +
                "item (" +
                "_id INTEGER PRIMARY KEY AUTOINCREMENT," +
                "location_id INTEGER," +
                "sublocation_id INTEGER," +
                "file_id INTEGER," +
                "serial TEXT," +
                "filename_camera TEXT," +
                "filename_location TEXT," +
                "filename_location_thumb TEXT," +
                "size INTEGER," +
                "last_modified INTEGER," +
                "type INTEGER" +
        ")");
        // Indexes must come after the table is created because they refer to its columns.
        for (String s : StorageIndexes.indexSql) db.execSQL(s);
    }

    @Override
    public void onUpgrade(SQLiteDatabase db, int oldVersion, int newVersion) {
        // Upgrade policy: discard the data and start over
        db.execSQL("DROP TABLE IF EXISTS item");
        onCreate(db);
    }
}
