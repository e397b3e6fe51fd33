package com.qualafen.petcheck;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.AlertDialog;
import android.app.Application;
import android.content.ContentProvider;
import android.content.ContentValues;
import android.content.DialogInterface;
import android.content.Intent;
import android.database.Cursor;
import android.net.Uri;
import android.os.Bundle;
import android.os.Looper;
import android.provider.MediaStore;
import android.view.View;
import android.widget.EditText;
import android.widget.TableLayout;
import android.widget.TextView;

import com.google.gson.JsonObject;
import com.qualafen.petcheck.db.DatabaseWrapper;
import com.qualafen.petcheck.gpstracker.GPSTrackingService;
import com.qualafen.petcheck.model.PCLocation;
import com.qualafen.petcheck.model.Walk;

import java.awt.image.BufferedImage;
import java.io.File;
import java.io.IOException;
import java.util.ArrayList;
import java.util.List;

import javax.imageio.ImageIO;

import org.joda.time.DateTimeUtils;
import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.annotation.GraphicsMode;
import org.robolectric.shadows.ShadowAlertDialog;

/** Native graphics, so the photo screen can decode the photo files it shows. */
@GraphicsMode(GraphicsMode.Mode.NATIVE)
public class EndWalkTest extends PetCheckTest {

    /**
     * The same application the screens, services and database wrapper use in these tests.
     */
    private final Application app = RuntimeEnvironment.getApplication();

    /** The media scanner, which gets a camera request's file (target SDK 19), keeps its file uri. */
    public static class MediaScanner extends ContentProvider {
        @Override
        public Bundle call(String method, String path, Bundle extras) {
            // Answers a scan call with a file uri built from the given path.
            Bundle out = new Bundle();
            out.putParcelable(Intent.EXTRA_STREAM, Uri.fromFile(new File(path)));
            return out;
        }

        /**
         * The other ContentProvider methods return empty results; only call is used here.
         */
        public boolean onCreate() { return true; }
        public Cursor query(Uri u, String[] p, String s, String[] a, String o) { return null; }
        public String getType(Uri u) { return null; }
        public Uri insert(Uri u, ContentValues v) { return null; }
        public int delete(Uri u, String s, String[] a) { return 0; }
        public int update(Uri u, ContentValues v, String s, String[] a) { return 0; }
    }

    @Before
    public void installMediaScanner() {
        // Registered before each test under MediaStore's authority, so camera requests reach it.
        Robolectric.setupContentProvider(MediaScanner.class, MediaStore.AUTHORITY);
    }

    /** Sam started walk 1004 forty minutes ago from the start screen; it has had one fix. */
    private WalkDetailActivity startedWalk() {
        // Joda's clock runs forty minutes behind while the walk starts, so its recorded start time
        // is that far back.
        DateTimeUtils.setCurrentMillisOffset(-40 * 60000);
        StartWalkActivity starting = startScreen(1004);
        starting.findViewById(R.id.start_walk_button).performClick();
        runApp();
        // Restores the real clock before the fix, so only the start lies in the past.
        DateTimeUtils.setCurrentMillisSystem();
        // One location fix for the running walk.
        fix(39.78, 10);
        return next(starting, WalkDetailActivity.class);
    }

    private static String screen(Intent intent) {
        // E.g. ".SubmitWalkActivity" for an activity in the app's package; classes in subpackages
        // keep their path, as ".api.ApiService".
        return intent.getComponent().getShortClassName();
    }

    private ActivityController<SubmitWalkActivity> endedWalk() {
        WalkDetailActivity detail = startedWalk();
        shadowOf(detail).clickMenuItem(R.id.action_bar_code_scanner);
        scan(detail, "PC-201-BAKER");
        // Builds the submit screen from the intent the scan started, so it gets the walk and
        // offline flag as sent.
        return Robolectric.buildActivity(SubmitWalkActivity.class, shadowOf(detail).getNextStartedActivity()).setup();
    }

    @Test
    public void scanningTheWalksOwnCodeEndsIt() {
        WalkDetailActivity detail = startedWalk();
        // The tracking service started with the walk, fetched so its stop can be checked.
        GPSTrackingService tracking = (GPSTrackingService) services.get(GPSTrackingService.class).get();
        shadowOf(detail).clickMenuItem(R.id.action_bar_code_scanner);
        scan(detail, "PC-201-BAKER");

        // The server has an end time, so the end call went out online.
        assertTrue(server.walk(1004).has("walk_end_time"));
        assertTrue(DatabaseWrapper.getInstance(app).getWalk(1004).has_ended);
        // Two positions are stored locally for the walk until submission sends them.
        assertEquals(2, PCLocation.getCachedLocations(app, 1004).size());
        // The service stops itself when the walk ends.
        assertTrue(shadowOf(tracking).isStoppedBySelf());
        Intent submit = shadowOf(detail).getNextStartedActivity();
        assertEquals(".SubmitWalkActivity", screen(submit));
        assertEquals(1004, ((Walk) submit.getSerializableExtra(SubmitWalkActivity.WALK)).walk_id);
        // Defaults to true, so a missing extra fails too.
        assertFalse(submit.getBooleanExtra(SubmitWalkActivity.IS_OFFLINE, true));
    }

    @Test
    public void anotherCustomersCodeLeavesTheWalkInProcess() {
        WalkDetailActivity detail = startedWalk();
        shadowOf(detail).clickMenuItem(R.id.action_bar_code_scanner);
        scan(detail, "PC-202-DIAZ");

        // A code from another walk gets this message and nothing else changes.
        assertEquals("This QR code does not belong to this appointment",
                shadowOf(ShadowAlertDialog.getLatestAlertDialog()).getMessage().toString());
        assertFalse(server.walk(1004).has("walk_end_time"));
        assertFalse(DatabaseWrapper.getInstance(app).getWalk(1004).has_ended);
        // No screen is started.
        assertNull(shadowOf(detail).getNextStartedActivity());
    }

    @Test
    public void aDrawerScanOfTheCodeEndsTheWalkInProcess() {
        startedWalk();
        CalendarActivity calendar = calendar();
        // Scanning from the drawer, not from the walk's screen, still finds the running walk by
        // its code.
        drawer(calendar, "SCAN IN");
        scan(calendar, "PC-201-BAKER");
        assertTrue(server.walk(1004).has("walk_end_time"));
        assertEquals(".SubmitWalkActivity", screen(shadowOf(calendar).getNextStartedActivity()));
    }

    /** From the camera action, the camera app answers each request with a photo file. */
    private SubmitWalkActivity takePhotos(ActivityController<SubmitWalkActivity> submitting) throws IOException {
        SubmitWalkActivity submit = submitting.get();
        shadowOf(submit).clickMenuItem(R.id.action_camera);
        submitting.pause();
        AddPhotosActivity photos = Robolectric.buildActivity(AddPhotosActivity.class,
                shadowOf(submit).getNextStartedActivity()).setup().get();
        // Two photos, so the third photo slot stays empty.
        for (int i = 0; i < 2; i++) {
            photos.findViewById(R.id.take_photo_button).performClick();
            Intent camera = shadowOf(photos).getNextStartedActivity();
            assertEquals(MediaStore.ACTION_IMAGE_CAPTURE, camera.getAction());
            // The camera app writes to the file the request named.
            Uri output = camera.getParcelableExtra(MediaStore.EXTRA_OUTPUT);
            // Widths 4 and 5 pixels, so the two files differ in content.
            ImageIO.write(new BufferedImage(4 + i, 4, BufferedImage.TYPE_INT_RGB), "jpg", new File(output.getPath()));
            // RESULT_OK tells the photo screen the file is ready.
            shadowOf(photos).receiveResult(camera, Activity.RESULT_OK, new Intent());
        }
        photos.findViewById(R.id.done_button).performClick();
        // Resumed after the photo screen is done, as when returning to it.
        submitting.resume();
        return submit;
    }

    @Test
    public void photosTakenAreKeptOnTheWalk() throws IOException {
        takePhotos(endedWalk());
        Walk walk = DatabaseWrapper.getInstance(app).getWalk(1004);
        // Both paths point to existing files, and the two differ.
        assertTrue(new File(walk.local_dog_photo_1).exists());
        assertTrue(new File(walk.local_dog_photo_2).exists());
        assertNotEquals(walk.local_dog_photo_1, walk.local_dog_photo_2);
        assertNull(walk.local_dog_photo_3);
    }

    @Test
    public void submitsTheWalkWithPhotosPositionsAndNotes() throws IOException {
        SubmitWalkActivity submit = takePhotos(endedWalk());
        // Forty minutes and a few seconds since the start; the first pet's pee row reads No.
        assertTrue(screenText(submit), screenText(submit).matches("(?s).*\nTime\n40:0\\d\nRex:\n   Pee\nNo\n.*"));
        // Child 2 of the table is that pee row, matching the text above.
        View pee = ((TableLayout) submit.findViewById(R.id.table_layout)).getChildAt(2);
        pee.performClick();
        assertEquals("Yes", ((TextView) pee.findViewById(R.id.option)).getText().toString());
        // The toggle is saved to the pet at once, before submitting.
        assertEquals(1, DatabaseWrapper.getInstance(app).getPet(301).pee);
        ((EditText) submit.findViewById(R.id.comments)).setText("Both dogs were fine");

        submit.findViewById(R.id.submit_button).performClick();
        // Confirms the submit dialog; the idle below runs what the click posted.
        ShadowAlertDialog.getLatestAlertDialog().getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        shadowOf(Looper.getMainLooper()).idle();
        List<String> calls = new ArrayList<>();
        Intent intent;
        // Each started service is taken off the queue and run, and any it starts is picked up on a
        // later pass.
        while ((intent = shadowOf(app).getNextStartedService()) != null) {
            if (screen(intent).equals(".api.ApiService")) {
                // Keeps the part after the last dot, e.g. an action ending in ".PhotoAction" gives
                // "PhotoAction".
                calls.add(intent.getAction().replaceAll(".*\\.", ""));
            }
            service(intent).withIntent(intent).startCommand(0, 1);
        }
        // Photos first, then positions, then the walk itself.
        assertEquals("[PhotoAction, PhotoAction, SendGPSAction, SubmitWalkAction]", calls.toString());
        assertEquals(2, server.photos(1004).size());
        assertEquals(2, server.positionCount(1004));
        // Sent positions are no longer kept locally.
        assertTrue(PCLocation.getCachedLocations(app, 1004).isEmpty());
        JsonObject walk = server.walk(1004);
        assertEquals("completed", walk.get("walk_status").getAsString());
        assertEquals("Both dogs were fine", walk.get("walker_comments").getAsString());
        // Duration as HH:MM:SS, forty minutes plus some seconds.
        assertTrue(walk.get("walk_duration").getAsString().matches("00:40:0\\d"));
        // Per-pet flags keyed by pet id: the first pet's pee is 1, all others 0.
        assertEquals("{\"pee\":{\"301\":\"1\",\"302\":\"0\"},\"poo\":{\"301\":\"0\",\"302\":\"0\"}}",
                walk.get("walk_meta").toString());
    }

    /** Recreated, the screen shows each toggle No again, and so does the stored pet it submits. */
    @Test
    public void toggleResetOnRecreationIsStoredToo() {
        ActivityController<SubmitWalkActivity> submitting = endedWalk();
        ((TableLayout) submitting.get().findViewById(R.id.table_layout)).getChildAt(2).performClick();
        assertEquals(1, DatabaseWrapper.getInstance(app).getPet(301).pee);
        // recreate destroys the screen and builds it again from the same intent.
        submitting.recreate();
        assertTrue(screenText(submitting.get()).contains("Rex:\n   Pee\nNo\n"));
        // The rebuild writes the reset back to the stored pet.
        assertEquals(0, DatabaseWrapper.getInstance(app).getPet(301).pee);
    }

    /** After leaving, the walk's screen asks to submit it. */
    @Test
    public void cancelAndBackLeaveTheWalkUnsubmitted() {
        SubmitWalkActivity submit = endedWalk().get();
        submit.findViewById(R.id.submit_button).performClick();
        // Cancelling the dialog starts no service and leaves the walk unsubmitted.
        ShadowAlertDialog.getLatestAlertDialog().getButton(DialogInterface.BUTTON_NEGATIVE).performClick();
        shadowOf(Looper.getMainLooper()).idle();
        assertNull(shadowOf(app).getNextStartedService());
        assertFalse(DatabaseWrapper.getInstance(app).getWalk(1004).has_submitted);

        // Back opens a question instead of closing the screen.
        submit.onBackPressed();
        AlertDialog ask = ShadowAlertDialog.getLatestAlertDialog();
        assertEquals("Submit Walk?", shadowOf(ask).getTitle().toString());
        assertFalse(submit.isFinishing());
        // Declining this question closes the screen without submitting.
        ask.getButton(DialogInterface.BUTTON_NEGATIVE).performClick();
        shadowOf(Looper.getMainLooper()).idle();
        assertTrue(submit.isFinishing());
        // The server still holds the walk as in process.
        assertEquals("in_process", server.walk(1004).get("walk_status").getAsString());

        Intent again = new Intent(app, WalkDetailActivity.class).putExtra(WalkDetailActivity.WALK_ID, 1004);
        // Reopening the walk's screen asks about submitting again.
        WalkDetailActivity detail = Robolectric.buildActivity(WalkDetailActivity.class, again).setup().get();
        ask = ShadowAlertDialog.getLatestAlertDialog();
        assertEquals("You haven't submitted this walk. Do that now?", shadowOf(ask).getMessage().toString());
        ask.getButton(DialogInterface.BUTTON_NEGATIVE).performClick();
        shadowOf(Looper.getMainLooper()).idle();
        // Even the negative answer leads to the submit screen.
        assertEquals(".SubmitWalkActivity", screen(shadowOf(detail).getNextStartedActivity()));
    }
}
