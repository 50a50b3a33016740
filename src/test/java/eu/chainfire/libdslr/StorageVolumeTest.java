/*
 * Exercises StorageVolume on fresh temporary folders. A volume scans its folder by itself, so the
 * volume helper waits for isScanned. The store helper follows the download order: allocateItem,
 * write the file and thumbnail, then insertItem. The tests check cache eviction against a
 * registered free-space figure, and that ids stay distinct across a rescan.
 */
package eu.chainfire.libdslr;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import java.io.File;
import java.nio.file.Files;
import java.util.HashSet;
import java.util.Set;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowStatFs;

/** Storage locations on the phone: the cache and the folders that downloads go to. */
@RunWith(RobolectricTestRunner.class)
public class StorageVolumeTest {
    private MediaCacheManager manager;
    private File root;

    @Before
    public void setUp() throws Exception {
        manager = MediaCacheManager.getInstance(RuntimeEnvironment.getApplication());
        root = Files.createTempDirectory("volumes").toFile();
    }

    private StorageVolume volume(String name, boolean cache) throws Exception {
        StorageVolume volume = new StorageVolume(manager, new File(root, name).getPath(), name, cache);
        while (!volume.isScanned()) Thread.sleep(10);
        return volume;
    }

    /** Stores a download and its thumbnail as MediaCacheManager does. */
    private StorageItem store(StorageVolume volume, String name, int size) throws Exception {
        StorageItem item = new StorageItem(manager);
        item.serial = "1234";
        item.filenameCamera = name;
        item.size = size;
        item.volume = volume;
        // allocateItem fills in filenameLocation and filenameLocationThumb, which the writes below
        // need. insertItem comes last, once both files exist.
        volume.allocateItem(item);
        Files.write(new File(item.filenameLocation).toPath(), new byte[size]);
        Files.write(new File(item.filenameLocationThumb).toPath(), new byte[1]);
        volume.insertItem(item);
        return item;
    }

    @Test
    public void fullCacheMakesRoomByDroppingItsOwnOldestDownload() throws Exception {
        StorageItem transferred = store(volume("phone", false), "IMG_0001.JPG", 1000);
        ShadowStatFs.registerStats(new File(root, "cache"), 100, 100, 100);   // 400 KiB free: the cache may use 200 KiB
        StorageVolume cache = volume("cache", true);
        // Three 100 KiB downloads make 300 KiB against a 200 KiB allowance, so the third must
        // evict the oldest, while the download on the phone volume stays.
        StorageItem oldest = store(cache, "IMG_0002.JPG", 100 * 1024);
        store(cache, "IMG_0003.JPG", 100 * 1024);
        store(cache, "IMG_0004.JPG", 100 * 1024);
        assertTrue(new File(transferred.filenameLocation).exists());
        assertFalse(new File(oldest.filenameLocation).exists());
        assertEquals(0, cache.getAvailableSpace());   // the two newest fill it
    }

    @Test
    public void foundAndNewDownloadsGetDistinctIds() throws Exception {
        StorageVolume phone = volume("phone", false);
        store(phone, "IMG_0001.JPG", 10);
        store(phone, "IMG_0002.JPG", 10);
        // the next start finds both; as many new downloads follow as the found IDs reach
        StorageVolume again = volume("phone", false);
        long last = 0;
        for (StorageItem found : again.listItems()) last = Math.max(last, found.fileId);
        // Adding as many new items as the highest found id makes sure that a counter starting over
        // would hit a found id.
        for (int i = 0; i < last; i++) store(again, String.format("IMG_%04d.JPG", 1000 + i), 10);
        StorageItem[] items = again.listItems();
        Set<Long> ids = new HashSet<>();
        for (StorageItem item : items) ids.add(item.fileId);
        assertEquals(items.length, ids.size());
    }
}
