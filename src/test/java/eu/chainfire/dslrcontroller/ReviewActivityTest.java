/*
 * Robolectric tests drive ReviewActivity against a CameraStub that is started before each test and
 * stopped after it, with the PTPService set up by LiveViewActivityTest.prepare. Each test launches
 * the screen through launch or launchAll. It then steers the screen by calling its click handlers,
 * dispatching touch events and picking dialog items. After each step it calls waitFor, which runs
 * the main looper in step with real time until a condition holds, because listing, thumbnails,
 * transfers and deletes finish off the main thread. addToCard and cr2 put extra files on the
 * stub's card and must run before the launch that lists them.
 */
package eu.chainfire.dslrcontroller;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.AlertDialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.pm.PackageInfo;
import android.graphics.drawable.Drawable;
import android.net.Uri;
import android.os.Looper;
import android.os.SystemClock;
import android.preference.PreferenceManager;
import android.view.MotionEvent;
import android.view.View;
import android.widget.ImageView;
import android.widget.ListAdapter;
import android.widget.TextView;

import camerastub.CameraStub;

import eu.chainfire.libdslr.CameraSessionThread;
import eu.chainfire.libdslr.PTPService;

import java.io.File;
import java.io.InputStream;
import java.lang.reflect.Constructor;
import java.lang.reflect.Field;
import java.net.HttpURLConnection;
import java.net.URL;
import java.nio.ByteBuffer;
import java.nio.ByteOrder;
import java.nio.file.Files;
import java.nio.file.Paths;
import java.time.Duration;
import java.util.List;
import java.util.function.BooleanSupplier;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowBitmapFactory;

/** ReviewActivity started from its launch intent, connected to the camera stand-in. */
@RunWith(RobolectricTestRunner.class)
public class ReviewActivityTest {
    private CameraStub camera;
    private PTPService service;
    /**
     * Replaced by every launch; activity always holds the screen of the latest controller, which
     * all helpers read.
     */
    private ActivityController<ReviewActivity> controller;
    private ReviewActivity activity;

    @Before
    public void setUp() throws Exception {
        // A fresh CameraStub for each test, so files captured, added or deleted by one test never
        // reach the next.
        camera = CameraStub.start();
        service = LiveViewActivityTest.prepare();
    }

    @After
    public void tearDown() {
        // Null when a test failed before launching, so the guard keeps tear-down from throwing and
        // hiding the real failure.
        if (controller != null) controller.pause().stop().destroy();
        // Ends every session thread the service holds before the stub goes away.
        for (CameraSessionThread t : service.getThreads()) t.stopSession(true);
        camera.stop();
    }

    private ReviewActivity launch(Intent intent) {
        // Destroys the previous screen first, so only one ReviewActivity is live; the follow-shot
        // test depends on the closed screen no longer getting camera events.
        if (controller != null) controller.pause().stop().destroy();
        controller = Robolectric.buildActivity(ReviewActivity.class, intent).setup();
        activity = controller.get();
        return activity;
    }

    /** Launched as the other screens launch it, loading the card's whole listing. */
    private ReviewActivity launchAll(int entries) throws Exception {
        launch(ReviewActivity.createLaunchIntent(0, false, true, 0, null, null));
        // A matching count alone is not enough: the load task must be done and busy cleared, or
        // the selected entry may still be loading when the test goes on.
        waitFor("card listed", () -> (activity.adapter.getCount() == entries) && activity.loadTask.isDone() && !activity.busy);
        return activity;
    }

    /** Runs the main looper, its clock kept in step with real time (the session polls by it), until done. */
    private void waitFor(String what, BooleanSupplier done) throws Exception {
        // A 20-second budget; on timeout the assertion fails with the label of the awaited
        // condition.
        long end = System.currentTimeMillis() + 20000;
        while (!done.getAsBoolean()) {
            assertTrue("timed out: " + what, System.currentTimeMillis() < end);
            // Moving the looper's clock by the same 20 ms as the sleep keeps delayed posts and
            // polling timers in step with the time that really passes.
            shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(20));
            Thread.sleep(20);
        }
    }

    private ReviewEntry entry(String name) {
        // Matches by the end of the key and returns the first such entry in adapter order, or
        // null, so with two IMG_0001.JPG files only the first is found.
        for (ReviewEntry e : activity.adapter.getAllItems()) if (e.key.endsWith(name)) return e;
        return null;
    }

    /** Taps the entry's thumbnail (android:onClick="onImageClick") and waits until it is loaded. */
    private void tap(String name) throws Exception {
        // A throwaway view that carries the entry in its tag, as the tapped thumbnail would, since
        // the handler is given only the view.
        ImageView thumb = new ImageView(activity);
        thumb.setTag(entry(name));
        activity.onImageClick(thumb);
        // Runs what the click posted before the wait checks busy.
        shadowOf(Looper.getMainLooper()).idle();
        waitFor(name + " loaded", () -> !activity.busy);
    }

    private void show(String name) throws Exception {
        tap(name);
        assertSame(entry(name), activity.selectedItem);
    }

    /** Opens the options (android:onClick="onOptionsClick") and picks the item with this label. */
    private void option(String label) {
        // Clicking the options button opens the list dialog, which is then the latest alert
        // dialog.
        activity.findViewById(R.id.image_options).performClick();
        AlertDialog d = ShadowAlertDialog.getLatestAlertDialog();
        ListAdapter items = d.getListView().getAdapter();
        for (int i = 0; i < items.getCount(); i++) {
            // A prefix match, so the item text may run past the label, and the first item that
            // matches wins.
            if (items.getItem(i).toString().startsWith(label)) {
                shadowOf(d).clickOnItem(i);
                return;
            }
        }
        // Fails the test when the dialog lacks the option, for example when nothing is selected.
        throw new AssertionError("no option " + label);
    }

    private static void press(int button) {
        // Clicks the button of whatever alert dialog opened last, then idles so the work the click
        // posted runs before the caller goes on.
        ShadowAlertDialog.getLatestAlertDialog().getButton(button).performClick();
        shadowOf(Looper.getMainLooper()).idle();
    }

    private String text(int id) {
        return ((TextView)activity.findViewById(id)).getText().toString();
    }

    @Test
    public void browsesCardViewsImageWithExifHistogramBlinkAndSwipes() throws Exception {
        launchAll(3);
        // a JPEG is an image entry, the movie a movie entry
        assertNotNull(entry("IMG_0001").jpegMedia);
        assertNull(entry("IMG_0001").movieMedia);
        assertNotNull(entry("MVI_0003").movieMedia);
        // Thumbnails load asynchronously, one cache entry per listed file, three here.
        waitFor("thumbnails", () -> activity.adapter.bitmapCache.size() == 3);

        show("IMG_0001");
        assertEquals("IMG_0001.JPG", text(R.id.detail_filename_1));
        assertEquals("640x424x24", text(R.id.detail_resolution_1));
        assertEquals("ISO 100", text(R.id.exif_iso));
        assertEquals("f/5.7", text(R.id.exif_aperture));
        assertEquals("1", text(R.id.exif_shutter));
        assertEquals("50mm", text(R.id.exif_mm));

        // touching the info button shows EXIF bar and histogram; clipped highlights blink
        View info = activity.findViewById(R.id.info_image);
        // Only a down event is sent, and the checks follow at once, so the bar and histogram show
        // while the button is held.
        info.dispatchTouchEvent(MotionEvent.obtain(0, 0, MotionEvent.ACTION_DOWN, 1, 1, 0));
        assertEquals(View.VISIBLE, activity.findViewById(R.id.exif_bar).getVisibility());
        assertEquals(View.VISIBLE, activity.findViewById(R.id.histogram_image).getVisibility());
        waitFor("histogram drawn", () -> ((ImageView)activity.findViewById(R.id.histogram_image)).getDrawable() != null);
        ReviewImageView image = (ReviewImageView)activity.findViewById(R.id.view_image);
        // Waiting for the filter to turn on and then off again shows that it toggles rather than
        // staying set.
        waitFor("highlights marked", image::getExposureFilter);
        waitFor("and unmarked again", () -> !image.getExposureFilter());

        // swiping from left to right goes to the entry above (the list is newest first)
        long t = SystemClock.uptimeMillis();
        // Down at x=10 and up at width-10 on the same row gives a left-to-right swipe, which moves
        // to IMG_0002 because the list runs newest first.
        image.dispatchTouchEvent(MotionEvent.obtain(t, t, MotionEvent.ACTION_DOWN, 10, 100, 0));
        image.dispatchTouchEvent(MotionEvent.obtain(t, t, MotionEvent.ACTION_UP, image.getWidth() - 10, 100, 0));
        waitFor("previous entry", () -> !activity.busy && (activity.selectedItem == entry("IMG_0002")));
    }

    @Test
    public void transfersOneAndSeveralThenBrowsesPhoneStorage() throws Exception {
        launchAll(3);
        show("IMG_0001");
        option("Transfer to local storage");
        // transferTask returns to null when a transfer finishes.
        waitFor("one transferred", () -> activity.transferTask == null);
        option("Transfer multiple");
        // The first positive button chooses all items; a type dialog follows, where item 2 is the
        // movie type and JPEG is already checked.
        press(DialogInterface.BUTTON_POSITIVE);                     // all items
        shadowOf(ShadowAlertDialog.getLatestAlertDialog()).clickOnItem(2);   // JPEG is checked, add Movie
        press(DialogInterface.BUTTON_POSITIVE);
        waitFor("all transferred", () -> activity.transferTask == null);

        // the location picker lists the camera and the phone's storage and reopens the screen there
        option("Current location");
        // Item 1 is the phone storage; choosing it finishes this screen and starts a new one,
        // whose intent is launched next.
        shadowOf(ShadowAlertDialog.getLatestAlertDialog()).clickOnItem(1);
        Intent there = shadowOf(activity).getNextStartedActivity();
        assertTrue(activity.isFinishing());
        launch(there);
        waitFor("phone storage listed", () -> (activity.adapter.getCount() == 3) && !activity.busy && activity.loadTask.isDone());
        assertNotNull(activity.storage);
        assertNotNull(entry("MVI_0003").movieFile);
        // a movie whose thumbnail file does not decode stops no other thumbnail
        Files.write(Paths.get(entry("MVI_0003").movieFile.filenameLocationThumb), new byte[] { 1, 2, 3 });
        thumbnailAfter(entry("MVI_0003"), entry("IMG_0002"));
        show("IMG_0002");
        assertEquals("IMG_0002.JPG", text(R.id.detail_filename_1));
        assertEquals("640x424x24", text(R.id.detail_resolution_1));
        assertEquals("f/5.7", text(R.id.exif_aperture));

        // deleting on the phone removes the file, the camera keeps its image
        String file = entry("IMG_0002").jpegFile.filenameLocation;
        option("Delete");
        press(DialogInterface.BUTTON_POSITIVE);
        waitFor("deleted", () -> activity.adapter.getCount() == 2);
        // The local file is gone while the card still holds all three objects.
        assertFalse(new File(file).exists());
        assertEquals(3, camera.objects().size());
    }

    /** Asks for the first entry's thumbnail with the second's queued behind it, and waits until the second shows. */
    private void thumbnailAfter(ReviewEntry first, ReviewEntry then) throws Exception {
        // With invalid data disallowed, the shadow decoder returns null for the bad thumbnail
        // instead of a bitmap.
        ShadowBitmapFactory.setAllowInvalidImageData(false);   // undecodable data gives null, as on a phone
        ImageView shown = thumbOf(then);
        // Emptying the cache makes both requests really load.
        activity.adapter.bitmapCache.clear();
        // Holding the queue's lock while queuing both keeps the loader from taking then before
        // first sits in front of it; the view for first is thrown away.
        synchronized (activity.adapter.pendingRequests) {
            activity.adapter.loadThumbnail(then, shown);
            activity.adapter.loadThumbnail(first, thumbOf(first));   // to the front of the queue
        }
        Drawable loading = shown.getDrawable();
        // The drawable changing from the one present before the requests shows that the
        // undecodable thumbnail did not stop the queue.
        waitFor(then.key + " after " + first.key, () -> shown.getDrawable() != loading);
    }

    @Test
    public void sameNamedImageAndUndecodableMovieThumbnailAreListed() throws Exception {
        // a second IMG_0001.JPG (as from another folder) and a movie whose thumbnail does not decode
        addToCard(3, 13, "IMG_0001.JPG", camera.objects().get(1).data, camera.objects().get(1).thumb);
        addToCard(4, 14, "MVI_0014.MOV", camera.objects().get(2).data, new byte[] { 1, 2, 3 });
        launchAll(5);
        thumbnailAfter(entry("MVI_0014"), entry("IMG_0002"));
    }

    @Test
    public void tappingAnImageAfterTheCameraIsGoneKeepsTheShownOne() throws Exception {
        launchAll(3);
        ReviewEntry shown = activity.selectedItem;
        camera.stop();
        // Waits until the screen notices the lost camera, so the tap meets a disconnected session.
        waitFor("disconnected", () -> !activity.isConnected());
        tap("IMG_0001");
        assertSame(shown, activity.selectedItem);
    }

    @Test
    public void deletesOneAndSeveralOnTheCamera() throws Exception {
        launchAll(3);
        show("IMG_0001");
        option("Delete");
        press(DialogInterface.BUTTON_POSITIVE);
        // Both the card and the adapter must shrink; the adapter alone could drop the entry before
        // the camera does.
        waitFor("one deleted", () -> (camera.objects().size() == 2) && (activity.adapter.getCount() == 2));
        waitFor("next shown", () -> !activity.busy && (activity.selectedItem == entry("IMG_0002")));

        // selecting none deletes nothing and leaves the selection mode
        option("Delete multiple");
        // The neutral button enters the selection mode instead of deleting at once.
        press(DialogInterface.BUTTON_NEUTRAL);                      // select items
        assertEquals(ReviewMode.DELETE, activity.adapter.getMode());
        // The shown item starts selected, so this tap deselects it and leaves nothing selected.
        activity.onImageClick(thumbOf(activity.selectedItem));      // the shown item starts selected
        // Cleared so that a dialog left from before cannot pass for one opened by the next click.
        ShadowAlertDialog.reset();
        activity.findViewById(R.id.image_options).performClick();
        assertNull(ShadowAlertDialog.getLatestAlertDialog());
        assertEquals(ReviewMode.NONE, activity.adapter.getMode());

        option("Delete multiple");
        press(DialogInterface.BUTTON_NEUTRAL);
        // Selects the movie as well as the shown IMG_0002; the options click then goes straight to
        // the confirm dialog, and emptying the card finishes the screen.
        activity.onImageClick(thumbOf(entry("MVI_0003")));
        activity.findViewById(R.id.image_options).performClick();
        press(DialogInterface.BUTTON_POSITIVE);
        waitFor("all deleted, review left", () -> camera.objects().isEmpty() && activity.isFinishing());
    }

    private ImageView thumbOf(ReviewEntry e) {
        ImageView thumb = new ImageView(activity);
        thumb.setTag(e);
        return thumb;
    }

    @Test
    public void sharesTheShownJpeg() throws Exception {
        launchAll(3);
        show("IMG_0002");
        option("Share image");
        Intent chooser = shadowOf(activity).getNextStartedActivity();
        assertEquals(Intent.ACTION_CHOOSER, chooser.getAction());
        Intent send = chooser.getParcelableExtra(Intent.EXTRA_INTENT);
        assertEquals(Intent.ACTION_SEND, send.getAction());
        assertEquals("image/jpeg", send.getType());
        File shared = new File(((Uri)send.getParcelableExtra(Intent.EXTRA_STREAM)).getPath());
        // The shared file has the same length as the data of card object 1, the shown IMG_0002.
        assertEquals(camera.objects().get(1).data.length, shared.length());
    }

    @Test
    public void playsMovieThroughStreamServerOrOffersThePlayer() throws Exception {
        launchAll(3);
        // The newest entry comes first, so the movie is selected on launch and the play button
        // shows.
        assertSame(entry("MVI_0003"), activity.selectedItem);        // the newest, a movie
        View play = activity.findViewById(R.id.btn_play_video);
        assertEquals(View.VISIBLE, play.getVisibility());

        // without MX Player the store page is offered
        play.performClick();
        // With the player package absent, the positive button opens the store page for it.
        press(DialogInterface.BUTTON_POSITIVE);
        assertEquals("market://details?id=com.mxtech.videoplayer.ad", shadowOf(activity).getNextStartedActivity().getDataString());

        PackageInfo mx = new PackageInfo();
        mx.packageName = "com.mxtech.videoplayer.ad";
        // Once that package is installed, the same click starts the player directly with a stream
        // URL.
        shadowOf(activity.getPackageManager()).installPackage(mx);
        play.performClick();
        Intent player = shadowOf(activity).getNextStartedActivity();
        assertEquals("com.mxtech.videoplayer.ad", player.getPackage());
        assertEquals("video/quicktime", player.getType());
        assertEquals("MVI_0003.MOV", player.getStringExtra("title"));
        HttpURLConnection http = (HttpURLConnection)new URL(player.getDataString()).openConnection();
        try (InputStream in = http.getInputStream()) {
            // The bytes served at the intent's data URL equal the movie's data on the card.
            assertArrayEquals(camera.objects().get(2).data, in.readAllBytes());
        }
    }

    @Test
    public void followShotShowsEachNewShotAndReturns() throws Exception {
        // Stored as a string of seconds; 30 here, so idling 31 seconds below passes it.
        PreferenceManager.getDefaultSharedPreferences(RuntimeEnvironment.getApplication()).edit().putString("followshot_timeout", "30").commit();
        Intent back = new Intent("back");
        launch(ReviewActivity.createLaunchIntent(0, false, true, 1, null, back));
        waitFor("waiting for shots", () -> text(R.id.detail_filename_1).equals("Waiting for new files ..."));
        assertEquals(0, activity.adapter.getCount());

        // The capture adds IMG_0004.JPG, which the waiting screen shows with its details hidden.
        camera.capture();
        waitFor("new shot shown", () -> !activity.busy && (activity.selectedItem != null));
        assertEquals("IMG_0004.JPG", activity.selectedItem.jpegMedia.fileName);
        assertEquals(View.GONE, activity.findViewById(R.id.image_details).getVisibility());

        // idle past the follow-shot timeout hides the controls
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(31));
        waitFor("controls hidden", () -> activity.findViewById(R.id.review_container).getVisibility() == View.INVISIBLE);

        activity.onBackPressed();
        // Back starts exactly the intent given at launch, the same instance, and finishes the
        // screen.
        assertSame(back, shadowOf(activity).getNextStartedActivity());
        assertTrue(activity.isFinishing());

        // the closed screen gets no more camera events: the next shot shows only in the new one
        launch(ReviewActivity.createLaunchIntent(0, false, true, 1, null, back));
        waitFor("connected again", () -> activity.isConnected() && (activity.loadTask != null) && activity.loadTask.isDone() && !activity.busy);
        camera.capture();
        waitFor("next shot shown", () -> !activity.busy && (activity.selectedItem != null) && activity.selectedItem.jpegMedia.fileName.equals("IMG_0005.JPG"));
    }

    @Test
    public void rawShowsItsEmbeddedJpegAndFailuresLeaveNothingSelected() throws Exception {
        // Object 0's thumbnail serves as the JPEG inside both RAW files and as their thumbnail.
        byte[] jpeg = camera.objects().get(0).thumb;
        // A valid CR2 at index 3, one without the CR2 mark at index 4, and at index 0 a copy of
        // object 0's JPEG, whose download is made to fail below; six entries in all.
        addToCard(3, 10, "IMG_0010.CR2", cr2(jpeg, true), jpeg);
        addToCard(4, 11, "IMG_0011.CR2", cr2(jpeg, false), jpeg);
        addToCard(0, 12, "IMG_0012.JPG", camera.objects().get(0).data, jpeg);
        launchAll(6);
        show("IMG_0010");
        assertEquals("IMG_0010.CR2", text(R.id.detail_filename_1));
        // The shown image is the decoded embedded JPEG, 160 pixels wide, not the RAW data.
        assertEquals(160, ((ReviewImageView)activity.findViewById(R.id.view_image)).image.getWidth());

        // a RAW without the CR2 header has no image to show
        tap("IMG_0011");
        assertNull(activity.selectedItem);
        assertNull(((ReviewImageView)activity.findViewById(R.id.view_image)).image);

        // a failed download likewise; with nothing selected the options offer no item actions
        camera.busyFor(1);
        tap("IMG_0012");
        assertNull(activity.selectedItem);
        activity.findViewById(R.id.image_options).performClick();
        // With nothing selected only two items remain, the location picker and delete multiple.
        assertEquals(2, ShadowAlertDialog.getLatestAlertDialog().getListView().getAdapter().getCount());   // location, delete multiple
    }

    /** Puts a file on the stand-in's card (it makes only JPEGs and movies itself). */
    private void addToCard(int at, int handle, String name, byte[] data, byte[] thumb) throws Exception {
        // Reflection reaches the constructor and the private card list; the format code is picked
        // by file extension, and 0x3801 is the PTP code for EXIF/JPEG.
        Constructor<CameraStub.StubObject> c = CameraStub.StubObject.class.getDeclaredConstructor(int.class, String.class, int.class, byte[].class, byte[].class, int.class, int.class);
        c.setAccessible(true);
        Field card = CameraStub.class.getDeclaredField("card");
        card.setAccessible(true);
        ((List<CameraStub.StubObject>)card.get(camera)).add(at, c.newInstance(handle, name, name.endsWith(".CR2") ? 0xB103 : name.endsWith(".MOV") ? 0xB982 : 0x3801, data, thumb, 160, 106));
    }

    /** A CR2 (TIFF "II", "CR" version 2) whose first IFD points at an embedded JPEG; without the CR2 mark if not valid. */
    private static byte[] cr2(byte[] jpeg, boolean valid) {
        // Header 8 bytes + CR mark 4 + zero int 4 = 16, where the IFD starts; 2 bytes of count + 3
        // entries of 12 + 4 bytes next offset = 58, the JPEG's offset.
        ByteBuffer b = ByteBuffer.allocate(58 + jpeg.length).order(ByteOrder.LITTLE_ENDIAN);
        // Little-endian TIFF magic 42 and the first IFD at offset 16; an invalid file gets four
        // zero bytes where the CR mark belongs.
        b.put(new byte[] { 'I', 'I', 42, 0 }).putInt(16).put(valid ? new byte[] { 'C', 'R', 2, 0 } : new byte[4]).putInt(0);
        b.putShort((short)3);
        // TIFF entries: Compression (SHORT) 6, StripOffsets (LONG) 58, and StripByteCounts (LONG)
        // equal to the JPEG length, so the first IFD points at the embedded JPEG.
        b.putShort((short)0x0103).putShort((short)3).putInt(1).putInt(6);
        b.putShort((short)0x0111).putShort((short)4).putInt(1).putInt(58);
        b.putShort((short)0x0117).putShort((short)4).putInt(1).putInt(jpeg.length);
        // A next-IFD offset of zero ends the chain, and the JPEG follows at offset 58.
        b.putInt(0).put(jpeg);
        return b.array();
    }
}
