package eu.chainfire.libdslr;

/**
 * Contains structured data from {@link PtpDevice#getObjectInfo(long)}
 */
public class ObjectInfo {
    final PtpDevice owner;

    /** Storage ID */
    public long storageId;
    /** Object Format */
    public int objectFormat;
    /** Protection Status */
    public int protectionStatus;
    /** Source Size (pre transfer) */
    public long sourceSize;
    /** Thumbnail format */
    public int thumbFormat;
    /** Thumbnail size */
    public int thumbSize;
    /** Width of the object (pre transfer) */
    public long sourceWidth;
    /** Height of the object (pre transfer) */
    public long sourceHeight;
    /** Destination size (post transfer) */
    public long destSize;
    /** Width of the object (post transfer) */
    public long destWidth;
    /** Height of the object (post transfer) */
    public long destHeight;
    /** Sequence number */
    public long sequenceNumber;
    /** Filename */
    public String fileName;
    /** Capture date */
    public String captureDate;
    /** Modification date */
    public String modificationDate;
    /** Parent Object Handle */
    public long parentHandle;
    /** Association Type */
    public int associationType;
    /**
     * Raw value as read, with no conversion to a clock time.
     */
    public long captureTime;

    public long modificationTime;
    /** Format name */
    public String formatName;
    /** Object Handle */
    public long handle;
    /** Serial number of the camera */
    public String serialNumber;

    /**
     * Decode message
     *
     * @param _parent The camera from which object is taken.
     * @param _objHandle Object Handle
     * @param message Encoded message
     */
    public ObjectInfo(PtpDevice _parent, int objectType,
                      String _serialNumber, long _objHandle, byte[] message) {
        super();
        owner = _parent;

        LittleEndianInputStream args = new LittleEndianInputStream(message);

        // objectFormat comes from the objectType argument, not from message. All other fields
        // below are parsed from message.
        objectFormat = objectType;
        serialNumber = _serialNumber;
        handle = _objHandle;
        // Reads must follow the reply layout in this exact order. Each read advances the stream,
        // so a dropped or reordered read shifts every later field, including the strings at the
        // end.
        storageId = args.readInt();
        protectionStatus = args.readShort();
        thumbFormat = args.readShort();
        sourceSize = args.readInt();
        thumbSize = args.readShort();
        destSize = args.readInt();
        destWidth = args.readInt();
        destHeight = args.readInt();
        sourceWidth = args.readInt();
        sourceHeight = args.readInt();
        sequenceNumber = args.readInt();
        parentHandle = args.readInt();
        associationType = args.readShort();
        captureTime = args.readInt();
        modificationTime = args.readInt();
        fileName = args.readString();
        formatName = args.readString();
        captureDate = args.readString();
        modificationDate = args.readString();
        if (PtpDeviceDetector.debug) {
            PtpDeviceDetector.log(String.format("%s: %dx%d=%d --> %dx%d=%d, %s",
                    fileName, sourceWidth, sourceHeight, sourceSize, destWidth,
                    destHeight, destSize, formatName));
        }
    }
}
