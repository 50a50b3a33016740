package eu.chainfire.libdslr;

import android.annotation.SuppressLint;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.os.Build;

import java.io.BufferedOutputStream;
import java.io.File;
import java.io.FileOutputStream;
import java.io.InputStream;
import java.io.OutputStream;
import java.util.Arrays;

/**
 * Provides a bridge between the lower level PTP protocol and the (higher level)
 * physical dSLR
 */
public class PtpDevice {
    /**
     * The arrays in this object stay null until readDeviceInfo succeeds. The constructor throws
     * otherwise, so the supports* lookups never see null arrays on a constructed instance.
     */
    private DeviceInfo deviceInfo = new DeviceInfo();
    DslrCamera connection = null;

    /**
     * Scratch buffer passed to NativeJPEG on every streaming decode. There is one per device, so
     * decodes on the same instance share it.
     */
    private byte[] transferBuffer = new byte[16384];

    /**
     * Fails with the original exception, not a wrapper, when the connection is closed or device
     * info can't be read. A null connection surfaces as the NullPointerException from isOpen.
     */
    public PtpDevice(DslrCamera connection) {
        super();
        try {
            this.connection = connection;

            if (this.connection.isOpen()) {
                if (!readDeviceInfo()) {
                    throw(new Exception("ERROR: Could not get device info!"));
                }
            } else {
                throw(new Exception("ERROR: No device connection!"));
            }
        } catch (Throwable t) {
            // The call itself throws. The outer throw only tells the compiler that this block
            // never completes normally.
            throw PtpDevice.<RuntimeException>rethrow(t);
        }
    }

    /**
     * Read device information (like exposed PTP protocol operations and
     * properties)
     *
     * @return True when successful
     */
    private boolean readDeviceInfo() {

        boolean rc = false;

        byte[] message = new byte[32768];
        // A negative result means failure, and the reply is parsed only when the result is
        // non-negative.
        int response = connection.sendCommand(4097, 0xffffffff, message, message.length);
        if (response >= 0) {
            LittleEndianInputStream args = new LittleEndianInputStream(message);
            // Reads must follow the reply layout exactly. Each one advances the stream, so
            // dropping or reordering any read shifts every later field.
            deviceInfo.standardVersion = args.readShort();
            deviceInfo.vendorExtensionId = args.readInt();
            deviceInfo.vendorExtensionVersion = args.readShort();
            deviceInfo.vendorExtensionDesc = args.readString();
            deviceInfo.functionalMode = args.readShort();
            deviceInfo.operationsSupported = args.readIntArray();
            deviceInfo.eventsSupported = args.readIntArray();
            deviceInfo.propertiesSupported = args.readIntArray();
            deviceInfo.captureFormats = args.readIntArray();
            deviceInfo.imageFormats = args.readIntArray();
            deviceInfo.manufacturer = args.readString();
            deviceInfo.model = args.readString();
            deviceInfo.deviceVersion = args.readString();
            deviceInfo.serialNumber = args.readString();
            // Sorting only orders the debug listing. supportsOperation and supportsProperty scan
            // linearly and don't rely on it.
            Arrays.sort(deviceInfo.operationsSupported);
            Arrays.sort(deviceInfo.eventsSupported);
            Arrays.sort(deviceInfo.propertiesSupported);
            Arrays.sort(deviceInfo.captureFormats);
            Arrays.sort(deviceInfo.imageFormats);
            rc = true;

            // debug
            if (PtpDeviceDetector.debug) {
                PtpDeviceDetector.log("--- DEVICE INFO ---");
                PtpDeviceDetector.log(String.format("StandardVersion: %04x", deviceInfo.standardVersion));
                PtpDeviceDetector.log(String.format("VendorExtensionID: %08x", deviceInfo.vendorExtensionId));
                PtpDeviceDetector.log(String.format("VendorExtensionVersion: %04x", deviceInfo.vendorExtensionVersion));
                PtpDeviceDetector.log(String.format("VendorExtensionDesc: %s", deviceInfo.vendorExtensionDesc));
                PtpDeviceDetector.log(String.format("FunctionalMode: %04x", deviceInfo.functionalMode));

                PtpDeviceDetector.log(String.format("OperationsSupported: %d", deviceInfo.operationsSupported.length));
                for (int i = 0, count = deviceInfo.operationsSupported.length; i < count; i++) {
                    PtpDeviceDetector.log(String.format("OPERATIONS [%d] %04x", i, deviceInfo.operationsSupported[i]));
                }
                PtpDeviceDetector.log(String.format("EventsSupported: %d", deviceInfo.eventsSupported.length));
                for (int i = 0, count = deviceInfo.eventsSupported.length; i < count; i++) {
                    PtpDeviceDetector.log(String.format("EVENTS [%d] %04x", i, deviceInfo.eventsSupported[i]));
                }
                PtpDeviceDetector.log(String.format("DevicePropertiesSupported: %d", deviceInfo.propertiesSupported.length));
                for (int i = 0, count = deviceInfo.propertiesSupported.length; i < count; i++) {
                    PtpDeviceDetector.log(String.format("PROPERTIES [%d] %04x", i, deviceInfo.propertiesSupported[i]));
                }
                PtpDeviceDetector.log(String.format("CaptureFormats: %d", deviceInfo.captureFormats.length));
                for (int i = 0, count = deviceInfo.captureFormats.length; i < count; i++) {
                    PtpDeviceDetector.log(String.format("CAPTURE FORMATS [%d] %04x", i, deviceInfo.captureFormats[i]));
                }
                PtpDeviceDetector.log(String.format("ImageFormats: %d", deviceInfo.imageFormats.length));
                for (int i = 0, count = deviceInfo.imageFormats.length; i < count; i++) {
                    PtpDeviceDetector.log(String.format("IMAGE FORMATS [%d] %04x", i, deviceInfo.imageFormats[i]));
                }
                PtpDeviceDetector.log(String.format("Manufacturer: %s", deviceInfo.manufacturer));
                PtpDeviceDetector.log(String.format("Model: %s", deviceInfo.model));
                PtpDeviceDetector.log(String.format("DeviceVersion: %s", deviceInfo.deviceVersion));
                PtpDeviceDetector.log(String.format("SerialNumber: %s", deviceInfo.serialNumber));
            }
        }
        return rc;
    }

    /**
     * Retrieves decoded DeviceInfo structure
     *
     * @return Decoded device information
     * @see DeviceInfo
     */
    public DeviceInfo getDeviceInfo() {
        return this.deviceInfo;
    }

    /**
     * Verify PTP protocol operation support
     *
     * @param operationCode PTP protocol operation code (PTP_OC_*)
     * @return True if supported
     */
    public boolean supportsOperation(int operationCode) {
        // Linear scan, which returns false for an empty list.
        boolean rc = false;
        for (int _op : deviceInfo.operationsSupported) {
            if (_op == operationCode) {
                rc = true;
                break;
            }
        }
        return rc;
    }

    /**
     * Returns whether PTP session is open
     *
     * @return Always true
     */
    public boolean isConnected() {
        return true;
    }

    /**
     * Retrieves specified object
     *
     * @param objectHandle Object handle
     * @return Raw object data, or null on failure
     */
    public byte[] getObject(long objectHandle) {
        return getPartialObject(objectHandle, 0);
    }

    /**
     * Retrieves specified object
     *
     * @param objectHandle Object handle
     * @param objectSize   Size of object, or 0 for unknown
     * @return Raw object data, or null on failure
     */
    public byte[] getPartialObject(long objectHandle, long objectSize) {
        byte[] obj;
        // An unknown size gets a 100 KiB buffer (102,400 bytes), so such an object yields at most
        // that many bytes. A known size is cast to int and allocated exactly.
        if (objectSize == 0) {
            obj = new byte[100 * 1024]; // 100kb
        } else {
            obj = new byte[(int) objectSize];
        }
        int received = connection.sendCommand(
                4106, new long[]{objectHandle},
                obj, obj.length, null, 0);
        if (received >= 0) {
            // received is the byte count: 40,000 bytes into the 102,400-byte buffer gives a
            // 40,000-byte array. With a known size the array keeps that size and is not trimmed.
            if (objectSize <= 0) {
                // trim the buffer to the number of bytes received
                byte[] trimmed = new byte[received];
                System.arraycopy(obj, 0, trimmed, 0, received);
                obj = trimmed;
            }
        } else {
            obj = null;
        }
        return obj;
    }

    /**
     * Requests Object from remote end writes it to file
     *
     * @param handle   Object handle
     * @param size     Object size
     * @param text     Text to be shown while downloading
     * @param filename Filename where object should be written to
     * @param bitmaps  Single-element array receiving the decoded image, or null
     * @return True if successful
     */
    @SuppressLint("NewApi")
    public boolean downloadObject(long handle, long size,
                                                   String text, String filename, Bitmap[] bitmaps) {
        boolean rc = false;
        // raised is true while this call holds a raise of the listener count, so the catch below
        // lowers only that one.
        boolean raised = false;
        OutputStream os = null;
        try {
            this.connection.setMessage(text);
            // The file is created or truncated before any transfer. On a reported failure it is
            // closed and deleted.
            os = new BufferedOutputStream(new FileOutputStream(filename,
                    false), 65536);

            // Decoding while downloading needs chunked transfer support and a single-element
            // output array. Otherwise, or when the buffer can't be allocated, the plain file
            // download below runs and no bitmap is produced.
            if (supportsOperation(37127) && (bitmaps != null) && (bitmaps.length == 1)) {
                bitmaps[0] = null;
                byte[] buffer = null;
                try {
                    // Holds the entire object. An OutOfMemoryError leaves it null, and the plain
                    // download below runs instead.
                    buffer = new byte[(int) size];
                } catch (OutOfMemoryError out) {
                }

                if (buffer != null) {
                    // The task writes each chunk to both the file and the pipe read below, so
                    // decoding proceeds while the object downloads.
                    PipedStreamTask pst = new ImageDownloadTask(this, os).start(buffer, (Object[])new Long[]{handle, size});

                    try {
                        if (NativeJPEG.jpegLoaded) {
                            InputStream is = pst.getInputStream();

                            // The bounds-only pass reads just the header to get width and height.
                            // The reset rewinds so the full decode starts from the first byte, and
                            // a failed reset is ignored.
                            is.mark(0);
                            final BitmapFactory.Options options = new BitmapFactory.Options();
                            options.inJustDecodeBounds = true;
                            BitmapFactory.decodeStream(is, null, options);
                            try {
                                is.reset();
                            } catch (Exception e) {
                                // ignore reset failures
                            }

                            // ARGB_8888 takes 4 bytes per pixel, so 6000 x 4000 needs 96,000,000
                            // bytes. If the bounds pass failed, width is -1 and createBitmap
                            // throws, which the catch below leaves as a null bitmap.
                            Bitmap result = Bitmap.createBitmap(options.outWidth, options.outHeight, Bitmap.Config.ARGB_8888);
                            // A result of 1 means success. Any other result recycles the bitmap at
                            // once to free its pixel memory.
                            if (NativeJPEG.decodeJPEGStream(result, is, transferBuffer) == 1) {
                                bitmaps[0] = result;
                            } else {
                                result.recycle();
                            }

                        } else {

                            BitmapFactory.Options opts = new BitmapFactory.Options();
                            opts.inScaled = false;
                            opts.inDither = true;
                            opts.inPreferredConfig = Bitmap.Config.ARGB_8888;
                            // inPreferQualityOverSpeed exists only from API 10, hence this check
                            // and the NewApi suppression.
                            if (Build.VERSION.SDK_INT >= 10) {
                                opts.inPreferQualityOverSpeed = true;
                            }
                            opts.inSampleSize = 1;
                            bitmaps[0] = BitmapFactory.decodeStream(pst.getInputStream(), null, opts);
                        }
                    } catch (Exception e) {
                    }

                    // The outcome follows the download, not the decode: a failed decode still
                    // returns true with bitmaps[0] left null.
                    Boolean result = (Boolean) pst.getResult();
                    if (result) {
                        os.close();
                        return true;
                    } else {
                        os.close();
                        new File(filename).delete();
                        return false;
                    }
                }
            }

            // Fetches in 524,288-byte requests of handle, offset and length. A 1,300,000-byte
            // object takes 524,288 + 524,288 + 251,424 bytes at offsets 0, 524,288 and 1,048,576.
            // The loop stops at the first failed request.
            if (supportsOperation(37127)) {
                int offset = 0;
                rc = true;
                // Raised here and lowered on every exit below, including the exception path.
                this.connection.updateListenerCount(raised = true);
                // size is truncated to int. A size of 0 skips the loop and returns true with an
                // empty file.
                int total = (int) size;
                while (total > 0) {
                    int num = Math.min(524288, total);
                    int response = this.connection.sendCommand(
                                    37127,
                                    new long[]{handle, offset, num, 0},
                                    null, offset, num, (int) size,
                                    null, 0, true, true, os
                            );
                    rc = (response >= 0);
                    total -= num;
                    offset += num;
                    if (!rc) {
                        break;
                    }
                }

                this.connection.updateListenerCount(raised = false);
                if (rc) {
                    os.close();
                    return true;
                } else {
                    os.close();
                    new File(filename).delete();
                    return false;
                }
            } else {
                this.connection.updateListenerCount(raised = true);
                // Without chunked support the whole object is requested in one command.
                int response = this.connection.sendCommand(
                                4105,
                                new long[]{handle},
                                null, 0, (int) size, 0,
                                null, 0, true, true, os
                        );
                if (response >= 0) {
                    rc = true;
                    this.connection.updateListenerCount(raised = false);
                    os.close();
                    return true;
                } else {
                    rc = false;
                    this.connection.updateListenerCount(raised = false);
                    os.close();
                    new File(filename).delete();
                    return false;
                }
            }
        } catch (Exception e) {
            rc = false;
            if (raised) this.connection.updateListenerCount(false);
            // A partly written file is closed and deleted, as on a reported failure.
            if (os != null) {
                try {
                    os.close();
                } catch (Exception ee) {
                }
                new File(filename).delete();
            }
        }

        return rc;
    }

    /**
     * Delete a specified object
     *
     * @param objectHandle Object handle
     * @return True if deleted
     */
    public boolean deleteObject(long objectHandle) {
        int response = connection.sendCommand(4107,
                objectHandle);
        return response >= 0;
    }

    /**
     * Obtain all available storage IDs
     *
     * @return Array of Storage IDs
     */
    public long[] getStorageIds() {
        // Failure yields an empty array, never null.
        long[] storageIDs = new long[0];
        byte[] message = new byte[32768];
        int response = connection.sendCommand(4100, -1,
                message, message.length);
        if (response < 0) {
            return storageIDs;
        }
        LittleEndianInputStream args = new LittleEndianInputStream(message);
        storageIDs = args.readLongArray();
        return storageIDs;
    }

    /**
     * Obtain all available object handles
     *
     * @param storageId Storage ID
     * @return Array of object handles
     */
    public long[] getObjectHandles(long storageId) {
        long[] handleIDs = new long[0];
        // A 4 MiB (4,194,304-byte) reply buffer is allocated on every call. Failure yields an
        // empty array.
        byte[] message = new byte[4 * 1024 * 1024];
        int response = connection.sendCommand(4103,
                storageId, message, message.length);
        if (response < 0) {
            return handleIDs;
        }
        LittleEndianInputStream args = new LittleEndianInputStream(message);
        handleIDs = args.readLongArray();
        return handleIDs;
    }

    /**
     * Obtain ObjectInfo for specified object handle
     *
     * @param objectId Object handle
     * @return Decoded ObjectInfo block
     * @see ObjectInfo
     */
    public ObjectInfo getObjectInfo(long objectId) {
        ObjectInfo rc = null;
        byte[] message = new byte[32768];
        int response = connection.sendCommand(4104,
                objectId, message, message.length);
        if (response >= 0) {
            rc = new ObjectInfo(this, connection.getHandle(),
                    deviceInfo.serialNumber, objectId, message);
        }
        return rc;
    }

    /**
     * Reads data object for specified ObjectInfo
     *
     * @param objectInfo ObjectInfo instance
     * @return Raw object data as byte array
     * @see ObjectInfo
     */
    public byte[] getObjectData(ObjectInfo objectInfo) {
        byte[] rc = null;
        if (objectInfo != null) {
            // A destSize of 0 falls back to the 100 KiB unknown-size read in getPartialObject.
            rc = getPartialObject(objectInfo.handle, objectInfo.destSize);
        }
        return rc;
    }

    /**
     * Opens PTP session
     *
     * @return True when successful
     */
    public boolean openSession() {
        // resetCounter's value is sent as the command argument. Success here is only an exact 0,
        // unlike other calls that accept any non-negative result.
        int response = connection.sendCommand(4098,
                connection.resetCounter());
        return response == 0;
    }

    /**
     * Check for device property support
     *
     * @param devicePropCode Device property code (PTP_DPC_*)
     * @return True when supported
     */
    public boolean supportsProperty(int devicePropCode) {
        boolean rc = false;
        for (int _op : deviceInfo.propertiesSupported) {
            if (_op == devicePropCode) {
                rc = true;
                break;
            }
        }
        return rc;
    }

    /**
     * Obtain EosCamera instance for this device
     *
     * @return EosCamera if available, otherwise null
     */
    public EosCamera getEventSource() {
        // Construction errors are logged and reported as null, not thrown.
        EosCamera eos = null;
        try {
            eos = new EosCamera(connection, this);
        } catch (Exception _e) {
            PtpDeviceDetector.logException(_e);
        }
        return (eos);
    }

    // rethrows any throwable without declaring it
    @SuppressWarnings("unchecked")
    private static <T extends Throwable> RuntimeException rethrow(Throwable thrown) throws T {
        // T is inferred as RuntimeException at the call site, so checked exceptions pass through
        // undeclared. The cast is unchecked and does not fail at runtime.
        throw (T) thrown;
    }

}
