package eu.chainfire.libdslr;

/**
 * A single stored item
 * <br>
 * Stores a single photo or video
 */
public class StorageItem {
    /////////////////////////////////////////////////////////////////
    // CONSTRUCTOR
    /////////////////////////////////////////////////////////////////

    /**
     * Constructor
     *
     * @param manager Top level manager
     */
    public StorageItem(MediaCacheManager manager) {
        this.manager = manager;
        this.serial = null;
        this.filenameCamera = null;
        this.size = 0;
        // Defaults to JPEG rather than null, so an item always has a MediaType. readItem and scan
        // overwrite it.
        this.type = MediaType.JPEG;
        // 0 means no ID yet; scan and insertItem assign the real value.
        this.fileId = 0;
        this.volume = null;
        // Stays null until allocateItem sets it, and allocateItem only assigns a path while this
        // is still null.
        this.filenameLocation = null;
        this.filenameLocationThumb = null;
        this.lastModified = 0;
    }

    /////////////////////////////////////////////////////////////////
    // FIELDS
    /////////////////////////////////////////////////////////////////

    /** Top level manager */
    final MediaCacheManager manager;

    /** Sublocation identifier, likely the serial number */
    public String serial;

    /** Original camera-given filename */
    public String filenameCamera;

    /** Size in bytes */
    public long size;

    /** Photo/video type */
    public MediaType type;

    /** Camera-given file ID, or generated ID */
    public long fileId;

    /** Volume this item is stored at */
    public StorageVolume volume;

    /** Filename for this item, given by manager, including folder path */
    public String filenameLocation;

    /** Filename for this item's thumbnail, given by manager, including folder path */
    public String filenameLocationThumb;

    /** Last modified of the location file */
    public long lastModified;
}
