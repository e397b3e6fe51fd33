/*
 * Opens WalkDetailActivity for stored walks, reached by tapping a row in the schedule or through
 * an explicit intent, and checks the text shown on its two tabs, the phone and map actions, and
 * how the menu and timer follow the walk's status. screenText reads the whole screen, while row
 * finds one tappable row by its exact label. actions asks the screen to fill a fresh RoboMenu the
 * way the system would and reports whether the two action items are visible.
 */
package com.qualafen.petcheck;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.AlertDialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.os.Looper;
import android.support.v4.view.ViewPager;
import android.view.Menu;
import android.view.View;
import android.view.Window;
import android.widget.ListView;
import android.widget.TextView;

import com.qualafen.petcheck.db.DatabaseWrapper;
import com.qualafen.petcheck.model.Walk;

import java.time.Duration;
import java.util.Arrays;

import org.joda.time.LocalDate;
import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.Config;
import org.robolectric.fakes.RoboMenu;
import org.robolectric.shadows.ShadowAlertDialog;

/** A tall screen, so every row of both tabs is laid out. */
@Config(qualifiers = "h2000dp")
public class WalkDetailTest extends PetCheckTest {

    @Test
    public void showsTheWalkTappedInTheSchedule() {
        CalendarActivity calendar = calendar();
        ViewPager pager = (ViewPager) calendar.findViewById(R.id.viewpager);
        // Only pages the pager has laid out are its children; today's page is among them, so the
        // row for walk 1004 is found there.
        for (int i = 0; i < pager.getChildCount(); i++) {
            ListView list = (ListView) pager.getChildAt(i).findViewById(R.id.walk_list_view);
            for (int p = 0; p < list.getCount(); p++) {
                if (((Walk) list.getItemAtPosition(p)).walk_id == 1004) {
                    clickRow(list, p);
                }
            }
        }
        Intent detail = shadowOf(calendar).getNextStartedActivity();
        assertEquals(WalkDetailActivity.class.getName(), detail.getComponent().getClassName());
        assertEquals(1004, detail.getIntExtra(WalkDetailActivity.WALK_ID, -1));

        WalkDetailActivity activity = Robolectric.buildActivity(WalkDetailActivity.class, detail).setup().get();
        // The action bar title is today's date written as the full weekday, then the full month
        // name and the day without a leading zero.
        assertEquals(new LocalDate().toString("EEEE, MMMM d"), activity.getSupportActionBar().getTitle());
        String text = screenText(activity);
        for (String shown : new String[] {"12 Oak St\nSpringfield, IL 62701", "Owner\nAlice Baker", "Alarm code\n4321",
                "Key info\nKey under the blue flower pot", "Phone\n(555) 010-0201",
                "Appointment Notes: \nUse the side gate", "Customer Comments: \nNone",
                "Customer Notes: \nGate latch sticks",
                "Rex:", "Feeding\nOne cup of dry food after the walk", "Medicine Info\nJoint tablet with food",
                "Collar Info\nRed collar, tag says Rex", "Vet Info:", "Dr. Lane", "5 Elm St", "(555) 010-0901",
                "Pet notes: \nPulls on the leash near squirrels", "Luna:", "Collar Info\nPurple harness",
                "Pet notes: \nShy with other dogs"}) {
            assertTrue(shown, text.contains(shown));
        }

        row(activity, "Phone").performClick();
        shadowOf(Looper.getMainLooper()).idle();
        AlertDialog ask = ShadowAlertDialog.getLatestAlertDialog();
        assertEquals("Call (555) 010-0201?", shadowOf(ask).getMessage().toString());
        // In this dialog it is the negative button that goes on to place the call.
        ask.getButton(DialogInterface.BUTTON_NEGATIVE).performClick();
        shadowOf(Looper.getMainLooper()).idle();
        Intent call = shadowOf(activity).getNextStartedActivity();
        assertEquals(Intent.ACTION_CALL, call.getAction());
        assertEquals("tel:(555) 010-0201", call.getDataString());

        ((ViewPager) activity.findViewById(R.id.viewpager)).setCurrentItem(1);
        // The label is matched exactly, including its three leading spaces; in the map link the
        // spaces of the address become %20.
        row(activity, "   5 Elm St").performClick();
        assertEquals("http://maps.google.co.in/maps?q=5%20Elm%20St",
                shadowOf(activity).getNextStartedActivity().getDataString());
    }

    /** A walk with no pets shows an empty dog tab. */
    @Test
    public void showsAWalkWithNoPets() {
        calendar();
        DatabaseWrapper db = DatabaseWrapper.getInstance(RuntimeEnvironment.getApplication());
        Walk walk = db.getWalk(1006);
        // A copy of walk 1006 is stored locally under a new id with its pet list set to null; the
        // server never sees it.
        walk.walk_id = 9999;
        walk.pets = null;
        db.insertWalk(walk);
        WalkDetailActivity activity = open(9999);
        assertEquals(0, ((ListView) activity.findViewById(R.id.dog_list)).getCount());
        assertTrue(screenText(activity).contains("7 Birch Rd"));
    }

    /** Completed: times and comments, no actions; approved: scan; in_process: scan, camera, timer. */
    @Test
    public void screenFollowsTheWalkStatus() throws InterruptedException {
        logIn("jess");
        Robolectric.buildActivity(CalendarActivity.class).setup();
        runApp();

        // Walk 1101 is completed, 1103 is approved and 1102 is in process for this walker.
        WalkDetailActivity completed = open(1101);
        String text = screenText(completed);
        for (String shown : new String[] {"Start Time\n10:00 am", "End Time\n10:30 am", "Duration\n30:00",
                "Walker Comments:\nCharlie was calm"}) {
            assertTrue(shown, text.contains(shown));
        }
        // Each result reads as scanner visibility, then camera visibility, as actions() builds it.
        assertEquals("[false, false]", actions(completed));
        assertFalse(screenText(open(1103)).contains("Start Time"));
        assertEquals("[true, false]", actions(open(1103)));

        WalkDetailActivity inProcess = open(1102);
        assertEquals("[true, true]", actions(inProcess));
        TextView timer = (TextView) inProcess.findViewById(R.id.walk_status_time);
        String before = timer.getText().toString();
        // The timer reads as minutes and seconds, with two-digit minutes beginning with 1.
        assertTrue(before, before.matches("1\\d:\\d\\d"));
        // The timer reads the wall clock, which the looper's clock does not move.
        Thread.sleep(1000);
        // Advancing the looper's clock by a second runs the timer update posted for that second,
        // which then reads the changed wall clock.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(1));
        assertNotEquals(before, timer.getText().toString());
    }

    private WalkDetailActivity open(int walkId) {
        Intent intent = new Intent(RuntimeEnvironment.getApplication(), WalkDetailActivity.class)
                .putExtra(WalkDetailActivity.WALK_ID, walkId);
        return Robolectric.buildActivity(WalkDetailActivity.class, intent).setup().get();
    }

    /** Whether the scan and camera actions show in the menu the system asks the screen for. */
    private static String actions(WalkDetailActivity activity) {
        // A fresh menu each call, so items made visible by an earlier call cannot leak into this
        // result.
        Menu menu = new RoboMenu(activity);
        activity.onCreatePanelMenu(Window.FEATURE_OPTIONS_PANEL, menu);
        return Arrays.toString(new boolean[] {menu.findItem(R.id.action_bar_code_scanner).isVisible(),
                menu.findItem(R.id.action_camera).isVisible()});
    }

    /** The table row whose label is the given text. */
    private static View row(WalkDetailActivity activity, String label) {
        // Only touchable views are searched; the first one whose content TextView text equals the
        // label exactly is returned, otherwise an AssertionError names the label.
        for (View view : activity.getWindow().getDecorView().getTouchables()) {
            TextView content = (TextView) view.findViewById(R.id.content);
            if (content != null && content.getText().toString().equals(label)) {
                return view;
            }
        }
        throw new AssertionError(label);
    }
}
