/*
 * Shows the login screen, or skips it when a walker is already saved. The forgotten-password steps
 * each replace the content frame with a new fragment, so only one step is ever on screen.
 */
package com.qualafen.petcheck;

import android.content.Intent;
import android.os.Bundle;
import android.support.v4.app.Fragment;

import com.qualafen.petcheck.fragment.login.LoginFragment;
import com.qualafen.petcheck.fragment.login.SecurityCheckFragment;
import com.qualafen.petcheck.fragment.login.SecurityQuestionFragment;
import com.qualafen.petcheck.model.Walker;

/**
 * The launcher: logging in, and the forgotten-password steps, one at a time in one frame. A walker
 * still saved (LOGOUT removes it) goes straight to the schedule.
 */
public class LoginActivity extends BaseActivity {

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        if (Walker.getWalker(this) != null) {
            startActivity(new Intent(this, CalendarActivity.class));
            finish();
            // Returns before setContentView, so the login layout is never built for a saved
            // walker.
            return;
        }
        setContentView(R.layout.activity_login);
        // Only on first creation: on recreation the fragment manager restores the step on screen,
        // and a new login fragment would replace it.
        if (savedInstanceState == null) {
            startLoginFragment();
        }
    }

    public void startLoginFragment() {
        showFragment(new LoginFragment());
    }

    public void startForgotPasswordFragment(String username) {
        SecurityQuestionFragment fragment = new SecurityQuestionFragment();
        fragment.setUsername(username);
        showFragment(fragment);
    }

    public void startSecurityCheckFragment(String question, String username) {
        SecurityCheckFragment fragment = new SecurityCheckFragment();
        fragment.setQuestion(question);
        fragment.setUsername(username);
        showFragment(fragment);
    }

    private void showFragment(Fragment fragment) {
        // Replaced without being added to the back stack, so Back leaves the activity rather than
        // going to the previous step.
        getSupportFragmentManager().beginTransaction().replace(R.id.content, fragment).commit();
    }
}
