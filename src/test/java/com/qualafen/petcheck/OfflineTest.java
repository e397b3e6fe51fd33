/*
 * Replays walks that were started or ended while the stub server was down. goOffline records the
 * server's port before stopping it, so serverBack can restart at the address the app still points
 * to. startOffline and endAndSubmit both go through the schedule's SCAN IN entry with the same QR
 * code. The first yields a local placeholder walk with a negative id; the second yields the submit
 * screen. Assertions read the top queued call for a walk id, the server's copy of walk 1004, and
 * the local database, before and after the replay.
 */
package com.qualafen.petcheck;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.AlertDialog;
import android.app.Dialog;
import android.content.Intent;
import android.os.Looper;
import android.widget.EditText;

import com.google.gson.JsonObject;
import com.qualafen.petcheck.api.PetCheckApi;
import com.qualafen.petcheck.api.action.AbstractAction;
import com.qualafen.petcheck.api.action.WalksAction;
import com.qualafen.petcheck.db.DatabaseWrapper;
import com.qualafen.petcheck.model.PCLocation;
import com.qualafen.petcheck.model.Walk;
import com.qualafen.petcheck.util.CachedNetworkCalls;

import java.time.Duration;

import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowDialog;

/** J15: walks started and ended while the server can't be reached, and replayed once it answers. */
public class OfflineTest extends PetCheckTest {

    /**
     * The same code is scanned both to start and to end the walk.
     */
    private static final String QR = "PC-201-BAKER";
    private CalendarActivity mCalendar;
    private int mPort;

    /** The server goes away. */
    private void goOffline() {
        mPort = Integer.parseInt(server.baseUrl().replaceAll(".*:(\\d+)/", "$1"));
        server.stop();
    }

    /** SCAN IN offers the offline walk, and Start tracks it. */
    private Walk startOffline() {
        drawer(mCalendar, "SCAN IN");
        scan(mCalendar, QR);
        StartWalkActivity start = next(mCalendar, StartWalkActivity.class);
        String screen = screenText(start);
        assertTrue(screen, screen.contains("Offline Walk"));
        // The screen must show both the placeholder label and the offline title.
        assertTrue(screen, screen.contains(start.getString(R.string.offline_title)));
        start.findViewById(R.id.start_button).performClick();
        runApp();
        Walk placeholder = db().getInProcessWalk(QR);
        // A negative walk_id marks a walk the server has not yet confirmed.
        assertTrue(placeholder.walk_id < 0);
        return placeholder;
    }

    /** Ends the walk by its QR code and submits it with a comment. */
    private void endAndSubmit(String comment) {
        drawer(mCalendar, "SCAN IN");
        scan(mCalendar, QR);
        SubmitWalkActivity submit = next(mCalendar, SubmitWalkActivity.class);
        ((EditText) submit.findViewById(R.id.comments)).setText(comment);
        submit.findViewById(R.id.submit_button).performClick();
        // Submitting asks for confirmation, and the positive button gives it.
        ShadowAlertDialog.getLatestAlertDialog().getButton(AlertDialog.BUTTON_POSITIVE).performClick();
        runApp();
    }

    /** The server answers again; the repeat timers come round. */
    private void serverBack() {
        server.start(mPort);
        // Ten seconds on the looper clock lets the retry timers fire, and runApp then runs the
        // services they start.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(10));
        runApp();
    }

    /**
     * The wrapper is a per-application singleton that stopApp destroys after each test.
     */
    private static DatabaseWrapper db() {
        return DatabaseWrapper.getInstance(RuntimeEnvironment.getApplication());
    }

    /** Ten service runs at most, so that a request loop fails the test instead of hanging it. */
    @Test
    public void scheduleOpenedOfflineSendsItsStartsCallOnceAndAlertsOnce() {
        logIn("sam");
        goOffline();
        mCalendar = Robolectric.buildActivity(CalendarActivity.class).setup().get();
        int walksCalls = 0;
        Intent intent;
        // Each pass idles the looper, takes one started service and runs it, counting walks calls
        // by intent action. More than ten passes would mean a loop.
        for (int run = 0; run < 10; run++) {
            shadowOf(Looper.getMainLooper()).idle();
            if ((intent = shadowOf(RuntimeEnvironment.getApplication()).getNextStartedService()) == null) {
                break;
            }
            walksCalls += WalksAction.class.getName().equals(intent.getAction()) ? 1 : 0;
            service(intent).withIntent(intent).startCommand(0, 1);
        }
        assertEquals(1, walksCalls);
        // After the single walks call no service is left pending, and only one alert was shown.
        assertNull(shadowOf(RuntimeEnvironment.getApplication()).getNextStartedService());
        assertEquals(1, ShadowDialog.getShownDialogs().size());
        Dialog alert = ShadowDialog.getShownDialogs().get(0);
        assertEquals("Network Issues", shadowOf((AlertDialog) alert).getTitle());
    }

    @Test
    public void offlineStartBecomesTheServersWalkOnTheNextFix() {
        mCalendar = calendar();
        goOffline();
        Walk placeholder = startOffline();
        // The start is queued under the placeholder's negative id.
        assertEquals(CachedNetworkCalls.START_WALK, CachedNetworkCalls.topCachedCall(mCalendar, placeholder.walk_id));

        server.start(mPort);
        // The first fix after the server is back makes the app send the queued start.
        fix(39.78, 10);

        JsonObject walk = server.walk(1004);
        assertEquals("in_process", walk.get("walk_status").getAsString());
        // Both times are printed with timeParse, so they compare at that format's precision rather
        // than to the millisecond.
        assertEquals(PetCheckApi.timeParse.print(placeholder.getStartTime()), PetCheckApi.timeParse.print(
                AbstractAction.dateParser.parseDateTime(walk.get("walk_start_time").getAsString())));
        // The placeholder row is replaced by walk 1004, the fix is cached under the server's id,
        // and nothing is queued for the placeholder, which shows as an empty string.
        assertNull(db().getWalk(placeholder.walk_id));
        assertEquals("in_process", db().getWalk(1004).walk_status);
        assertEquals(1, PCLocation.getCachedLocations(mCalendar, 1004).size());
        assertEquals("", CachedNetworkCalls.topCachedCall(mCalendar, placeholder.walk_id));
        String screen = screenText(mCalendar);
        assertTrue(screen, screen.contains("Rex, Luna") && !screen.contains("Offline Walk"));
    }

    @Test
    public void walkStartedAndSubmittedOfflineIsCompletedAfterTheReconnect() {
        mCalendar = calendar();
        goOffline();
        Walk placeholder = startOffline();
        endAndSubmit("Walked offline");
        assertEquals(CachedNetworkCalls.SUBMIT_WALK, CachedNetworkCalls.topCachedCall(mCalendar, placeholder.walk_id));
        // No call reached the server, so its walk is still approved.
        assertEquals("approved", server.walk(1004).get("walk_status").getAsString());

        serverBack();
        JsonObject walk = server.walk(1004);
        assertEquals("completed", walk.get("walk_status").getAsString());
        assertEquals("Walked offline", walk.get("walker_comments").getAsString());
        assertNull(db().getWalk(placeholder.walk_id));
    }

    @Test
    public void walkWhoseEndCouldNotBeSentIsEndedAndSubmittedByTheRetry() {
        mCalendar = calendar();
        drawer(mCalendar, "SCAN IN");
        scan(mCalendar, QR);
        next(mCalendar, StartWalkActivity.class).findViewById(R.id.start_walk_button).performClick();
        runApp();
        goOffline();

        endAndSubmit("Server was down");
        // The walk was started online, so only the end is queued, under the server's id 1004.
        assertEquals(CachedNetworkCalls.END_WALK, CachedNetworkCalls.topCachedCall(mCalendar, 1004));
        assertEquals("in_process", server.walk(1004).get("walk_status").getAsString());

        serverBack();
        JsonObject walk = server.walk(1004);
        assertEquals("completed", walk.get("walk_status").getAsString());
        assertEquals("Server was down", walk.get("walker_comments").getAsString());
    }
}
