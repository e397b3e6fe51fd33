package com.qualafen.petcheck;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;
import android.widget.EditText;

import com.qualafen.petcheck.model.Walker;

import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;

public class LoginTest extends PetCheckTest {

    @Test
    public void logsInFromTheLauncher() {
        LoginActivity activity = Robolectric.buildActivity(LoginActivity.class).setup().get();
        ((EditText) activity.findViewById(R.id.username)).setText("sam");
        ((EditText) activity.findViewById(R.id.password)).setText("walk123");
        activity.findViewById(R.id.login_button).performClick();
        runApp();

        assertEquals(101, Walker.getWalker(RuntimeEnvironment.getApplication()).walker_id);
        Intent next = shadowOf(activity).getNextStartedActivity();
        assertEquals(CalendarActivity.class.getName(), next.getComponent().getClassName());
        assertTrue(activity.isFinishing());
    }
}
