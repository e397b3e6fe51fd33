/*
 * Drives the logged-in walker's calendar screen through its pager of day pages: it sets up server
 * state with direct HTTP calls to the stub server, opens the screen, and reads the shown page back
 * as plain text. Pager page i and tab i stand for today minus 15 plus i, so index 15 is today and
 * index 18 is three days ahead. The refresh tests check which locally stored walks survive a fetch
 * of the window from today-3 to today+3, how failed fetches surface as alerts, and when more days
 * are requested near the loaded edges.
 */
package com.qualafen.petcheck;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.AlertDialog;
import android.content.Intent;
import android.os.Bundle;
import android.os.Looper;
import android.support.v4.content.LocalBroadcastManager;
import android.support.v4.view.ViewPager;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import com.qualafen.petcheck.db.DatabaseWrapper;
import com.qualafen.petcheck.model.Walk;
import com.qualafen.petcheck.reconnect.ReconnectReceiver;
import com.qualafen.petcheck.util.Constants;
import com.sun.net.httpserver.HttpServer;

import java.io.InputStream;
import java.net.InetSocketAddress;
import java.net.URL;
import java.nio.charset.StandardCharsets;
import java.util.Locale;

import org.joda.time.LocalDate;
import org.junit.Before;
import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.annotation.Config;
import org.robolectric.shadows.ShadowAlertDialog;

/** J3: the schedule of CalendarActivity, fetched from the stub server and kept in the DB. */
@Config(qualifiers = "h1000dp")
public class ScheduleTest extends PetCheckTest {

    /**
     * Read once when the test object is made; every expected date and tab label is derived from
     * this value.
     */
    private final LocalDate today = LocalDate.now();
    private CalendarActivity activity;
    private ViewPager pager;

    @Before
    public void logInSam() {
        logIn("sam");
    }

    private void openSchedule() {
        activity = Robolectric.buildActivity(CalendarActivity.class).setup().get();
        runApp();
        pager = (ViewPager) activity.findViewById(R.id.viewpager);
    }

    @Test
    public void showsTodaysWalksSortedWithDayTabs() throws Exception {
        // Today: 1006 (16:00) in progress, 1004 (09:00) completed, 1005 (12:00) still approved.
        serverCall("start_walk?walk_id=1006&walker_id=101");
        serverCall("start_walk?walk_id=1004&walker_id=101");
        serverCall("submit_walk?walk_id=1004&walk_duration=00:30:00&comments=ok");
        openSchedule();

        // Pages begin 15 days back, so page 15 is today.
        assertEquals(15, pager.getCurrentItem());
        String page = text(page());
        // Each block is pet names, address, time and length, plus any notes, one per line, as
        // text() joins them.
        int bella = page.indexOf("Bella\n7 Birch Rd, Chatham, IL 62629\n4:00 pm\n30 min\n");
        int max = page.indexOf("Max\n48 Maple Ave Apt 3B, Springfield, IL 62702\n12:00 pm\n60 min\n");
        int rexAndLuna = page.indexOf("Rex, Luna\n12 Oak St, Springfield, IL 62701\n9:00 am\n30 min\nBrush both dogs\n");
        // The order asserted is the in-progress walk first, then the approved one, then the
        // completed one, which is not time-of-day order.
        assertTrue(page, 0 <= bella && bella < max && max < rexAndLuna);
        assertTrue(page, page.contains("In Progress"));

        ViewGroup tabs = (ViewGroup) ((ViewGroup) activity.findViewById(R.id.sliding_tabs)).getChildAt(0);
        // 29 tabs cover today-15 through today+13.
        assertEquals(29, tabs.getChildCount());
        for (int i = 0; i < tabs.getChildCount(); i++) {
            // Tab 0 is today-15, tab 15 is today and tab 28 is today+13.
            LocalDate day = today.minusDays(15 - i);
            String weekday = day.dayOfWeek().getAsShortText(Locale.ENGLISH).toUpperCase(Locale.ENGLISH);
            // Each tab reads as the upper-case short English weekday, then the day of the month,
            // each followed by a newline.
            assertEquals(weekday + "\n" + day.getDayOfMonth() + "\n", text(tabs.getChildAt(i)));
            assertEquals(i == 15, tabs.getChildAt(i).isSelected());
        }

        // Sam has nothing three days ahead.
        pager.setCurrentItem(18, false);
        // Idling the main looper runs the work the page switch posted before the page is read.
        shadowOf(Looper.getMainLooper()).idle();
        assertEquals("No walks on this day\n", text(page()));
    }

    @Test
    public void refreshDropsWalksTheServerNoLongerHasInsideTheWindow() throws Exception {
        // An unscheduled walk for Daisy today, which the server forgets once it is rejected.
        serverCall("check_qr?qr_code=PC-205-IRWIN&walker_id=101&option=unscheduled");
        openSchedule();
        assertTrue(text(page()).contains("Daisy"));

        // This changes only the server; the local copy of walk 5000 stays until the refresh.
        serverCall("reject_unscheduled_walk?walk_id=5000");
        DatabaseWrapper db = DatabaseWrapper.getInstance(activity);
        // The window is today-3 through today+3, both days whole.
        db.insertWalk(localWalk(9001, today.plusDays(3).toDateTimeAtStartOfDay().plusHours(11), "scheduled"));
        // Walk 9002 is two days past the window, so the refresh must leave it alone.
        db.insertWalk(localWalk(9002, today.plusDays(5).toDateTimeAtStartOfDay().plusHours(11), "scheduled"));
        // Walk 9003 is inside the window but has the offline status, so it is kept even though the
        // server does not know it.
        db.insertWalk(localWalk(9003, today.toDateTimeAtStartOfDay().plusHours(11), Walk.OFFLINE));

        shadowOf(activity).clickMenuItem(R.id.action_bar_refresh);
        // peekNextStartedService reads the queued service intent without removing it from the
        // queue.
        Bundle params = shadowOf(activity.getApplication()).peekNextStartedService().getBundleExtra("PARAMS");
        // LocalDate.toString gives ISO year-month-day, so with today-3 and today+3 the bundle must
        // hold exactly those two strings.
        assertEquals(today.minusDays(3) + "/" + today.plusDays(3), params.getString("start") + "/" + params.getString("end"));
        runApp();

        assertNull(db.getWalk(5000));
        assertNull(db.getWalk(9001));
        assertNotNull(db.getWalk(9002));
        assertNotNull(db.getWalk(9003));
        // Walk 1004 is still on the server, so it survives the refresh.
        assertNotNull(db.getWalk(1004));
        assertFalse(text(page()).contains("Daisy"));
        pager.setCurrentItem(18, false);
        shadowOf(Looper.getMainLooper()).idle();
        // With 9001 gone, the day three days ahead has no walks again.
        assertEquals("No walks on this day\n", text(page()));
    }

    @Test
    public void failedWalksCallsAlertAndKeepTheSchedule() throws Exception {
        openSchedule();
        // Port 0 lets the system pick a free port on the loopback address.
        HttpServer failing = HttpServer.create(new InetSocketAddress("127.0.0.1", 0), 0);
        failing.createContext("/", exchange -> {
            // A 200 response whose JSON body holds only a message and no walks.
            byte[] body = "{\"message\":\"Database unavailable\"}".getBytes(StandardCharsets.UTF_8);
            exchange.sendResponseHeaders(200, body.length);
            exchange.getResponseBody().write(body);
            exchange.close();
        });
        failing.start();
        // BASE_URL is a static field, so every later request from the app in this test goes to
        // this server.
        Constants.BASE_URL = "http://127.0.0.1:" + failing.getAddress().getPort() + "/";

        shadowOf(activity).clickMenuItem(R.id.action_bar_refresh);
        runApp();
        // A response the app cannot use gives the Error alert, while the page keeps the walks
        // already shown.
        assertAlert("Error", "Failed to get walks");
        assertTrue(text(page()).contains("Rex, Luna"));

        // Once the server is stopped the connection fails, which gives the network alert instead.
        failing.stop(0);
        shadowOf(activity).clickMenuItem(R.id.action_bar_refresh);
        runApp();
        assertAlert("Network Issues", "Experiencing network issues, could not update walks");
        assertTrue(text(page()).contains("Rex, Luna"));
    }

    @Test
    public void selectingADayNearALoadedEdgeRequestsSixMoreDays() {
        openSchedule();
        // Loaded: today-15 .. today+15; pages: today-15 .. today+13.
        ViewGroup tabs = (ViewGroup) ((ViewGroup) activity.findViewById(R.id.sliding_tabs)).getChildAt(0);
        // Tab 27 is today+12, three days inside the loaded edge at today+15, so no fetch is
        // started.
        tabs.getChildAt(27).performClick();
        assertEquals(27, pager.getCurrentItem());
        // getNextStartedService removes what it returns, so each later check reads the next
        // started service.
        assertNull(shadowOf(activity.getApplication()).getNextStartedService());

        // Tab 28 is today+13, two days from the loaded edge, so the six days after today+15 are
        // requested.
        tabs.getChildAt(28).performClick();
        assertRequested(today.plusDays(16), today.plusDays(21));
        // Tab 2 is today-13, likewise two days from the loaded start at today-15, so the six days
        // before it are requested.
        tabs.getChildAt(2).performClick();
        assertRequested(today.minusDays(21), today.minusDays(16));
    }

    @Test
    public void reconnectBroadcastRefreshesTheSchedule() {
        openSchedule();
        DatabaseWrapper db = DatabaseWrapper.getInstance(activity);
        // Walk 1005 is removed from the database, but the page still shows it until something
        // makes it reload.
        Walk walk = db.getWalk(1005);
        db.deleteWalk(walk);
        assertTrue(text(page()).contains("Max"));

        // The old walk is an offline placeholder with id -60 at the same time and the new walk is
        // the deleted one; after the looper idles, the page no longer shows that walk.
        LocalBroadcastManager.getInstance(activity).sendBroadcast(new Intent(ReconnectReceiver.ACTION)
                .putExtra(ReconnectReceiver.OLD_WALK, localWalk(-60, walk.scheduled_time, Walk.OFFLINE))
                .putExtra(ReconnectReceiver.NEW_WALK, walk));
        shadowOf(Looper.getMainLooper()).idle();
        assertFalse(text(page()).contains("Max"));
    }

    /**
     * Consumes the next started service intent and compares its start and end parameters with the
     * expected ISO dates.
     */
    private void assertRequested(LocalDate start, LocalDate end) {
        Intent request = shadowOf(activity.getApplication()).getNextStartedService();
        Bundle params = request.getBundleExtra("PARAMS");
        assertEquals(start + "/" + end, params.getString("start") + "/" + params.getString("end"));
    }

    /**
     * Checks the most recently created dialog, then dismisses it so a later alert is checked
     * fresh.
     */
    private static void assertAlert(String title, String message) {
        AlertDialog dialog = ShadowAlertDialog.getLatestAlertDialog();
        assertTrue(dialog.isShowing());
        assertEquals(title + "/" + message,
                shadowOf(dialog).getTitle() + "/" + shadowOf(dialog).getMessage());
        dialog.dismiss();
    }

    /**
     * Only id, time, status and an approved walk status are set; every other field stays at its
     * default.
     */
    private static Walk localWalk(int id, org.joda.time.DateTime at, String status) {
        Walk walk = new Walk();
        walk.walk_id = id;
        walk.scheduled_time = at;
        walk.status = status;
        walk.walk_status = Walk.STATUS_APPROVED;
        return walk;
    }

    /** The page the pager shows. */
    private View page() {
        // The pager keeps neighbouring pages as children as well, in no guaranteed order, so the
        // shown page is the child whose left edge equals the current scroll offset.
        for (int i = 0; i < pager.getChildCount(); i++) {
            if (pager.getChildAt(i).getLeft() == pager.getScrollX()) {
                return pager.getChildAt(i);
            }
        }
        throw new AssertionError("no page shown");
    }

    private void serverCall(String query) throws Exception {
        // The whole body is read before returning, so the server has handled the call when the
        // next step runs.
        try (InputStream in = new URL(server.baseUrl() + query).openStream()) {
            in.readAllBytes();
        }
    }

    private static String text(View view) {
        // A view that is invisible or gone adds nothing, and neither do its children.
        if (view.getVisibility() != View.VISIBLE) {
            return "";
        }
        // An empty TextView adds nothing; a row with TextViews holding a name and a length, say,
        // gives the name, a newline, the length and a newline, with children read depth-first in
        // child order.
        String text = view instanceof TextView && ((TextView) view).length() > 0 ? ((TextView) view).getText() + "\n" : "";
        for (int i = 0; view instanceof ViewGroup && i < ((ViewGroup) view).getChildCount(); i++) {
            text += text(((ViewGroup) view).getChildAt(i));
        }
        return text;
    }
}
