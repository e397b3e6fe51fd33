/*
 * Follows each way a walk is started, whether from the calendar's drawer entries or from a walk's
 * detail screen, through a QR scan to the StartWalkActivity that comes next. Each path is checked
 * against the stub server's record, the local database and the screens started; startAndCheck is
 * the shared last step, pressing start and then verifying the server's status and start time, the
 * local status, the GPS tracking intent and the hop to the detail screen. Two tests recreate an
 * activity mid-way to pin down what survives a rotation.
 */
package com.qualafen.petcheck;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;
import android.view.ViewGroup;
import android.widget.EditText;
import android.widget.ListView;
import android.widget.SectionIndexer;

import com.google.gson.JsonObject;
import com.qualafen.petcheck.api.action.AbstractAction;
import com.qualafen.petcheck.db.DatabaseWrapper;
import com.qualafen.petcheck.gpstracker.GPSTrackingService;
import com.qualafen.petcheck.model.Walk;

import org.joda.time.DateTime;
import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowAlertDialog;

public class StartWalkTest extends PetCheckTest {

    @Test
    public void scansInFromTheDrawerAndStartsTheWalk() {
        CalendarActivity calendar = calendar();
        drawer(calendar, "SCAN IN");
        scan(calendar, "PC-999-NOBODY");
        // An unknown code ends in an alert rather than a new screen, and the drawer entry is
        // opened again for the second scan.
        assertEquals("Unknown QR code", alertMessage());

        drawer(calendar, "SCAN IN");
        scan(calendar, "PC-201-BAKER");
        StartWalkActivity start = next(calendar, StartWalkActivity.class);
        assertTrue(screenText(start).contains("Rex, Luna\n12 Oak St, Springfield, IL 62701\n9:00 am\n"));
        // The scanned code belongs to walk 1004, today's morning walk in the schedule.
        startAndCheck(start, 1004);
    }

    @Test
    public void scansOnAnApprovedWalksDetailScreen() {
        calendar();
        Intent intent = new Intent().putExtra(WalkDetailActivity.WALK_ID, 1006);
        WalkDetailActivity detail = Robolectric.buildActivity(WalkDetailActivity.class, intent).setup().get();
        shadowOf(detail).clickMenuItem(R.id.action_bar_code_scanner);
        scan(detail, "PC-203-EVANS");

        StartWalkActivity start = next(detail, StartWalkActivity.class);
        // Scanning from an approved walk's detail screen hands the walk on with its status
        // unchanged.
        assertEquals("approved", ((Walk) start.getIntent().getSerializableExtra(StartWalkActivity.WALK)).status);
        assertTrue(screenText(start).contains("Bella\n7 Birch Rd, Chatham, IL 62629\n4:00 pm\n"));
    }

    @Test
    public void coversAnotherWalkersAppointment() {
        CalendarActivity calendar = calendar();
        drawer(calendar, "COVER APPT SCAN");
        scan(calendar, "PC-201-BAKER");

        // Recreated (a rotation), the screen still shows one list.
        ActivityController<ChooseWalkActivity> choosing = Robolectric.buildActivity(ChooseWalkActivity.class,
                shadowOf(calendar).getNextStartedActivity()).setup();
        // recreate rebuilds the activity with its saved state; a child count above 1 would mean
        // the list was added again on top of the restored one.
        choosing.recreate();
        ChooseWalkActivity choose = choosing.get();
        assertEquals(1, ((ViewGroup) choose.findViewById(R.id.content_frame)).getChildCount());
        assertTrue(screenText(choose).contains("Rex, Luna\n12 Oak St, Springfield, IL 62701\n1:00 pm\n"));
        assertTrue(screenText(choose).contains("Jess Moore\n"));
        // Row 0 is the other walker's walk 1103 that matched the scanned code.
        clickRow((ListView) choose.findViewById(R.id.walk_list), 0);

        StartWalkActivity start = next(choose, StartWalkActivity.class);
        assertTrue(screenText(start).contains("Start Appointment Anyway?"));
        startAndCheck(start, 1103);
        // Walker id 101 is the id the schedule tests pass for the logged-in walker, so after
        // starting, the covered walk belongs to the scanner on the server.
        assertEquals(101, server.walk(1103).get("walker_id").getAsInt());
    }

    @Test
    public void rejectsAnUnscheduledAppointmentOnBack() {
        CalendarActivity calendar = calendar();
        drawer(calendar, "UNSCHEDULED SCAN");
        scan(calendar, "PC-205-IRWIN");

        StartWalkActivity start = next(calendar, StartWalkActivity.class);
        // The unscheduled walk is created during the scan, so its id is read from the intent
        // rather than fixed in the test.
        int walkId = ((Walk) start.getIntent().getSerializableExtra(StartWalkActivity.WALK)).walk_id;
        assertEquals("unscheduled", server.walk(walkId).get("walk_status").getAsString());
        assertTrue(screenText(start).contains("Daisy\n15 Walnut Ct, Springfield, IL 62703\n"));
        assertTrue(screenText(start).contains(start.getString(R.string.not_scheduled_question)
                + "\nStart Appointment Anyway?"));

        // Leaving the question unanswered by going back rejects the walk: after runApp it is gone
        // from both the server and the local database, and the screen finishes.
        start.onBackPressed();
        runApp();
        assertNull(server.walk(walkId));
        assertNull(db().getWalk(walkId));
        assertTrue(start.isFinishing());
    }

    @Test
    public void overridesWithTheGlobalPassword() {
        CalendarActivity calendar = calendar();
        drawer(calendar, "SCAN OVERRIDE");
        // runApp runs before the password field is looked up on the calendar screen.
        runApp();
        EditText password = (EditText) calendar.findViewById(R.id.password);
        password.setText("wrong");
        calendar.findViewById(R.id.login_button).performClick();
        runApp();
        // The same field is reused for the second attempt after the alert.
        assertEquals("Incorrect global password", alertMessage());

        password.setText("override123");
        calendar.findViewById(R.id.login_button).performClick();
        runApp();
        CustomerSearchActivity search = next(calendar, CustomerSearchActivity.class);
        // Letter headers come before the customer rows they cover, and each row shows name, pets
        // and address on separate lines.
        assertTrue(screenText(search).contains("B\nAlice Baker\nPets: Rex, Luna\n12 Oak St, Springfield, IL\n"
                + "D\nCarlos Diaz\nPets: Max\n48 Maple Ave Apt 3B, Springfield, IL\nE\nDana Evans\n"));
        assertEquals(5, db().getCustomers().size());
        // Position 0 is the first letter header, so position 1 is the first customer row.
        clickRow((ListView) search.findViewById(R.id.customer_list), 1);
        runApp();

        ChooseWalkActivity choose = next(search, ChooseWalkActivity.class);
        assertEquals("override", choose.getIntent().getStringExtra(ChooseWalkActivity.OPTION));
        StringBuilder tabs = new StringBuilder();
        for (int i = 0; i < choose.getSupportActionBar().getTabCount(); i++) {
            tabs.append(choose.getSupportActionBar().getTabAt(i).getText()).append(' ');
        }
        // Each tab text is followed by one space as it is appended, hence the trailing space.
        assertEquals("SCHEDULED COVERING UNSCHEDULED ", tabs.toString());
        clickRow((ListView) choose.findViewById(R.id.walk_list), 0);
        runApp();

        // The offered walks not loaded by the walks call go; the unscheduled one is rejected.
        assertNull(db().getWalk(1103));
        assertNull(db().getWalk(5000));
        assertNull(server.walk(5000));
        // Row 0 of the scheduled tab is walk 1004, which is then started as usual.
        startAndCheck(next(choose, StartWalkActivity.class), 1004);
    }

    /** A rotation while the global password is checked drops the old screen's answer. */
    @Test
    public void globalPasswordCheckedDuringARotation() {
        logIn("sam");
        ActivityController<CalendarActivity> calendar = Robolectric.buildActivity(CalendarActivity.class).setup();
        runApp();
        drawer(calendar.get(), "SCAN OVERRIDE");
        runApp();
        ((EditText) calendar.get().findViewById(R.id.password)).setText("override123");
        calendar.get().findViewById(R.id.login_button).performClick();
        // The screen is recreated after the click but before runApp, so the answer to the check
        // arrives once the old instance is gone; the new instance must start nothing.
        calendar.recreate();
        runApp();
        assertNull(shadowOf(calendar.get()).getNextStartedActivity());
    }

    /** Customers fetched while the search screen is recreated are shown, in letter sections. */
    @Test
    public void customerSearchShowsTheFetchAfterARotation() {
        logIn("sam");
        ActivityController<CustomerSearchActivity> searching = Robolectric.buildActivity(CustomerSearchActivity.class).setup();
        // Recreated before runApp, so the fetch started by the first instance finishes while the
        // second one is showing.
        searching.recreate();
        runApp();
        assertTrue(screenText(searching.get()).contains("Alice Baker"));

        // B Baker, D Diaz, E Evans, G Green, I Irwin: each row under its header's letter.
        SectionIndexer sections = (SectionIndexer) ((ListView) searching.get().findViewById(R.id.customer_list)).getAdapter();
        // Headers are rows of their own, so positions run B, a customer, D, a customer, and so on;
        // position 3 is the D customer and its section index is 3, which counts letters from A as
        // 0.
        assertEquals(3, sections.getSectionForPosition(3));
        assertEquals(8, sections.getSectionForPosition(9));
    }

    /** Start: the server and the local walk are in_process from now, tracked, and shown. */
    private void startAndCheck(StartWalkActivity start, int walkId) {
        // Cut to the whole second, so a start time stored at second precision within that same
        // second still counts as not before the click.
        DateTime clicked = new DateTime().withMillisOfSecond(0);
        start.findViewById(R.id.start_walk_button).performClick();
        runApp();

        JsonObject walk = server.walk(walkId);
        assertEquals("in_process", walk.get("walk_status").getAsString());
        DateTime started = AbstractAction.dateParser.parseDateTime(walk.get("walk_start_time").getAsString());
        // The start time must lie between the click and the moment of the check.
        assertTrue(!started.isBefore(clicked) && !started.isAfterNow());
        assertEquals("in_process", db().getWalk(walkId).walk_status);
        // The tracking service's start intent must carry the id of the walk just started.
        Intent tracking = services.get(GPSTrackingService.class).getIntent();
        assertEquals(walkId, tracking.getIntExtra(GPSTrackingService.WALK_ID, -1));
        Intent detail = shadowOf(start).getNextStartedActivity();
        assertEquals(WalkDetailActivity.class.getName(), detail.getComponent().getClassName());
        assertEquals(walkId, detail.getIntExtra(WalkDetailActivity.WALK_ID, -1));
    }

    /**
     * Reads the message of the most recently created dialog; it fails with an exception if no
     * dialog was created.
     */
    private static String alertMessage() {
        return shadowOf(ShadowAlertDialog.getLatestAlertDialog()).getMessage().toString();
    }

    /**
     * Uses the application context, so it works without a reference to any of the activities.
     */
    private static DatabaseWrapper db() {
        return DatabaseWrapper.getInstance(RuntimeEnvironment.getApplication());
    }
}
