package eu.chainfire.libdslr;

import android.provider.BaseColumns;

/**
 * Indexes of the storage database
 */
public class StorageIndexes implements BaseColumns {
    /** SQL commands to index the storage database */
    public static final String[] indexSql = {
            "CREATE INDEX " +
                    "item_idx_1 " +
                    "ON item(" +
                    "sublocation_id," +
                    "size," +
                    "filename_camera" +
            ")",
            "CREATE INDEX " +
                    "item_idx_2 " +
                    "ON item(" +            // newest first
                    "location_id," +
                    "last_modified DESC" +
            ")"
    };
}
