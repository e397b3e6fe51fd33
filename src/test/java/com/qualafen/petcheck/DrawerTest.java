/*
 * Opens the schedule screen for a logged-in walker and works its side drawer by content
 * description. One test checks the drawer's entries and headings, toggles My Account choices and
 * confirms they persist after going back to the schedule; the other logs out and checks that the
 * walker, the database and the screen are gone, with the login screen started next.
 */
package com.qualafen.petcheck;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;
import android.graphics.Typeface;
import android.os.Looper;
import android.view.View;
import android.widget.ListView;
import android.widget.TableLayout;
import android.widget.TextView;

import com.qualafen.petcheck.model.Walker;

import org.junit.Before;
import org.junit.Test;
import org.robolectric.Robolectric;

/** J4: the drawer and My Account; J5: log out. */
public class DrawerTest extends PetCheckTest {

    private CalendarActivity activity;
    private ListView drawer;

    @Before
    public void openSchedule() {
        logIn("sam");
        // setup runs create through resume, so the drawer list is populated before it is read.
        activity = Robolectric.buildActivity(CalendarActivity.class).setup().get();
        runApp();
        drawer = (ListView) activity.findViewById(R.id.left_drawer);
    }

    @Test
    public void drawerOpensMyAccountWhoseChoicesPersistAndReturnsToSchedule() {
        String[] entries = {"APPOINTMENTS", "SCHEDULE", "SCAN IN", "COVER APPT SCAN", "UNSCHEDULED SCAN",
                "SETTINGS", "MY ACCOUNT", "SCAN OVERRIDE", "LOGOUT"};
        // One row per entry, all present as children of the list.
        assertEquals(entries.length, drawer.getChildCount());
        for (int i = 0; i < entries.length; i++) {
            TextView row = (TextView) drawer.getChildAt(i);
            // The two heading rows are disabled and bold; every other row is enabled and not bold.
            boolean title = entries[i].equals("APPOINTMENTS") || entries[i].equals("SETTINGS");
            assertEquals(entries[i], row.getText().toString());
            // The entry text is the failure message, so a failing row names itself.
            assertEquals(entries[i], !title, row.isEnabled());
            assertEquals(entries[i], title, row.getTypeface() != null && row.getTypeface().getStyle() == Typeface.BOLD);
        }

        select("MY ACCOUNT");
        assertEquals("My Account", activity.getSupportActionBar().getTitle());
        // Default values: timer counting up and both notifications on.
        assertTrue(screenText(activity).contains("Sam Rivers\nTimer\nCount Up\nVisit ended notification\nYes\n"
                + "Notification sound\nYes\n"));
        TableLayout rows = (TableLayout) activity.findViewById(R.id.preferences);
        // Row 0 flips the timer to counting down and row 2 turns the sound off; the notification
        // choice between them stays Yes.
        rows.getChildAt(0).performClick();
        rows.getChildAt(2).performClick();
        assertTrue(screenText(activity).contains("Timer\nCount Down\nVisit ended notification\nYes\n"
                + "Notification sound\nNo\n"));

        select("SCHEDULE");
        // Leaving and reopening My Account rebuilds it, so the values shown come from stored
        // settings.
        select("MY ACCOUNT");
        assertTrue(screenText(activity).contains("Timer\nCount Down\nVisit ended notification\nYes\n"
                + "Notification sound\nNo\n"));

        select("SCHEDULE");
        assertEquals("Schedule", activity.getSupportActionBar().getTitle());
        // The schedule's walk row shows pet names, address and time.
        assertTrue(screenText(activity).contains("Rex, Luna\n12 Oak St, Springfield, IL 62701\n9:00 am\n"));
        // The account content is no longer on screen.
        assertFalse(screenText(activity).contains("Sam Rivers"));
    }

    @Test
    public void logoutForgetsTheWalkerAndTheDatabase() {
        // The database exists after opening the schedule, so its absence below follows from
        // logging out.
        assertTrue(activity.getDatabasePath("petcheck.db").exists());
        select("LOGOUT");

        assertNull(Walker.getWalker(activity));
        assertFalse(activity.getDatabasePath("petcheck.db").exists());
        Intent next = shadowOf(activity).getNextStartedActivity();
        assertEquals(LoginActivity.class.getName(), next.getComponent().getClassName());
        // The schedule finishes, so back does not return to it after logout.
        assertTrue(activity.isFinishing());
    }

    private void select(String entry) {
        for (int i = 0; i < drawer.getChildCount(); i++) {
            View row = drawer.getChildAt(i);
            // Matched on content description, which the row texts checked above also equal.
            if (entry.contentEquals(row.getContentDescription())) {
                drawer.performItemClick(row, i, i);
                // Runs the main-thread work the click posted before the next assertion.
                shadowOf(Looper.getMainLooper()).idle();
                return;
            }
        }
        // An unknown entry fails the test instead of doing nothing.
        throw new AssertionError("no drawer entry " + entry);
    }
}
