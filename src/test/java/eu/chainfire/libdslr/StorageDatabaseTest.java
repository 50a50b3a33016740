package eu.chainfire.libdslr;

import static org.junit.Assert.assertEquals;

import android.content.ContentValues;
import android.database.sqlite.SQLiteDatabase;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

@RunWith(RobolectricTestRunner.class)
public class StorageDatabaseTest {
    @Test
    public void createsItemTable() {
        SQLiteDatabase db = StorageDatabase.getInstance(RuntimeEnvironment.getApplication()).getWritableDatabase();
        ContentValues cv = new ContentValues();
        cv.put("filename_camera", "IMG_0001.JPG");
        db.insert("item", null, cv);
        assertEquals(1, android.database.DatabaseUtils.queryNumEntries(db, "item"));
    }
}
