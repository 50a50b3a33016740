/*
 * Loads one review entry and shows it on the review screen. load stores the request and starts the
 * task, and onPreExecute finds the views, marks the activity busy and shows a loading state.
 * decodeImage locates the file, finds the JPEG bytes (the whole file, or a JPEG embedded in a raw
 * file) and decodes them into bitmap with retries. showResult fills in file details and EXIF
 * values, arms the activity's hide timer and starts any item queued meanwhile. The view fields,
 * request, bitmap and exifReader carry state between these phases, and decodeImage's result, 0 for
 * success and 1 for failure, selects what showResult shows.
 */
package eu.chainfire.dslrcontroller;

import android.annotation.SuppressLint;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.os.Build;
import android.os.SystemClock;
import android.view.View;
import android.widget.ImageView;
import android.widget.TextView;

import eu.chainfire.libdslr.LittleEndianInputStream;
import eu.chainfire.libdslr.NativeFilters;
import eu.chainfire.libdslr.NativeJPEG;
import eu.chainfire.libdslr.ParallelAsyncTask;
import eu.chainfire.libdslr.PtpDeviceDetector;
import eu.chainfire.libdslr.StorageItem;

import java.io.BufferedInputStream;
import java.io.FileInputStream;
import java.io.InputStream;
import java.util.Timer;

public class ReviewImageLoader extends ParallelAsyncTask {
    /**
     * Owning review screen. Its busy, selectedItem, pendingItem and hideTimer fields are read and
     * written here, and the timer tasks reach the activity through this field.
     */
    final ReviewActivity activity;

    private TextView filenameView1 = null;
    private TextView filenameView2 = null;
    private TextView resolutionView1 = null;
    private TextView resolutionView2 = null;
    private TextView sizeView1 = null;
    private TextView sizeView2 = null;
    /**
     * Package-private because DecodingStatusUpdater changes its text.
     */
    TextView loadingText = null;
    private ImageView optionsButton = null;
    private ImageView infoImage = null;
    private ImageView playButton = null;
    private View exifBar = null;
    private ReviewImageView imageView = null;
    private ReviewImageHistogram histogramView = null;
    /**
     * Decoded still. The retry loop in decodeImage runs only while it is null, and for movie
     * entries it is recycled and left null.
     */
    private Bitmap bitmap = null;
    /**
     * Entry to show. load sets it before the task starts, and every phase reads it.
     */
    private ReviewEntry request = null;
    /**
     * Built in decodeImage once a stream has opened. While it is null, showResult leaves the EXIF
     * fields blank.
     */
    private ExifParser exifReader = null;

    public ReviewImageLoader(ReviewActivity activity) {
        super();
        this.activity = activity;
    }

    /**
     * Returns 0 when the entry is a movie (nothing is decoded here) or when a bitmap was produced,
     * and 1 otherwise. Entry kinds are tried in a fixed order: movie first, then raw when the
     * entry has no JPEG, else the JPEG.
     */
    @SuppressLint("NewApi")
    protected Integer decodeImage(Integer... params) {
        // Needs a camera connection or local storage, and a request; without them the method
        // returns 1.
        if ((activity.isConnected() || (activity.storage != null)) && (request != null)) {
            // Movie entries show no still, so a held bitmap is recycled and cleared; showResult
            // then passes null to the image and histogram views.
            if ((request.movieMedia != null) || (request.movieFile != null)) {
                if (bitmap != null) {
                    bitmap.recycle();
                    bitmap = null;
                }
            }
            InputStream jpegStream = null;
            // -1 marks data not found; decoding below needs an offset of at least 0 and a length
            // above 0.
            int jpegDataOffset = -1;
            int jpegDataLength = -1;
            // One-slot array handed to transferImage when filtering is on. If slot 0 is non-null
            // afterwards, that bitmap is used and no decode happens.
            Bitmap filterResult[] = new Bitmap[] { null };

            String path = null;
            if ((request.movieMedia != null) || (request.movieFile != null)) {
                if (request.movieMedia != null) {
                    PtpDeviceDetector.log("[MXSTREAMER] MOV ID: " + String.valueOf(request.movieMedia.handle));
                }
                else {
                    StorageItem videoFile = request.movieFile;
                }
                // Returns before the status post and before any ExifParser is built.
                return 0;
            }
            else if ((request.jpegMedia == null) && (request.jpegFile == null)) {
                // Raw-only entry: the path comes from a camera transfer or from the local file,
                // and a null path leaves the offsets at -1.
                if ((request.rawMedia != null) || (request.rawFile != null)) {
                    if (request.rawMedia != null) {
                        path = activity.connection.service.transferImage(request.rawMedia, null);
                    }
                    else if (request.rawFile != null) {
                        path = request.rawFile.filenameLocation;
                    }

                    if (path != null) {
                        try {
                            jpegStream = new BufferedInputStream(new FileInputStream(path));
                        } catch (Exception e) {}

                        // TIFF header
                        int b1 = LittleEndianInputStream.readUnsignedShort(jpegStream);
                        int b2 = LittleEndianInputStream.readUnsignedShort(jpegStream);
                        // ifdOffs counts from the start of the file, which is why the stream is
                        // later reopened and skipped rather than advanced from here.
                        long ifdOffs = LittleEndianInputStream.readUnsignedInt(jpegStream);

                        // raw header: "CR" signature and version
                        int s10 = LittleEndianInputStream.readUnsignedShort(jpegStream);
                        int c1 = LittleEndianInputStream.readUnsignedByte(jpegStream);

                        boolean lookForOffsets = false;
                        // All four checks must match for the IFD to be read. Otherwise no JPEG
                        // offset is found, and the method later closes the stream and returns 1.
                        if (b1 == 0x4949) {
                            if ((b2 == 0x002A) && (s10 == 0x5243) && (c1 == 0x02)) {
                                lookForOffsets = true;

                                // go to main IFD
                                try {
                                    // The header reads moved the stream forward, so a fresh stream
                                    // skipped by ifdOffs lands exactly on the IFD.
                                    jpegStream.close();
                                    jpegStream = new BufferedInputStream(new FileInputStream(path));
                                    jpegStream.skip(ifdOffs);
                                } catch (Exception e) {}
                            }
                        }

                        if (lookForOffsets) {
                            // The IFD opens with its entry count, and each entry is then read as
                            // tag, type, count and value, in that order.
                            int fieldCount = LittleEndianInputStream.readUnsignedShort(jpegStream);

                            boolean foundJPEG = false;
                            long jpegOffset = -1;
                            long jpegLength = -1;
                            for (int i = 0; i < fieldCount; i++) {
                                int id =  LittleEndianInputStream.readUnsignedShort(jpegStream);
                                // type and len are read only to keep the stream aligned on the
                                // next entry; value is taken as the four bytes inline in the
                                // entry.
                                int type = LittleEndianInputStream.readUnsignedShort(jpegStream);
                                long len = LittleEndianInputStream.readUnsignedInt(jpegStream);
                                long value = LittleEndianInputStream.readUnsignedInt(jpegStream);

                                // compression: JPEG
                                if ((id == 0x0103) && (value == 6)) {
                                    foundJPEG = true;
                                }

                                // strip offset
                                if (id == 0x0111) {
                                    // A repeated tag overwrites the earlier value, so the last
                                    // entry wins; the same holds for the byte count below.
                                    jpegOffset = value;
                                }

                                // strip byte count
                                if (id == 0x0117) {
                                    jpegLength = value;
                                }
                            }

                            // All three must appear. A raw file whose IFD lacks any of them keeps
                            // the -1 markers and is not decoded.
                            if ((foundJPEG) && (jpegOffset > -1) && (jpegLength > -1)) {
                                // Values of 2^31 or more turn negative in the int cast, so they
                                // fail the offset and length checks below.
                                jpegDataOffset = (int)jpegOffset;
                                jpegDataLength = (int)jpegLength;
                            }
                        }
                    }
                }
            }
            else {
                if (request.jpegMedia != null) {
                    // Filtered output is requested only when the activity has filtering enabled.
                    path = activity.connection.service.transferImage(request.jpegMedia, activity.isFilterEnabled() ? filterResult : null);
                }
                else if (request.jpegFile != null) {
                    path = request.jpegFile.filenameLocation;
                }

                if (path != null) {
                    // The whole file is the JPEG, so it starts at 0. The length only feeds the
                    // check for a value above 0, so a zero-size entry is not decoded.
                    jpegDataOffset = 0;
                    jpegDataLength = (request.jpegMedia != null) ? (int)request.jpegMedia.sourceSize : (int)request.jpegFile.size;
                    try {
                        jpegStream = new BufferedInputStream(new FileInputStream(path));
                    } catch (Exception e) {}
                }
            }

            if (jpegStream != null) {
                try {
                    // ExifParser reads its own stream of the same file, with a FileStreamReopener
                    // for jumps to absolute positions. The last argument is 2 for data from a raw
                    // file and 1 for a JPEG. A failure leaves exifReader unassigned, and
                    // showResult then skips the EXIF fields.
                    exifReader = new ExifParser(new BufferedInputStream(new FileInputStream(path)), new FileStreamReopener(this, path),
                            ((request.jpegMedia == null) && (request.jpegFile == null)) ? 2 : 1);
                } catch (Exception e) { }
            }

            // The status change goes through the activity's handler instead of setting the
            // TextView directly.
            activity.handler.post(new DecodingStatusUpdater(this));

            if ((request.movieMedia == null) && (request.movieFile == null)) {
                // Only data that passed the offset and length checks is decoded; otherwise the
                // stream is closed below and the method returns 1.
                if ((jpegStream != null) && (jpegDataOffset >= 0) && (jpegDataLength > 0)) {
                    BitmapFactory.Options options = new BitmapFactory.Options();
                    // Decodes at full resolution without density scaling, in 32-bit ARGB.
                    // inPreferQualityOverSpeed exists only from API 10, hence the version check
                    // and the NewApi suppression.
                    options.inScaled = false;
                    options.inDither = true;
                    options.inPreferredConfig = Bitmap.Config.ARGB_8888;
                    if (Build.VERSION.SDK_INT >= 10) {
                        options.inPreferQualityOverSpeed = true;
                    }
                    options.inSampleSize = 1;

                    imageView.ensureBitmap();
                    histogramView.ensureBitmap();

                    // A filtered bitmap from the transfer skips the decode loop entirely.
                    if (filterResult[0] != null) {
                        bitmap = filterResult[0];
                    }

                    // Up to four attempts, each of which reopens the stream at jpegDataOffset
                    // because an earlier attempt has consumed it. An OutOfMemoryError doubles
                    // inSampleSize, so the sizes go 1, 2, 4, 8 and each retry decodes a quarter of
                    // the previous pixels. A decode that returns null without an error retries at
                    // the same size. After the fourth failure bitmap stays null and the method
                    // returns 1.
                    int attempts = 0;

                    while (bitmap == null) {
                        try {
                            try {
                                jpegStream.close();
                                jpegStream = new BufferedInputStream(new FileInputStream(path));
                                jpegStream.skip(jpegDataOffset);
                            } catch (Exception e) {
                            }

                            if (PtpDeviceDetector.debug) PtpDeviceDetector.log("GC_EXPLICIT ReviewActivity.java#2");
                            // Asks for a collection before each attempt to free memory for the
                            // large bitmap allocation.
                            System.gc();
                            // The native decoder runs only at full size and only when its library
                            // is loaded. Once an OutOfMemoryError has raised inSampleSize,
                            // BitmapFactory does the subsampled decode.
                            if ((options.inSampleSize == 1) && (NativeJPEG.jpegLoaded)) {
                                BitmapFactory.Options tempOptions = new BitmapFactory.Options();
                                // A bounds-only pass reads the dimensions without allocating
                                // pixels. Non-positive dimensions mean the data cannot be decoded,
                                // so the loop ends at once without retries.
                                tempOptions.inJustDecodeBounds = true;
                                BitmapFactory.decodeStream(jpegStream, null, tempOptions);
                                if ((tempOptions.outWidth <= 0) || (tempOptions.outHeight <= 0)) {
                                    bitmap = null;
                                    break;
                                }
                                // The bounds pass consumed the stream, so it is reopened at the
                                // JPEG offset again.
                                try {
                                    jpegStream.close();
                                    jpegStream = new BufferedInputStream(new FileInputStream(path));
                                    jpegStream.skip(jpegDataOffset);
                                } catch (Exception e) {
                                }
                                // Allocates the full-size target that the native decoder fills,
                                // using the activity's copyBuffer, and any result other than 1
                                // discards it. If this allocation throws OutOfMemoryError, the
                                // catch halves the size and the next attempt goes to
                                // BitmapFactory.
                                bitmap = Bitmap.createBitmap(tempOptions.outWidth, tempOptions.outHeight, Bitmap.Config.ARGB_8888);
                                int result = NativeJPEG.decodeJPEGStream(bitmap, jpegStream, activity.copyBuffer);
                                if (result != 1) {
                                    bitmap.recycle();
                                    bitmap = null;
                                }
                            } else {
                                bitmap = BitmapFactory.decodeStream(jpegStream, null, options);
                            }
                            if (PtpDeviceDetector.debug) PtpDeviceDetector.log("Image inSampleSize: " + options.inSampleSize);
                            if (bitmap != null) break;
                        } catch (OutOfMemoryError e) {
                            // retry at a lower resolution
                            options.inSampleSize *= 2;
                        }

                        attempts++;
                        if (attempts == 4) break;
                    }

                    try {
                        // Closes the last stream the loop opened, whether or not a bitmap
                        // resulted.
                        jpegStream.close();
                    } catch (Exception e) {
                    }

                    if (bitmap != null) {
                        // Mirroring is applied in place, with one flag per axis, to decoded and
                        // filtered bitmaps alike.
                        if (activity.mirrorX || activity.mirrorY) {
                            NativeFilters.flip(bitmap, activity.mirrorX ? 1 : 0, activity.mirrorY ? 1 : 0);
                        }
                        return 0;
                    }
                } else if (jpegStream != null) {
                    // Nothing to decode, e.g. a raw file without an embedded JPEG, so the stream
                    // is closed here.
                    try {
                        jpegStream.close();
                    } catch (Exception e) {
                    }
                }
            }
        }

        // Reached when the guard fails, when no path or JPEG data was found, or when every decode
        // attempt failed.
        return 1;
    }

    /**
     * Sets request before starting the task because onPreExecute and the later phases read it;
     * decodeImage ignores the empty parameter array.
     */
    public void load(ReviewEntry request) {
        this.request = request;
        executeParallel(new Integer[0]);
    }

    /**
     * Runs with decodeImage's result. Details and EXIF are shown only on 0, and only while a
     * connection or storage is still present. Either way it hides the loading text, shows the
     * empty state when nothing was selected, clears busy and starts any pending item.
     */
    protected void showResult(Integer result) {
        if ((activity.isConnected() || (activity.storage != null)) && (result == 0)) {
            // Set for camera media, which also lets the body serial be recorded below.
            boolean useAVInfos = false;

            // Camera media are checked first (movie, JPEG and raw pair, JPEG, raw), then local
            // files in the same order. A pair fills both detail rows, with the JPEG in the first
            // row and the raw file in the second.
            if (request.movieMedia != null) {
                activity.showAvInfo(
                        filenameView1,
                        resolutionView1,
                        sizeView1,
                        request.movieMedia
                );
                useAVInfos = true;
            }
            else if ((request.jpegMedia != null) && (request.rawMedia != null)) {
                activity.showAvInfo(
                        filenameView1,
                        resolutionView1,
                        sizeView1,
                        request.jpegMedia
                );
                activity.showAvInfo(
                        filenameView2,
                        resolutionView2,
                        sizeView2,
                        request.rawMedia
                );
                useAVInfos = true;
            }
            else if (request.jpegMedia != null) {
                activity.showAvInfo(
                        filenameView1,
                        resolutionView1,
                        sizeView1,
                        request.jpegMedia
                );
                useAVInfos = true;
            }
            else if (request.rawMedia != null) {
                activity.showAvInfo(
                        filenameView1,
                        resolutionView1,
                        sizeView1,
                        request.rawMedia
                );
                useAVInfos = true;
            }
            else if (request.movieFile != null) {
                // A local movie has no bitmap, so -1 replaces the width, the height and the 24
                // that stills pass.
                activity.showImageInfo(
                        filenameView1,
                        resolutionView1,
                        sizeView1,
                        -1,
                        -1,
                        -1,
                        request.movieFile.size,
                        request.movieFile.filenameCamera
                );
            }
            else if ((request.jpegFile != null) && (request.rawFile != null)) {
                // bitmap is non-null here, since result 0 for a non-movie entry only follows a
                // successful decode or a filtered transfer.
                activity.showImageInfo(
                        filenameView1,
                        resolutionView1,
                        sizeView1,
                        bitmap.getWidth(),
                        bitmap.getHeight(),
                        24,
                        request.jpegFile.size,
                        request.jpegFile.filenameCamera
                );
                activity.showImageInfo(
                        filenameView2,
                        resolutionView2,
                        sizeView2,
                        bitmap.getWidth(),
                        bitmap.getHeight(),
                        24,
                        request.rawFile.size,
                        request.rawFile.filenameCamera
                );
            }
            else if (request.jpegFile != null) {
                activity.showImageInfo(
                        filenameView1,
                        resolutionView1,
                        sizeView1,
                        bitmap.getWidth(),
                        bitmap.getHeight(),
                        24,
                        request.jpegFile.size,
                        request.jpegFile.filenameCamera
                );
            }
            else if (request.rawFile != null) {
                activity.showImageInfo(
                        filenameView1,
                        resolutionView1,
                        sizeView1,
                        bitmap.getWidth(),
                        bitmap.getHeight(),
                        24,
                        request.rawFile.size,
                        request.rawFile.filenameCamera
                );
            }

            String make = "";
            String lens = "";
            String timestamp = "";
            String shutter = "";
            String av = "";
            String iso = "";
            String mm = "";

            boolean video = (request.movieMedia != null) || (request.movieFile != null);

            // The options button shows only in followShotMode 0 or 3, the info icon also needs a
            // still, and the play button needs a video. INVISIBLE keeps the play button's space in
            // the layout, while GONE removes the other two.
            optionsButton.setVisibility(((activity.followShotMode == 0) || (activity.followShotMode == 3)) ? View.VISIBLE : View.GONE);
            infoImage.setVisibility((((activity.followShotMode == 0) || (activity.followShotMode == 3)) && (!video)) ? View.VISIBLE : View.GONE);
            playButton.setVisibility(video ? View.VISIBLE : View.INVISIBLE);

            // Set only on success. onPreExecute cleared it, so a failed load keeps it null and
            // triggers the empty state below.
            activity.selectedItem = request;

            // For movies bitmap is null here, which clears both views.
            imageView.setImage(bitmap);
            histogramView.setImage(bitmap);

            if (exifReader != null) {
                ExifTag exifTag;
                String digitized = null;

                timestamp = null;

                // DateTimeOriginal
                exifTag = exifReader.getTag(36867);
                if ((exifTag != null) && (!exifTag.ignored) && exifTag.isAscii) {
                    timestamp = exifTag.stringValue;
                }

                // DateTimeDigitized
                exifTag = exifReader.getTag(36868);
                if ((exifTag != null) && (!exifTag.ignored) && exifTag.isAscii) {
                    digitized = exifTag.stringValue;
                }

                // A non-empty DateTimeDigitized wins; otherwise DateTimeOriginal is kept, and with
                // both missing or empty the field is blank. For example, an original value with an
                // empty digitized value keeps the original.
                if ((digitized != null) && (!digitized.equals(""))) {
                    timestamp = digitized;
                } else if ((timestamp == null) || (timestamp.equals(""))) {
                    timestamp = "";
                }

                // ExposureTime
                exifTag = exifReader.getTag(33434);
                if ((exifTag != null) && (!exifTag.ignored) && exifTag.isRational) {
                    // Whole seconds print plainly (30/1 gives "30") and unit fractions as 1/x
                    // (1/250 gives "1/250"); anything else prints rationalValue with two decimals.
                    if (exifTag.denominator == 1) {
                        shutter = String.format("%d", exifTag.numerator);
                    } else if ((exifTag.numerator == 1) && (exifTag.denominator != 1)) {
                        shutter = String.format("1/%d", exifTag.denominator);
                    } else {
                        shutter = String.format("%.2f", exifTag.rationalValue);
                    }
                }

                // FNumber
                exifTag = exifReader.getTag(33437);
                if ((exifTag != null) && (!exifTag.ignored) && exifTag.isRational) {
                    // One decimal place, so 2.8 gives "f/2.8"; likewise ISO 100 prints "ISO 100"
                    // and a focal length of 50.0 prints "50mm".
                    av = String.format("f/%.1f", exifTag.rationalValue);
                }

                // ISOSpeedRatings
                exifTag = exifReader.getTag(34855);
                if ((exifTag != null) && (!exifTag.ignored) && exifTag.isInteger) {
                    iso = String.format("ISO %d", exifTag.intValue);
                }

                // FocalLength
                exifTag = exifReader.getTag(37386);
                if ((exifTag != null) && (!exifTag.ignored) && exifTag.isRational) {
                    mm = String.format("%.0fmm", exifTag.rationalValue);
                }

                // These two tags fill the camera and lens fields only when the tag is ASCII with a
                // non-null string; otherwise the fields stay empty.
                exifTag = exifReader.getTag(6);
                if ((exifTag != null) && (!exifTag.ignored) && exifTag.isAscii) {
                    if (exifTag.stringValue != null) {
                        make = exifTag.stringValue;
                    }
                }

                exifTag = exifReader.getTag(149);
                if ((exifTag != null) && (!exifTag.ignored) && exifTag.isAscii) {
                    if (exifTag.stringValue != null) {
                        lens = exifTag.stringValue;
                    }
                }

                // Only camera media record the body serial, which goes into a static field of
                // ReviewActivity shared by all its instances.
                if (useAVInfos) {
                    // BodySerialNumber
                    exifTag = exifReader.getTag(42033);
                    if ((exifTag != null) && (!exifTag.ignored) && exifTag.isAscii) {
                        if (exifTag.stringValue != null) {
                            ReviewActivity.lastBodySerial = exifTag.stringValue;
                        }
                    }
                }
            }

            // followShotMode 0 arms a one-shot ImageEnd timer that leaves review after
            // timeoutSeconds (5 gives 5000 ms). It then zeroes timeoutSeconds so later loads do
            // not arm the timer again. A non-null hideTimer also blocks a second timer, and
            // ImageEndRunnable clears it when it fires.
            if (activity.followShotMode == 0) {
                if (activity.timeoutSeconds > 0) {
                    if (activity.hideTimer == null) {
                        activity.hideTimer = new Timer("ImageEnd", false);
                        activity.hideTimer.schedule(new ImageEndTask(this), activity.timeoutSeconds * 1000);
                    }
                }
                activity.timeoutSeconds = 0;
            } else {
                // Other modes restart the idle clock and, if no timer exists, check every 1000 ms
                // after a 1000 ms delay; BlankTimerTask hides the controls once idle time passes
                // timeoutSeconds.
                if (activity.timeoutSeconds > 0) {
                    activity.lastTouchTime = SystemClock.elapsedRealtime();
                    if (activity.hideTimer == null) {
                        activity.hideTimer = new Timer("ImageBlank", false);
                        activity.hideTimer.schedule(new BlankTimerTask(this), 1000, 1000);
                    }
                }
            }

            ((TextView)activity.findViewById(R.id.exif_timestamp)).setText(timestamp);
            ((TextView)activity.findViewById(R.id.exif_shutter)).setText(shutter);
            ((TextView)activity.findViewById(R.id.exif_aperture)).setText(av);
            ((TextView)activity.findViewById(R.id.exif_iso)).setText(iso);
            ((TextView)activity.findViewById(R.id.exif_mm)).setText(mm);
            ((TextView)activity.findViewById(R.id.exif_camera)).setText(make);
            ((TextView)activity.findViewById(R.id.exif_lens)).setText(lens);

            // The second argument is true for stills and false for movies.
            activity.setReviewInfo(activity.reviewInfo, (request.movieMedia == null) && (request.movieFile == null));
        }

        // Hidden after failures too, so the loading message does not stay up after a failed load.
        loadingText.setVisibility(View.INVISIBLE);

        // With no selection after a failure or a lost connection, both views are cleared and the
        // activity shows its empty state.
        if (activity.selectedItem == null) {
            imageView.setImage(null);
            histogramView.setImage(null);
            activity.refreshEmptyState();
        }

        // busy drops first. pendingItem is cleared before showItem so that an item stored again
        // during that call is not wiped.
        activity.busy = false;
        if (activity.pendingItem != null) {
            ReviewEntry item = activity.pendingItem;
            activity.pendingItem = null;
            activity.showItem(item);
        }
    }

    @Override
    protected Object doInBackground(Object... params) {
        // Bridges the untyped task entry point to decodeImage, whose 0 or 1 result reaches
        // onPostExecute.
        return decodeImage((Integer[]) params);
    }

    @Override
    protected void onPostExecute(Object result) {
        showResult((Integer) result);
    }

    @Override
    protected void onPreExecute() {
        // Marks the activity busy before anything else; showResult clears it at the end.
        activity.busy = true;

        filenameView1 = (TextView)activity.findViewById(R.id.detail_filename_1);
        filenameView2 = (TextView)activity.findViewById(R.id.detail_filename_2);
        resolutionView1 = (TextView)activity.findViewById(R.id.detail_resolution_1);
        resolutionView2 = (TextView)activity.findViewById(R.id.detail_resolution_2);
        sizeView1 = (TextView)activity.findViewById(R.id.detail_size_1);
        sizeView2 = (TextView)activity.findViewById(R.id.detail_size_2);
        loadingText = (TextView)activity.findViewById(R.id.text_loading);
        optionsButton = (ImageView)activity.findViewById(R.id.image_options);
        infoImage = (ImageView)activity.findViewById(R.id.info_image);
        playButton = (ImageView)activity.findViewById(R.id.btn_play_video);
        exifBar = activity.findViewById(R.id.exif_bar);
        imageView = (ReviewImageView)activity.findViewById(R.id.view_image);
        histogramView = (ReviewImageHistogram)activity.findViewById(R.id.histogram_image);
        // The views are found first, as showResult uses them after an early return too.
        if (!(activity.isConnected() || (activity.storage != null))) {
            return;
        }

        // When keepPreviousImage is true, the old picture stays on screen while the new one loads.
        if (!activity.keepPreviousImage()) {
            imageView.setImage(null);
            histogramView.setImage(null);
        }

        // Cleared here and set again only by a successful showResult.
        activity.selectedItem = null;

        // Only views that are VISIBLE become INVISIBLE, so a view that is GONE stays GONE.
        if (optionsButton.getVisibility() == View.VISIBLE) {
            optionsButton.setVisibility(View.INVISIBLE);
        }
        if (infoImage.getVisibility() == View.VISIBLE) {
            infoImage.setVisibility(View.INVISIBLE);
        }
        if (playButton.getVisibility() == View.VISIBLE) {
            playButton.setVisibility(View.INVISIBLE);
        }
        if (histogramView.getVisibility() == View.VISIBLE) {
            histogramView.setVisibility(View.INVISIBLE);
        }
        if (exifBar.getVisibility() == View.VISIBLE) {
            exifBar.setVisibility(View.INVISIBLE);
        }

        loadingText.setText("Loading ...");
        loadingText.setVisibility(View.VISIBLE);
        // Both detail rows are cleared, since a single-file entry fills only the first.
        activity.clearInfo(filenameView1, resolutionView1, sizeView1);
        activity.clearInfo(filenameView2, resolutionView2, sizeView2);
        // For followShotMode values other than 0, the controls are shown and the idle clock
        // restarts so BlankTimerTask counts from this load.
        if (activity.followShotMode != 0) {
            activity.controlsVisible = true;
            activity.lastTouchTime = SystemClock.elapsedRealtime();
            activity.findViewById(R.id.review_container).setVisibility(View.VISIBLE);
        }

        activity.adapter.setCurrentItem(request);
    }
}
