/*
 * Parses one live-view frame on a worker thread. It reads parts from stream, each headed by two
 * little-endian unsigned 32-bit words: the part length, header included, and the part type. It
 * fills a new ImageFrame until a type 0 part ends the loop. Image parts are decoded through the
 * owner, metadata parts fill frame fields, and other types are skipped by their length. The frame
 * goes to callback or, without one, into results[0], and an IOException hands data back and
 * delivers nothing. owner.commandSemaphore is released on every exit, and owner.focusState carries
 * the focus state over to the next frame.
 */
package eu.chainfire.libdslr;

import android.os.SystemClock;

import java.io.IOException;
import java.io.InputStream;

/**
 * Processes partial data read from the camera into a working ImageFrame object
 */
class ImagePartReader implements Runnable {
    final EosCamera owner;

    private final long syncId;
    private final byte[] data;
    private final InputStream stream;
    private final FrameListener callback;
    /**
     * Single-slot output, used only when callback is null.
     */
    private final ImageFrame[] results;

    /**
     * data becomes the frame's rawBuffer and the array that partOffset values index into, while
     * stream supplies the bytes that are actually parsed.
     */
    ImagePartReader(EosCamera owner, long syncId, byte[] data, InputStream stream, FrameListener callback, ImageFrame[] results) {
        this.owner = owner;
        this.syncId = syncId;
        this.data = data;
        this.stream = stream;
        this.callback = callback;
        this.results = results;
    }

    @Override
    public void run() {
        Thread.currentThread().setPriority(Thread.MAX_PRIORITY);

        // Uptime at the start of parsing becomes the frame's startMillis.
        long ticks = SystemClock.uptimeMillis();
        try {
            owner.setFocusing(false);

            // afMode stays -1 when the owner has no setting for property 53690.
            int afMode = -1;
            Settings s = owner.getProperty(53690L);
            if (s != null) afMode = (int) s.value;
            // Frame size starts from the owner's image size and is replaced if a type 14 part
            // arrives.
            ImageFrame r = new ImageFrame(owner, ticks, syncId, owner.imageWidth, owner.imageHeight, afMode);

            r.rawBuffer = data;
            // offset counts the bytes of the part sequence consumed so far and is used only to
            // record where payloads sit in data.
            int offset = 0;

            while (true) {
                // readUnsignedInt returns a long, so lengths and types of 2^31 or more stay
                // positive. _offset is where this part's payload starts. For example, a 24-byte
                // part at offset 0 has its payload at 8, and the next part begins at 24.
                long _partLength = LittleEndianInputStream.readUnsignedInt(stream);
                long _partType = LittleEndianInputStream.readUnsignedInt(stream);
                int _offset = offset + 8;

                // Type 0 ends the frame, its length is not used, and nothing after it is read.
                if (_partType == 0) {
                    // end-of-stream
                    if (PtpDeviceDetector.debug) PtpDeviceDetector.log("[SYNC] processing complete [" + String.valueOf(syncId) + "]");
                    break;
                } else if ((_partType == 1) || (_partType == 0x0B)) {
                    // JPEG image
                    if (PtpDeviceDetector.debug) PtpDeviceDetector.log(String.format("IMAGE PART [%04X == %d]", _partType, _partLength));
                    // Types 1 and 0x0B carry a JPEG. jpegFrameMode on the owner records which kind
                    // of image the latest frame held.
                    owner.jpegFrameMode = true;

                    r.bitmap = owner.decodeStream(stream);
                    r.encoding = ImageEncoding.JPEG;
                    // The payload is the part minus its 8-byte header, recorded as a range of data
                    // so it can be read there again.
                    r.source = data;
                    r.partOffset = _offset;
                    r.partLength = (int)_partLength - 8;

                    stream.skip(_partLength - 8);

                } else if (_partType == 9) {
                    // YCbCr image and 32 bytes of metadata
                    long tl = _partLength - 8 - 32;

                    int w = 0; int h = 0; boolean widened = false;
                    String dmp = "";
                    // Reads the 32 metadata bytes as 16 unsigned shorts. Words 2 and 4 give width
                    // and height, and the rest only go into the log string.
                    for (int scan = 0; scan < 16; scan++) {
                        int temp2 = LittleEndianInputStream.readUnsignedShort(stream);
                        if (scan == 2) w = temp2;
                        if (scan == 4) h = temp2;
                        dmp = dmp + String.valueOf(temp2) + " ";
                    }

                    if (PtpDeviceDetector.debug) PtpDeviceDetector.log(String.format("IMAGE PART [0009 == %d] %d :: %s", _partLength, tl, dmp));
                    owner.jpegFrameMode = false;

                    // An integer ratio of 3 or more doubles the height and flags the frame as
                    // widened. For example, 640x212 gives 640/212 = 3, so the height becomes 424,
                    // while 640x480 gives 1 and is left as it is.
                    if ((w / h) >= 3) {
                        h *= 2;
                        widened = true;
                    }

                    // The decoder receives the payload range in data, the stream, and the possibly
                    // doubled height.
                    r.bitmap = owner.decodeYcbcr(data, _offset + 32, (int)_partLength - 8 - 32, stream, w, h, widened);
                    r.encoding = ImageEncoding.YCbCr;
                    r.source = data;
                    r.partOffset = _offset + 32;
                    r.partLength = (int)_partLength - 8 - 32;
                    r.width = w;
                    r.height = h;
                    r.widened = widened;

                    stream.skip(tl);

                } else if (_partType == 3) {
                    if (PtpDeviceDetector.debug) PtpDeviceDetector.log(String.format("IMAGE PART [0003 == %d / %d]", _partLength, 4104));

                    if (_partLength == 4104) {
                        r.luminanceHistogram = owner.acquireValueBuffer();
                        r.redHistogram = owner.acquireValueBuffer();
                        r.greenHistogram = owner.acquireValueBuffer();
                        r.blueHistogram = owner.acquireValueBuffer();

                        // If any of the four buffers could not be acquired, all four go back to
                        // the owner and the part is skipped, so a frame holds either all four
                        // histograms or none.
                        if (
                                (r.luminanceHistogram == null) ||
                                        (r.redHistogram == null) ||
                                        (r.greenHistogram == null) ||
                                        (r.blueHistogram == null)
                        ) {
                            owner.releaseValueBuffer(r.luminanceHistogram);
                            owner.releaseValueBuffer(r.redHistogram);
                            owner.releaseValueBuffer(r.greenHistogram);
                            owner.releaseValueBuffer(r.blueHistogram);
                            r.luminanceHistogram = null;
                            r.redHistogram = null;
                            r.greenHistogram = null;
                            r.blueHistogram = null;

                            stream.skip(_partLength - 8);
                        } else {
                            // Bins are interleaved: each of the 256 steps reads luminance, red,
                            // green and blue for one bin.
                            for (int i = 0; i < 256; i++) {
                                r.luminanceHistogram[i] = LittleEndianInputStream.readUnsignedInt(stream);
                                r.redHistogram[i] = LittleEndianInputStream.readUnsignedInt(stream);
                                r.greenHistogram[i] = LittleEndianInputStream.readUnsignedInt(stream);
                                r.blueHistogram[i] = LittleEndianInputStream.readUnsignedInt(stream);
                            }

                            // For a 4104-byte part this skips 0 bytes.
                            stream.skip(_partLength - 8 - 256 * 16);
                        }
                    } else {
                        stream.skip(_partLength - 8);
                    }
                } else if (_partType == 0x11) {
                    if (PtpDeviceDetector.debug) PtpDeviceDetector.log(String.format("IMAGE PART [0011 == %d / %d]", _partLength, 4104));

                    if (_partLength == 4104) {
                        r.luminanceHistogram = owner.acquireValueBuffer();
                        r.redHistogram = owner.acquireValueBuffer();
                        r.greenHistogram = owner.acquireValueBuffer();
                        r.blueHistogram = owner.acquireValueBuffer();

                        if (
                                (r.luminanceHistogram == null) ||
                                        (r.redHistogram == null) ||
                                        (r.greenHistogram == null) ||
                                        (r.blueHistogram == null)
                        ) {
                            owner.releaseValueBuffer(r.luminanceHistogram);
                            owner.releaseValueBuffer(r.redHistogram);
                            owner.releaseValueBuffer(r.greenHistogram);
                            owner.releaseValueBuffer(r.blueHistogram);
                            r.luminanceHistogram = null;
                            r.redHistogram = null;
                            r.greenHistogram = null;
                            r.blueHistogram = null;

                            stream.skip(_partLength - 8);
                        } else {
                            for (int i = 0; i < 256; i++) {
                                r.luminanceHistogram[i] = LittleEndianInputStream.readUnsignedInt(stream);
                            }
                            for (int i = 0; i < 256; i++) {
                                r.redHistogram[i] = LittleEndianInputStream.readUnsignedInt(stream);
                            }
                            for (int i = 0; i < 256; i++) {
                                r.greenHistogram[i] = LittleEndianInputStream.readUnsignedInt(stream);
                            }
                            for (int i = 0; i < 256; i++) {
                                r.blueHistogram[i] = LittleEndianInputStream.readUnsignedInt(stream);
                            }

                            stream.skip(_partLength - 8 - 256 * 16);
                        }
                    } else {
                        stream.skip(_partLength - 8);
                    }
                } else if (_partType == 4) {
                    // Zoom is one 32-bit word, and the rest of the part is skipped.
                    r.zoom = (int)LittleEndianInputStream.readUnsignedInt(stream);
                    stream.skip(_partLength - 8 - 4);
                    if (PtpDeviceDetector.debug) PtpDeviceDetector.log(String.format("IMAGE PART [0004 == %d / %d] %d", _partLength, 12, r.zoom));
                    // The zoom is mirrored into the owner's setting for property 4097, and the
                    // listener is told only when the value changes.
                    Settings s2 = owner.getProperty(4097L);
                    if (s2 != null) {
                        long old = s2.value;
                        s2.value = r.zoom;
                        if ((s2.value != old) && (owner.propertyListener != null)) owner.propertyListener.onPropertyChanged(owner.sessionId, 4097L, s2.value);
                    }
                } else if (_partType == 5) {
                    // Types 5, 6, 0x12 and 14 carry width and height pairs for the preview, image
                    // and frame sizes. Each skips whatever follows the words it reads.
                    r.previewWidth = (int)LittleEndianInputStream.readUnsignedInt(stream);
                    r.previewHeight = (int)LittleEndianInputStream.readUnsignedInt(stream);
                    stream.skip(_partLength - 8 - 8);
                    if (PtpDeviceDetector.debug) PtpDeviceDetector.log(String.format("IMAGE PART [0005 == %d / %d] :: %d %d", _partLength, 16, r.previewWidth, r.previewHeight));
                } else if (_partType == 6) {
                    r.imageWidth = (int)LittleEndianInputStream.readUnsignedInt(stream);
                    r.imageHeight = (int)LittleEndianInputStream.readUnsignedInt(stream);
                    stream.skip(_partLength - 8 - 8);
                    if (PtpDeviceDetector.debug) PtpDeviceDetector.log(String.format("IMAGE PART [0006 == %d / %d] :: %d %d", _partLength, 16, r.imageWidth, r.imageHeight));
                } else if (_partType == 0x12) {
                    r.imageWidth = (int)LittleEndianInputStream.readUnsignedInt(stream);
                    r.imageHeight = (int)LittleEndianInputStream.readUnsignedInt(stream);
                    // The two extra words of type 0x12 are read only for the log.
                    int _1 = (int)LittleEndianInputStream.readUnsignedInt(stream);
                    int _2 = (int)LittleEndianInputStream.readUnsignedInt(stream);
                    stream.skip(_partLength - 8 - 16);
                    if (PtpDeviceDetector.debug) PtpDeviceDetector.log(String.format("IMAGE PART [0012 == %d / %d] :: %d %d %d %d", _partLength, 24, r.imageWidth, r.imageHeight, _1, _2));
                } else if (_partType == 14) {
                    r.frameWidth = (int)LittleEndianInputStream.readUnsignedInt(stream);
                    r.frameHeight = (int)LittleEndianInputStream.readUnsignedInt(stream);
                    stream.skip(_partLength - 8 - 8);
                    if (PtpDeviceDetector.debug) PtpDeviceDetector.log(String.format("IMAGE PART [000e == %d / %d] :: %d %d", _partLength, 16, r.frameWidth, r.frameHeight));
                } else if (_partType == 7) {
                    // Type 7 reads one value that is only logged.
                    int qual = (int)LittleEndianInputStream.readUnsignedInt(stream);
                    if (PtpDeviceDetector.debug) PtpDeviceDetector.log(String.format("IMAGE PART [0007 == %d / %d] :: %d", _partLength, 12, qual));
                } else if (_partType == 15) {
                    // Type 15 gives two meter values and their peaks, and marks the frame as
                    // having meter data.
                    r.hasMeter = true;
                    r.meter1 = (int)LittleEndianInputStream.readUnsignedInt(stream);
                    r.meter2 = (int)LittleEndianInputStream.readUnsignedInt(stream);
                    r.meterPeak1 = (int)LittleEndianInputStream.readUnsignedInt(stream);
                    r.meterPeak2 = (int)LittleEndianInputStream.readUnsignedInt(stream);
                    stream.skip(_partLength - 8 - 16);
                    if (PtpDeviceDetector.debug) PtpDeviceDetector.log(String.format("IMAGE PART [000f == %d / %d] :: %d %d %d %d", _partLength, 24, r.meter1, r.meter2, r.meterPeak1, r.meterPeak2));
                } else if (_partType == 8) {
                    // Type 8 is a region count followed by 24-byte records of six words: a code, a
                    // flag, then left, top, width and height.
                    long regs = LittleEndianInputStream.readUnsignedInt(stream);
                    if (PtpDeviceDetector.debug) PtpDeviceDetector.log(String.format("IMAGE PART [0008 == %d, %d]", _partLength, regs));
                    // The count must fit in the payload after the count word. For example, a
                    // 60-byte part leaves 48 bytes, room for 2 regions, so a count of 3 throws and
                    // the catch below drops the frame.
                    if (regs > (_partLength - 8 - 4) / (6 * 4)) {
                        throw new IOException("Invalid focus region count");
                    }
                    // The focus summary is reset so that it reflects only this part's regions.
                    r.focusArea = null;
                    r.focusRegions = new FocusRegion[(int)regs];
                    r.focusCategory = FocusTarget.None;
                    r.focusState = FocusState.None;
                    for (int i = 0; i < regs; i++) {
                        r.focusRegions[i] = new FocusRegion();

                        long _r1 = LittleEndianInputStream.readUnsignedInt(stream);
                        long _r2 = LittleEndianInputStream.readUnsignedInt(stream);

                        int left = (int)LittleEndianInputStream.readUnsignedInt(stream);
                        int top = (int)LittleEndianInputStream.readUnsignedInt(stream);
                        int width = (int)LittleEndianInputStream.readUnsignedInt(stream);
                        int height = (int)LittleEndianInputStream.readUnsignedInt(stream);

                        if (PtpDeviceDetector.debug) PtpDeviceDetector.log(String.format("IMAGE PART [0008 == %d %d %d %d %d %d]", _r1, _r2, left, top, width, height));

                        r.focusRegions[i].category = FocusTarget.None;
                        r.focusRegions[i].state = FocusState.None;
                        // Width and height become the right and bottom edges of the Rect.
                        r.focusRegions[i].bounds = new android.graphics.Rect(left, top, left + width, top + height);
                        // Codes 0 and 16 are Area and 32 is Face, each Visible only when the flag
                        // is 1. Codes 1, 17 and 33 mean Focus, and 2, 18 and 34 mean Fail. Any
                        // other code leaves the region at None and None.
                        switch ((int)_r1) {
                            case 0:
                                r.focusRegions[i].category = FocusTarget.Area;
                                if (_r2 == 1) {
                                    r.focusRegions[i].state = FocusState.Visible;
                                } else {
                                    r.focusRegions[i].state = FocusState.None;
                                }
                                break;
                            case 16:
                                r.focusRegions[i].category = FocusTarget.Area;
                                if (_r2 == 1) {
                                    r.focusRegions[i].state = FocusState.Visible;
                                } else {
                                    r.focusRegions[i].state = FocusState.None;
                                }
                                break;
                            case 1:
                                r.focusRegions[i].category = FocusTarget.Area;
                                r.focusRegions[i].state = FocusState.Focus;
                                break;
                            case 17:
                                r.focusRegions[i].category = FocusTarget.Area;
                                r.focusRegions[i].state = FocusState.Focus;
                                break;
                            case 2:
                                r.focusRegions[i].category = FocusTarget.Area;
                                r.focusRegions[i].state = FocusState.Fail;
                                break;
                            case 18:
                                r.focusRegions[i].category = FocusTarget.Area;
                                r.focusRegions[i].state = FocusState.Fail;
                                break;
                            case 32:
                                r.focusRegions[i].category = FocusTarget.Face;
                                if (_r2 == 1) {
                                    r.focusRegions[i].state = FocusState.Visible;
                                } else {
                                    r.focusRegions[i].state = FocusState.None;
                                }
                                break;
                            case 33:
                                r.focusRegions[i].category = FocusTarget.Face;
                                r.focusRegions[i].state = FocusState.Focus;
                                break;
                            case 34:
                                r.focusRegions[i].category = FocusTarget.Face;
                                r.focusRegions[i].state = FocusState.Fail;
                                break;
                        }

                        // The frame's summary takes a region whose state ranks strictly higher
                        // than any earlier one, skipping regions whose bounds are all zero, so on
                        // a tie the earliest region wins. For example, states Visible, Focus,
                        // Focus pick the second region.
                        if ((FocusRegion.getStateRank(r.focusRegions[i].state) > FocusRegion.getStateRank(r.focusState)) && ((r.focusRegions[i].bounds.left != 0) || (r.focusRegions[i].bounds.top != 0) || (r.focusRegions[i].bounds.right != 0) || (r.focusRegions[i].bounds.bottom != 0))) {
                            r.focusCategory = r.focusRegions[i].category;
                            r.focusState = r.focusRegions[i].state;

                            if ((r.focusRegions[i].category == FocusTarget.Area) || (r.focusRegions[i].category == FocusTarget.Face)) {
                                r.focusArea = r.focusRegions[i].bounds;
                            }
                        }
                    }

                    // Compared with the previous frame's state held by the owner, a change fires
                    // property 4098. It sends 1 on reaching Focus, 0 on Fail, and 3 only when
                    // leaving Focus for None or Visible. A change from Fail to Visible fires
                    // nothing.
                    if ((owner.propertyListener != null) && (r.focusState != owner.focusState)) {
                        if (r.focusState == FocusState.Focus) {
                            owner.propertyListener.onPropertyChanged(owner.sessionId, 4098L, 1);
                            if (PtpDeviceDetector.debug) PtpDeviceDetector.log("FOCUS FAKE --> 1");
                        } else if (r.focusState == FocusState.Fail) {
                            owner.propertyListener.onPropertyChanged(owner.sessionId, 4098L, 0);
                            if (PtpDeviceDetector.debug) PtpDeviceDetector.log("FOCUS FAKE --> 0");
                        } else {
                            if (owner.focusState == FocusState.Focus) {
                                owner.propertyListener.onPropertyChanged(owner.sessionId, 4098L, 3);
                                if (PtpDeviceDetector.debug) PtpDeviceDetector.log("FOCUS FAKE --> 3");
                            }
                        }
                    }

                    // Skips whatever follows the last region record.
                    stream.skip(_partLength - 8 - 4 - (regs * 6 * 4));
                } else if (_partType == 0x10) {
                    // In type 0x10 the first word is ignored and the second is an orientation
                    // code. Codes 1, 2 and 4 map to the portrait and upside-down cases, and any
                    // other code stays Landscape. The source width and height follow.
                    r.hasOrientation = true;
                    LittleEndianInputStream.readUnsignedInt(stream);
                    int _or = (int)LittleEndianInputStream.readUnsignedInt(stream);
                    r.orientation = Orientation.Landscape;
                    switch (_or) {
                        case 1:
                            r.orientation = Orientation.PortraitRight;
                            break;
                        case 2:
                            r.orientation = Orientation.PortraitLeft;
                            break;
                        case 4:
                            r.orientation = Orientation.LandscapeUpsideDown;
                            break;
                    }

                    r.sourceWidth = (int)LittleEndianInputStream.readUnsignedInt(stream);
                    r.sourceHeight = (int)LittleEndianInputStream.readUnsignedInt(stream);
                    stream.skip(_partLength - 8 - 16);
                    if (PtpDeviceDetector.debug) PtpDeviceDetector.log(String.format("IMAGE PART [0010 == %d / %d] :: %d %d %d", _partLength, 24, _or, r.sourceWidth, r.sourceHeight));
                } else if ((_partLength < 1000) && (PtpDeviceDetector.debug)) {
                    String s2 = null;
                    if (PtpDeviceDetector.debug) s2 = String.format("IMAGE PART [%04x == %d]", _partType, _partLength) + " :: ";
                    int len4 = (int)_partLength - 8;
                    len4 = len4 / 4;
                    for (int i = 0; i < len4; i++) {
                        long dd = LittleEndianInputStream.readUnsignedInt(stream);
                        if (PtpDeviceDetector.debug) s2 += String.format("%d ", dd);
                    }
                    if (PtpDeviceDetector.debug) PtpDeviceDetector.log(s2);
                    stream.skip(_partLength - 8 - (len4 * 4));
                } else {
                    if (PtpDeviceDetector.debug) PtpDeviceDetector.log(String.format("IMAGE PART [%04x == %d]", _partType, _partLength) + " XX");
                    stream.skip(_partLength - 8);
                }

                // Advances past the payload so that offset points at the next header.
                offset = (int) (_offset + (_partLength - 8));
            }

            // Stored after the loop so the next frame's type 8 part compares against this frame's
            // state. A frame without a type 8 part stores None.
            owner.focusState = r.focusState;

            // send it back to the caller
            if (callback != null) {
                callback.onFrameReady(owner.sessionId, r);
            } else {
                results[0] = r;
            }
        } catch (IOException ex) {
            owner.releaseImageBuffer(data);
            // do not send callback, instead end silently
        } finally {
            // Runs on every exit, including exceptions other than IOException, so the command
            // semaphore is released exactly once per run.
            owner.commandSemaphore.release();
        }
    }
}
