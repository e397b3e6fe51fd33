/*
 * Starts walk 1004 from the start screen, feeds it simulated GPS fixes, and reads back the cached
 * latitudes to check which fixes the tracking service kept. startWalk also fetches the one service
 * instance that runApp created, so its foreground notification and its stopped state can be
 * inspected. fixLater moves the main looper on a minute before each fix, so the service's timed
 * location request has come round. The Joda clock is pinned or offset where a test needs distinct
 * fix times or a walk start in the past. The stop broadcasts and the notification checks all key
 * on the same walk id.
 */
package com.qualafen.petcheck;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.app.Notification;
import android.app.NotificationManager;
import android.content.Context;
import android.content.Intent;
import android.os.Looper;
import android.support.v4.content.LocalBroadcastManager;

import com.qualafen.petcheck.gpstracker.GPSTrackingService;
import com.qualafen.petcheck.model.PCLocation;
import com.qualafen.petcheck.util.UserSettings;

import java.time.Duration;
import java.util.ArrayList;
import java.util.List;

import org.joda.time.DateTimeUtils;
import org.junit.Test;
import org.robolectric.RuntimeEnvironment;

public class GpsTrackingTest extends PetCheckTest {

    /**
     * This is the same application object the app under test uses, so the cache and settings read
     * here are the ones the service wrote.
     */
    private final Application app = RuntimeEnvironment.getApplication();

    /** Sam starts the seeded walk from the start screen, as after its scan. */
    private GPSTrackingService startWalk(int walkId) {
        // The click makes the start screen start the tracking service, and runApp then runs its
        // start command, which stores the created instance in services.
        startScreen(walkId).findViewById(R.id.start_walk_button).performClick();
        runApp();
        // services holds one controller per service class, filled by runApp, and get() gives the
        // running instance for shadowing.
        return (GPSTrackingService) services.get(GPSTrackingService.class).get();
    }

    /** A fix a minute after the last, as the tracking asks for one each 45 seconds. */
    private void fixLater(double latitude, float accuracy) {
        // idleFor advances the looper clock and runs everything posted within that minute, so a
        // delayed location request is due before the fix arrives.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMinutes(1));
        fix(latitude, accuracy);
    }

    private List<Double> cached(int walkId) {
        List<Double> latitudes = new ArrayList<>();
        // Only latitudes are compared, in cache order, so the list's toString gives strings like
        // "[39.78]".
        for (PCLocation location : PCLocation.getCachedLocations(app, walkId)) {
            latitudes.add(location.latitude);
        }
        return latitudes;
    }

    @Test
    public void tracksAStartedWalkUntilItsStopBroadcast() {
        GPSTrackingService service = startWalk(1004);
        Notification ongoing = shadowOf(service).getLastForegroundNotification();
        // The title and text come from the seeded walk, whose dogs are shown as "Rex, Luna".
        assertEquals(app.getString(R.string.walk_started), ongoing.extras.getCharSequence(Notification.EXTRA_TITLE).toString());
        assertEquals("Rex, Luna", ongoing.extras.getCharSequence(Notification.EXTRA_TEXT).toString());
        // The bit test checks that the foreground notification is marked as an ongoing event.
        assertTrue((ongoing.flags & Notification.FLAG_ONGOING_EVENT) != 0);

        fixLater(39.78, 10);
        // A single fix at 10 m accuracy is cached once.
        assertEquals("[39.78]", cached(1004).toString());

        // A stop for a walk that is not stored leaves this one tracked.
        LocalBroadcastManager.getInstance(app).sendBroadcast(
                new Intent(GPSTrackingService.STOP_SERVICE_RECEIVER).putExtra(GPSTrackingService.WALK_ID, 9999));
        // Local broadcasts are posted to the main looper, so idle delivers this one before the
        // check.
        shadowOf(Looper.getMainLooper()).idle();
        assertEquals("[39.78]", cached(1004).toString());

        // The stop comes from the app itself: the same intent through the system is not heard.
        Intent stop = new Intent(GPSTrackingService.STOP_SERVICE_RECEIVER).putExtra(GPSTrackingService.WALK_ID, 1004);
        // A broadcast sent through the system does not reach a receiver registered with
        // LocalBroadcastManager, so the cache still holds one entry.
        app.sendBroadcast(stop);
        shadowOf(Looper.getMainLooper()).idle();
        assertEquals("[39.78]", cached(1004).toString());
        LocalBroadcastManager.getInstance(app).sendBroadcast(stop);
        shadowOf(Looper.getMainLooper()).idle();
        // The local stop makes the service cache one more position, again 39.78 as the last known
        // fix, and stop itself.
        assertEquals("[39.78, 39.78]", cached(1004).toString());
        assertTrue(shadowOf(service).isStoppedBySelf());
    }

    /**
     * A fix under 100 m is kept; a less accurate one is kept only into an empty cache, else the
     * latest cached position stands in for it.
     */
    @Test
    public void keepsAccurateFixesAndRepeatsTheLastForInaccurateOnes() {
        startWalk(1004);
        // Each fix gets its own pinned time a minute apart: 39.70 at 150 m goes into the empty
        // cache, 39.71 at 10 m is kept, and 39.90 at 200 m is replaced by a repeat of 39.71.
        // Double.toString prints 39.70 as 39.7.
        long now = System.currentTimeMillis();
        DateTimeUtils.setCurrentMillisFixed(now);
        fixLater(39.70, 150);
        DateTimeUtils.setCurrentMillisFixed(now + 60000);
        fixLater(39.71, 10);
        DateTimeUtils.setCurrentMillisFixed(now + 120000);
        fixLater(39.90, 200);
        assertEquals("[39.7, 39.71, 39.71]", cached(1004).toString());
    }

    /** The walk was started 40 minutes ago: it has run past its 30 minutes. */
    @Test
    public void tellsOnceWhenTheScheduledTimeIsMetIfVibrateIsOn() {
        // With a minus 40 minute offset, the walk records a start 40 minutes back. Restoring the
        // system clock afterwards makes the later fixes see 40 minutes gone against the seeded 30.
        DateTimeUtils.setCurrentMillisOffset(-40 * 60000);
        startWalk(1004);
        DateTimeUtils.setCurrentMillisSystem();
        NotificationManager manager = (NotificationManager) app.getSystemService(Context.NOTIFICATION_SERVICE);
        UserSettings settings = UserSettings.getUserSettings(app);
        settings.notificationVibrateEndOfWalk = false;
        UserSettings.saveUserSettings(app, settings);
        fixLater(39.78, 10);
        // With vibrate off, no notification with the walk's id is posted, even though the time is
        // met.
        assertNull(shadowOf(manager).getNotification(1004));

        settings.notificationVibrateEndOfWalk = true;
        UserSettings.saveUserSettings(app, settings);
        // Once the setting is on, the next fix posts the notification under the walk id 1004.
        fixLater(39.78, 10);
        Notification met = shadowOf(manager).getNotification(1004);
        assertEquals("Scheduled Time Met", met.extras.getCharSequence(Notification.EXTRA_TITLE).toString());
        assertEquals("Rex, Luna", met.extras.getCharSequence(Notification.EXTRA_TEXT).toString());
        // After the user clears it, a further fix posts nothing, so the notice is given only once.
        manager.cancel(1004);
        fixLater(39.78, 10);
        assertNull(shadowOf(manager).getNotification(1004));
    }
}
