/*
 * Asserts nothing: the single test passes whenever the login screen can be built and set up, and
 * its output is the stub server's base URL followed by that screen's text.
 */
package com.qualafen.petcheck;

import org.junit.Test;
import org.robolectric.Robolectric;

/**
 * Starts the app: its launcher activity under Robolectric against the stub API server, and prints
 * what the screen shows. Run with: mvn test -Dtest=StartApp
 */
public class StartApp extends PetCheckTest {

    @Test
    public void start() {
        LoginActivity activity = Robolectric.buildActivity(LoginActivity.class).setup().get();
        System.out.println("API server: " + server.baseUrl());
        System.out.println(screenText(activity));
    }
}
