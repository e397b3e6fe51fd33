/*
 * Drives the login screen against the stub server: plain login, the security-question path for a
 * forgotten password, rotations during a call, a wrong password, an unreachable server, and the
 * lockout after repeated wrong answers. Each path fills fields and clicks a button, then lets
 * runApp carry the started service's request to the server and deliver its result. It then checks
 * the saved Walker, the next started activity and the alert shown. The helpers chain these steps.
 * answer dismisses any alert still showing so the next click reaches the form, and dialog asserts
 * on the latest alert. The seeded users sam and jess are told apart only by the ids 101 and 102.
 */
package com.qualafen.petcheck;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.AlertDialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.widget.EditText;
import android.widget.TextView;

import com.qualafen.petcheck.api.PetCheckApi;
import com.qualafen.petcheck.api.action.ActionFactory;
import com.qualafen.petcheck.model.Walker;
import com.qualafen.petcheck.util.Constants;

import java.io.IOException;
import java.net.ServerSocket;
import java.util.ArrayList;
import java.util.List;

import org.apache.http.HttpRequestInterceptor;
import org.apache.http.client.HttpClient;
import org.apache.http.impl.client.HttpClients;

import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowAlertDialog;

public class LoginTest extends PetCheckTest {

    @Test
    public void logsInFromTheLauncher() {
        // setup takes the activity through create, start and resume, so its views exist before
        // they are filled.
        LoginActivity activity = Robolectric.buildActivity(LoginActivity.class).setup().get();
        ((EditText) activity.findViewById(R.id.username)).setText("sam");
        ((EditText) activity.findViewById(R.id.password)).setText("walk123");
        activity.findViewById(R.id.login_button).performClick();
        runApp();

        // The id comes from the server's answer and is read back from what the app saved.
        assertEquals(101, Walker.getWalker(RuntimeEnvironment.getApplication()).walker_id);
        Intent next = shadowOf(activity).getNextStartedActivity();
        assertEquals(CalendarActivity.class.getName(), next.getComponent().getClassName());
        // The login screen finishes after handing off to the schedule.
        assertTrue(activity.isFinishing());
    }

    /** The password goes in the request's body: no URL, which servers and proxies log, holds it. */
    @Test
    public void sendsThePasswordOutsideTheUrl() {
        // Here login only starts the action's service. The test takes that intent and runs it
        // itself on a client whose interceptor records every request line.
        PetCheckApi.login(RuntimeEnvironment.getApplication(), null, "sam", "walk123");
        List<String> requests = new ArrayList<>();
        HttpClient client = HttpClients.custom().addInterceptorFirst((HttpRequestInterceptor) (request, context) ->
                requests.add(request.getRequestLine().toString())).build();
        // The action is built from the started service intent and executed with the recording
        // client, so exactly one request is expected.
        ActionFactory.create(shadowOf(RuntimeEnvironment.getApplication()).getNextStartedService(), client).execute();
        assertEquals(1, requests.size());
        // A request line holds the method and the URL, so it must start with POST and must not
        // contain the password.
        assertTrue(requests.get(0), requests.get(0).startsWith("POST ") && !requests.get(0).contains("walk123"));
    }

    /** A rotation while the login runs: the old screen's answer is dropped, the new screen logs in. */
    @Test
    public void logsInAfterARotationDuringTheCall() {
        ActivityController<LoginActivity> login = Robolectric.buildActivity(LoginActivity.class).setup();
        ((EditText) login.get().findViewById(R.id.username)).setText("sam");
        ((EditText) login.get().findViewById(R.id.password)).setText("walk123");
        login.get().findViewById(R.id.login_button).performClick();
        // recreate rebuilds the activity before runApp delivers the answer, so the answer meant
        // for the old instance leaves no walker saved.
        login.recreate();
        runApp();
        assertNull(Walker.getWalker(login.get()));

        // The fields survive the recreation, as the new instance logs in without retyping.
        login.get().findViewById(R.id.login_button).performClick();
        runApp();
        assertEquals(101, Walker.getWalker(login.get()).walker_id);
    }

    @Test
    public void wrongPasswordOffersForgotPasswordWithTheTypedUsername() {
        LoginActivity activity = logInWith("sam", "wrong");

        AlertDialog dialog = dialog("Error", "Failed to Login");
        // The negative button leads to the forgot-password form, which is expected to carry the
        // typed username into its email field.
        dialog.getButton(DialogInterface.BUTTON_NEGATIVE).performClick();
        runApp();
        assertNull(Walker.getWalker(activity));
        assertEquals("sam", ((EditText) activity.findViewById(R.id.email)).getText().toString());
    }

    @Test
    public void unreachableServerShowsNetworkIssues() throws IOException {
        // Binding port 0 takes a free port, and closing it leaves a port nothing listens on, so
        // the connection is refused.
        ServerSocket closed = new ServerSocket(0);
        closed.close();
        // BASE_URL is static and is set again by the next test's @Before.
        Constants.BASE_URL = "http://127.0.0.1:" + closed.getLocalPort() + "/";
        LoginActivity activity = logInWith("sam", "walk123");

        dialog("Network Issues", "Network connection is a little slow.");
        assertNull(Walker.getWalker(activity));
        // A failed network call starts no next screen.
        assertNull(shadowOf(activity).getNextStartedActivity());
    }

    @Test
    public void forgotPasswordRightAnswerLogsIn() {
        LoginActivity activity = securityCheckStep("jess");
        assertEquals("In which city were you born?",
                ((TextView) activity.findViewById(R.id.security_question)).getText().toString());
        // Portland is jess's seeded answer, so she is logged in as 102.
        answer(activity, "Portland");

        assertEquals(102, Walker.getWalker(activity).walker_id);
        Intent next = shadowOf(activity).getNextStartedActivity();
        assertEquals(CalendarActivity.class.getName(), next.getComponent().getClassName());
        assertTrue(activity.isFinishing());
    }

    /** The question step survives rotations, also one while its answer is being checked. */
    @Test
    public void forgotPasswordAfterRotationsStillLogsIn() {
        ActivityController<LoginActivity> login = Robolectric.buildActivity(LoginActivity.class).setup();
        ((EditText) login.get().findViewById(R.id.username)).setText("jess");
        login.get().findViewById(R.id.forgot_password).performClick();
        runApp();
        login.get().findViewById(R.id.forgot_password_button).performClick();
        runApp();
        // This rotation happens with the question shown: the question text must still be there
        // afterwards.
        login.recreate();
        assertEquals("In which city were you born?",
                ((TextView) login.get().findViewById(R.id.security_question)).getText().toString());
        ((EditText) login.get().findViewById(R.id.answer)).setText("Portland");
        login.get().findViewById(R.id.forgot_password_button).performClick();
        // This rotation happens while the answer is being checked: the result goes to the old
        // instance and no walker is saved until the answer is sent again.
        login.recreate();
        runApp();
        assertNull(Walker.getWalker(login.get()));

        login.get().findViewById(R.id.forgot_password_button).performClick();
        runApp();
        assertEquals(102, Walker.getWalker(login.get()).walker_id);
    }

    @Test
    public void wrongAnswersShowFailedAttemptsThenAccountLocked() {
        LoginActivity activity = securityCheckStep("sam");
        // Each wrong answer raises the failed-attempt count, and the third locks the account
        // instead of showing a count.
        answer(activity, "Rover");
        dialog("Incorrect answer", "Failed Attempts: 1");
        answer(activity, "Fido");
        dialog("Incorrect answer", "Failed Attempts: 2");
        answer(activity, "Spot");
        dialog("Account Locked", "Too many failed attempts. Ask your licensee to unlock the account.");
        assertNull(Walker.getWalker(activity));
    }

    private LoginActivity logInWith(String username, String password) {
        LoginActivity activity = Robolectric.buildActivity(LoginActivity.class).setup().get();
        ((EditText) activity.findViewById(R.id.username)).setText(username);
        ((EditText) activity.findViewById(R.id.password)).setText(password);
        activity.findViewById(R.id.login_button).performClick();
        runApp();
        return activity;
    }

    /** From the login screen's "forgot password" link through the question step. */
    private LoginActivity securityCheckStep(String username) {
        LoginActivity activity = Robolectric.buildActivity(LoginActivity.class).setup().get();
        ((EditText) activity.findViewById(R.id.username)).setText(username);
        activity.findViewById(R.id.forgot_password).performClick();
        runApp();
        // The username typed on the login form must be carried into the email field before the
        // question is requested.
        assertEquals(username, ((EditText) activity.findViewById(R.id.email)).getText().toString());
        activity.findViewById(R.id.forgot_password_button).performClick();
        runApp();
        return activity;
    }

    /** Taps OK on the alert still shown, as a person would, then sends the answer. */
    private void answer(LoginActivity activity, String answer) {
        // There may be no alert yet, so a tap happens only when one exists and is still showing.
        AlertDialog shown = ShadowAlertDialog.getLatestAlertDialog();
        if (shown != null && shown.isShowing()) {
            shown.getButton(DialogInterface.BUTTON_POSITIVE).performClick();
            runApp();
        }
        ((EditText) activity.findViewById(R.id.answer)).setText(answer);
        activity.findViewById(R.id.forgot_password_button).performClick();
        runApp();
    }

    /**
     * The alert must be showing with exactly the given title and message. It is returned so a test
     * can click its buttons.
     */
    private static AlertDialog dialog(String title, String message) {
        AlertDialog dialog = ShadowAlertDialog.getLatestAlertDialog();
        assertTrue(dialog.isShowing());
        assertEquals(title, shadowOf(dialog).getTitle().toString());
        assertEquals(message, shadowOf(dialog).getMessage().toString());
        return dialog;
    }
}
