/*
 * Supplies the shared fixture and helpers for the app's Robolectric tests: a stub server with
 * seeded data, an installed scanner app, and helpers that act as both user and system. runApp is
 * the core loop. It idles the main looper, then repeatedly takes the next started service, runs
 * its start command on the one controller kept for that class, and idles again, until nothing new
 * was started. Most helpers end with runApp, so a test's next assertion sees the whole chain of
 * work the step caused. stopApp clears static singletons and collections after each test so the
 * next starts clean.
 */
package com.qualafen.petcheck;

import static org.junit.Assert.assertEquals;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.Service;
import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.location.Location;
import android.location.LocationManager;
import android.os.Looper;
import android.os.SystemClock;
import android.support.v4.content.LocalBroadcastManager;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ListView;
import android.widget.TextView;

import com.google.gson.GsonBuilder;
import com.qualafen.petcheck.api.WalksApiHelper;
import com.qualafen.petcheck.api.action.AbstractAction;
import com.qualafen.petcheck.db.DatabaseWrapper;
import com.qualafen.petcheck.gpstracker.GPSTrackingService;
import com.qualafen.petcheck.gpstracker.LocationServices;
import com.qualafen.petcheck.model.Walk;
import com.qualafen.petcheck.model.Walker;
import com.qualafen.petcheck.stubserver.StubApiServer;
import com.qualafen.petcheck.util.ApiHelper;
import com.qualafen.petcheck.util.Constants;

import java.io.File;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.Set;

import org.joda.time.DateTime;
import org.joda.time.DateTimeUtils;
import org.junit.After;
import org.junit.Before;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ServiceController;
import org.robolectric.shadows.ShadowPackageManager;
import org.robolectric.shadows.ShadowPausedAsyncTask;
import org.robolectric.util.ReflectionHelpers;

/**
 * Each test runs against a fresh stub API server. The test plays the system's part: it runs the
 * services the app starts (one instance per service class, as the system keeps them) and lets the
 * main looper run. The actions' background work runs at once on the main thread, where
 * Robolectric's ResultReceiver hands their results straight to the app.
 */
@RunWith(PetCheckTestRunner.class)
public abstract class PetCheckTest {

    /**
     * A new server replaces this one before every test, and tests read seeded walks from it.
     */
    protected StubApiServer server;
    /**
     * Keyed by service class, so a second start reaches the instance already created, which
     * subclasses also read to inspect a service.
     */
    protected final Map<Class<?>, ServiceController<?>> services = new HashMap<>();

    @Before
    public void startServer() {
        server = new StubApiServer(new File("stubs/seed.json"));
        // Port 0 lets the server pick a free port, which baseUrl then carries.
        server.start(0);
        Constants.BASE_URL = server.baseUrl();
        // AsyncTask work runs inline on the calling thread.
        ShadowPausedAsyncTask.overrideExecutor(Runnable::run);
    }

    /** The QR scanner app (ZXing's, outside the app) is installed, so a scan asks it. */
    @Before
    public void installScanner() throws Exception {
        String pkg = "com.google.zxing.client.android";
        ComponentName scanner = new ComponentName(pkg, pkg + ".CaptureActivity");
        ShadowPackageManager pm = shadowOf(RuntimeEnvironment.getApplication().getPackageManager());
        // The activity is registered with the SCAN action in the default category, so an implicit
        // scan intent resolves to it.
        pm.addActivityIfNotPresent(scanner);
        IntentFilter filter = new IntentFilter(pkg + ".SCAN");
        filter.addCategory(Intent.CATEGORY_DEFAULT);
        pm.addIntentFilterForActivity(scanner, filter);
    }

    /** Plays the scanner: answers the activity's pending scan request with the QR code. */
    protected void scan(Activity activity, String qrCode) {
        // The next started activity is taken to be the pending scan request. The result returns
        // SCAN_RESULT to the activity's result handling.
        Intent request = shadowOf(activity).getNextStartedActivity();
        shadowOf(activity).receiveResult(request, Activity.RESULT_OK, new Intent().putExtra("SCAN_RESULT", qrCode));
        runApp();
    }

    /** Sam's schedule screen, with the walks call answered. */
    protected CalendarActivity calendar() {
        // logIn saves sam locally, so opening the schedule needs only the walks call.
        logIn("sam");
        CalendarActivity calendar = Robolectric.buildActivity(CalendarActivity.class).setup().get();
        runApp();
        return calendar;
    }

    protected static void drawer(CalendarActivity calendar, String entry) {
        ListView list = (ListView) calendar.findViewById(R.id.left_drawer);
        for (int i = 0; i < list.getCount(); i++) {
            // Rows are built fresh for each index and matched by content description. An unknown
            // entry fails with its name.
            if (entry.contentEquals(list.getAdapter().getView(i, null, list).getContentDescription())) {
                clickRow(list, i);
                return;
            }
        }
        throw new AssertionError(entry);
    }

    protected static void clickRow(ListView list, int position) {
        View row = list.getAdapter().getView(position, null, list);
        // performItemClick calls the list's item-click listener with the row, its position and its
        // id.
        list.performItemClick(row, position, list.getItemIdAtPosition(position));
    }

    protected <T extends Activity> T next(Activity from, Class<T> type) {
        Intent intent = shadowOf(from).getNextStartedActivity();
        // Fails if a different activity was started. Building with the same intent gives the new
        // screen its extras.
        assertEquals(type.getName(), intent.getComponent().getClassName());
        T activity = Robolectric.buildActivity(type, intent).setup().get();
        runApp();
        return activity;
    }

    /** Sam's start screen for a seeded walk, as after its scan. */
    protected StartWalkActivity startScreen(int walkId) {
        logIn("sam");
        // The DateTime deserializer lets Gson turn the server's seeded walk JSON into the Walk
        // passed to the start screen.
        Walk walk = new GsonBuilder().registerTypeAdapter(DateTime.class, new AbstractAction.DateTimeDeserializer())
                .create().fromJson(server.walk(walkId), Walk.class);
        Intent start = new Intent(RuntimeEnvironment.getApplication(), StartWalkActivity.class)
                .putExtra(StartWalkActivity.WALK, walk);
        return Robolectric.buildActivity(StartWalkActivity.class, start).setup().get();
    }

    /** A GPS fix now, given to the device's location provider. */
    protected void fix(double latitude, float accuracy) {
        Location location = new Location(LocationManager.GPS_PROVIDER);
        location.setLatitude(latitude);
        // The longitude is fixed, so tests vary only latitude and accuracy.
        location.setLongitude(-89.65);
        location.setAccuracy(accuracy);
        location.setTime(System.currentTimeMillis());
        location.setElapsedRealtimeNanos(SystemClock.elapsedRealtimeNanos());
        LocationManager locationManager = (LocationManager) RuntimeEnvironment.getApplication()
                .getSystemService(Context.LOCATION_SERVICE);
        // The fix goes to the listeners registered with the LocationManager, and runApp then runs
        // any service the app starts in reply.
        shadowOf(locationManager).simulateLocation(location);
        runApp();
    }

    /** The sandbox, and so the app's static state, is shared between tests: each starts anew. */
    @After
    public void stopApp() {
        server.stop();
        DateTimeUtils.setCurrentMillisSystem();
        // getInstance runs first, so an instance exists whenever destroyInstance is called.
        DatabaseWrapper.getInstance(RuntimeEnvironment.getApplication());
        DatabaseWrapper.destroyInstance();
        // Static singletons are nulled by field name so the next test builds them fresh, and the
        // static mWalks and sCallingDays collections are emptied. ReflectionHelpers throws if a
        // name no longer matches a field.
        ReflectionHelpers.setStaticField(LocationServices.class, "mInstance", null);
        ReflectionHelpers.setStaticField(WalksApiHelper.class, "instance", null);
        ReflectionHelpers.setStaticField(LocalBroadcastManager.class, "mInstance", null);
        ((List<?>) ReflectionHelpers.getStaticField(GPSTrackingService.class, "mWalks")).clear();
        ((Set<?>) ReflectionHelpers.getStaticField(ApiHelper.class, "sCallingDays")).clear();
    }

    /** Runs every started service until nothing is left to do. */
    protected void runApp() {
        // Posted work may itself start services, so the looper is idled before the first check.
        shadowOf(Looper.getMainLooper()).idle();
        Intent intent;
        while ((intent = shadowOf(RuntimeEnvironment.getApplication()).getNextStartedService()) != null) {
            // Each start reruns onStartCommand on the same instance with flags 0 and start id 1.
            service(intent).withIntent(intent).startCommand(0, 1);
            shadowOf(Looper.getMainLooper()).idle();
        }
    }

    protected <T extends Service> ServiceController<T> service(Intent intent) {
        try {
            // The intent must name an explicit component, whose class is loaded by name.
            Class<T> type = (Class<T>) Class.forName(intent.getComponent().getClassName());
            if (!services.containsKey(type)) {
                // create runs onCreate only once per class, on the first start.
                services.put(type, Robolectric.buildService(type, intent).create());
            }
            return (ServiceController<T>) services.get(type);
        } catch (ClassNotFoundException e) {
            // A missing class fails the test rather than surfacing as a checked exception.
            throw new AssertionError(e);
        }
    }

    protected void logIn(String username) {
        Walker walker = new Walker();
        // Any name other than sam gets jess's id 102 and names.
        walker.walker_id = username.equals("sam") ? 101 : 102;
        walker.walker_first_name = username.equals("sam") ? "Sam" : "Jess";
        walker.walker_last_name = username.equals("sam") ? "Rivers" : "Moore";
        walker.licensee_id = 1;
        Walker.saveWalker(RuntimeEnvironment.getApplication(), walker);
    }

    /** The texts a person sees on the screen, in layout order. */
    protected static String screenText(Activity activity) {
        StringBuilder text = new StringBuilder();
        collectText(activity.getWindow().getDecorView(), text);
        return text.toString();
    }

    private static void collectText(View view, StringBuilder text) {
        // An invisible or gone view is skipped together with all its children.
        if (view.getVisibility() != View.VISIBLE) {
            return;
        }
        if (view instanceof TextView) {
            TextView textView = (TextView) view;
            // An empty field shows its hint, so the hint counts as the visible text.
            CharSequence shown = textView.getText().length() > 0 ? textView.getText() : textView.getHint();
            if (shown != null && shown.length() > 0) {
                text.append(shown).append('\n');
            }
        }
        if (view instanceof ViewGroup) {
            for (int i = 0; i < ((ViewGroup) view).getChildCount(); i++) {
                collectText(((ViewGroup) view).getChildAt(i), text);
            }
        }
    }
}
