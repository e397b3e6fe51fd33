/*
 * Hosts the walker's schedule screen behind a navigation drawer and keeps the local walk table in
 * step with the walks API. onCreate fetches fifteen days on either side of today. onResume fetches
 * yesterday through tomorrow unless a fetch covering today is already flagged. The refresh button
 * fetches three days on either side. All three routes report to walksResultReceiver, which clears
 * the in-flight flag, reconciles the database through cleanWalks and redraws the WalkTabFragment.
 * Drawer choices swap the content frame, launch the scanner with a tag, or log out, while
 * mIsRunning and mIsFragmentSafe limit dialogs and redraws to the visible, resumed screen.
 */
package com.qualafen.petcheck;

import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.os.Bundle;
import android.os.Handler;
import android.os.ResultReceiver;
import android.support.v4.app.ActionBarDrawerToggle;
import android.support.v4.app.FragmentTransaction;
import android.support.v4.content.LocalBroadcastManager;
import android.support.v4.view.GravityCompat;
import android.support.v4.widget.DrawerLayout;
import android.view.View;
import android.widget.AdapterView;
import android.widget.ListView;

import com.actionbarsherlock.view.Menu;
import com.actionbarsherlock.view.MenuItem;
import com.actionbarsherlock.view.Window;
import com.qualafen.petcheck.adapter.MenuAdapter;
import com.qualafen.petcheck.api.PetCheckApi;
import com.qualafen.petcheck.api.PetCheckApiResponse;
import com.qualafen.petcheck.api.WalksApiHelper;
import com.qualafen.petcheck.api.action.AbstractAction;
import com.qualafen.petcheck.db.DatabaseWrapper;
import com.qualafen.petcheck.fragment.GlobalPasswordFragment;
import com.qualafen.petcheck.fragment.MyAccountFragment;
import com.qualafen.petcheck.fragment.WalkTabFragment;
import com.qualafen.petcheck.gpstracker.LocationServices;
import com.qualafen.petcheck.model.Walk;
import com.qualafen.petcheck.model.Walker;
import com.qualafen.petcheck.reconnect.ReconnectReceiver;
import com.qualafen.petcheck.util.ApiHelper;
import com.qualafen.petcheck.util.DialogFragmentHelper;
import com.qualafen.petcheck.util.Log;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

import org.joda.time.DateTime;
import org.joda.time.LocalDate;

public class CalendarActivity extends BaseActivity {
    private static final String TAG = CalendarActivity.class.getSimpleName();
    public static final String GET_WALKS = "get_walks";
    /**
     * Static, so it is shared by every instance. It is true only between onStart and onStop, and
     * walksResultReceiver reads it to skip alert dialogs while the screen is not visible.
     */
    private static boolean mIsRunning = false;
    private ListView mDrawerList;
    private ActionBarDrawerToggle mDrawerToggle;
    private DrawerLayout mDrawerLayout;
    // nav drawer title
    private CharSequence mDrawerTitle;

    // used to store app title
    private CharSequence mTitle;
    // slide menu items
    private String mMenuOptions[];
    private WalkTabFragment mWalkTabFragment;
    /**
     * Controls whether onCreateOptionsMenu shows the refresh item. Every change to it is followed
     * by invalidateOptionsMenu, so the menu is rebuilt with the new value.
     */
    private boolean mShowRefreshButton = true;
    private final static String SCAN_IN = "SCAN IN";
    private final static String COVER_APPT = "COVER APPT SCAN";
    private final static String UNSCHEDULED_APPT = "UNSCHEDULED SCAN";
    private final static String MY_ACCOUNT = "MY ACCOUNT";
    private final static String SCHEDULE = "SCHEDULE";
    private final static String SCAN_OVERRIDE = "SCAN OVERRIDE";
    private final static String LOGOUT = "LOGOUT";
    private final static String TITLE_SCAN_OVERRIDE = "Scan Override";
    private final static String TITLE_SCHEDULE = "Schedule";
    private final static String TITLE_MY_ACCOUNT = "My Account";
    /**
     * True from onResumeFragments until onPause. While it is false, a successful walks result
     * still updates the database but leaves the tab fragment alone.
     */
    public boolean mIsFragmentSafe = false;
    /**
     * Static reference to the DatabaseWrapper instance. It is reassigned in each onCreate and read
     * by cleanWalks.
     */
    private static DatabaseWrapper dbWrapper;

    @Override
    public void onStart() {
        super.onStart();
        mIsRunning = true;
        // Registered here and removed in onStop, so reconnect broadcasts only redraw the schedule
        // while the screen is visible.
        LocalBroadcastManager.getInstance(this).registerReceiver(reconnectReceiver, new IntentFilter(ReconnectReceiver.ACTION));
    }

    @Override
    public void onStop() {
        super.onStop();
        mIsRunning = false;
        LocalBroadcastManager.getInstance(this).unregisterReceiver(reconnectReceiver);
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {

        super.onCreate(savedInstanceState);
        requestWindowFeature(Window.FEATURE_INDETERMINATE_PROGRESS);
        setContentView(R.layout.activity_calendar);
        dbWrapper = DatabaseWrapper.getInstance(this);
        LocationServices.getInstance(this.getApplicationContext());

        Boolean getWalks = true;
        if (savedInstanceState == null) {
            // A fresh launch fetches unless the caller passed GET_WALKS as false. A recreated
            // screen reads the false that onSaveInstanceState always writes, so a rotation does
            // not refetch the wide window.
            getWalks = getIntent().getBooleanExtra(GET_WALKS, true);
        } else {
            getWalks = savedInstanceState.getBoolean(GET_WALKS);
        }

        // If today is day 100, d1 is day 85 and d2 is day 115, a 31-day window counting both ends,
        // taken from the device clock.
        final LocalDate d1 = new DateTime().toLocalDate().minusDays(15);
        final LocalDate d2 = new DateTime().toLocalDate().plusDays(15);

        if (getWalks) {
            // The range is flagged as in flight before the request. walksResultReceiver clears the
            // flag for codes 0, 1 and 2.
            ApiHelper.setIsCallingWalks(this, true, d1, d2);
            PetCheckApi.walks(this, walksResultReceiver, Walker.getWalker(this).walker_id, d1, d2);
        } else {
            ApiHelper.setIsCallingWalks(this, false, d1, d2);
        }

        initializeActionBar();
    }

    @Override
    public void onSaveInstanceState(Bundle savedInstanceState) {
        // Always false, whatever the launch intent said, so only the first creation fetches the
        // thirty-one-day window.
        savedInstanceState.putBoolean(GET_WALKS, false);
        super.onSaveInstanceState(savedInstanceState);
    }

    @Override
    public void onPause() {
        super.onPause();
        // Cleared so that walksResultReceiver stops redrawing the tab fragment until
        // onResumeFragments sets the flag again.
        mIsFragmentSafe = false;
    }

    @Override
    public void onResume() {
        super.onResume();

        CharSequence title = getSupportActionBar().getTitle();
        // The refresh item is re-shown only when the bar still reads Schedule. Any other title
        // keeps the value the last drawer choice left.
        if (title.equals(TITLE_SCHEDULE))
            mShowRefreshButton = true;
        invalidateOptionsMenu();
         if (mWalkTabFragment != null) {
            refreshTabFragment();
        }

        // Only today is checked. When no fetch covering today is flagged, the three days from
        // yesterday through tomorrow are flagged and fetched.
        if (!ApiHelper.isCallingWalks(this, new DateTime().toLocalDate())) {
            final LocalDate d1 = new DateTime().toLocalDate().minusDays(1);
            final LocalDate d2 = new DateTime().toLocalDate().plusDays(1);
            ApiHelper.setIsCallingWalks(this, true, d1, d2);
            PetCheckApi.walks(this, walksResultReceiver, Walker.getWalker(this).walker_id, d1, d2);
        }

    }

    @Override
    public void onResumeFragments() {
        super.onResumeFragments();
        // Fragment commits are safe from this point. Each resume replaces the content frame with a
        // new schedule fragment and resets the title, whatever drawer screen was open before.
        mIsFragmentSafe = true;
        getSupportActionBar().setTitle( TITLE_SCHEDULE);
        setUpWalkTabFragment();
    }

    protected ReconnectReceiver reconnectReceiver = new ReconnectReceiver() {
        @Override
        public void onReceive(Context context, Intent intent) {
            super.onReceive(context, intent);
            Log.d(TAG, "Received Tag in Calendar Activity");
            // refreshData here ignores both walks and only redraws the tab fragment.
            refreshData((Walk) intent.getSerializableExtra("old_walk"), (Walk) intent.getSerializableExtra("new_walk"));
        }
    };

    /**
     * Makes the local table match the API for d1 through d2, both days whole: from midnight of d1
     * up to midnight after d2. If apiWalks is empty, every non-offline walk inside the window is
     * deleted.
     * Matching relies on Walk.equals.
     */
    private void cleanWalks(List<Walk> apiWalks, LocalDate d1, LocalDate d2) {

        // Reads every stored walk, not only those in the window; the date test below narrows them.
        List<Walk> localWalks = dbWrapper.getAllWalks();
        for (Walk w : localWalks) {

            // delete local walks inside the date range that the API no longer returns,
            // but keep walks that are still offline.
            if (d1.toDate().compareTo((w.scheduled_time.toDate())) <= 0 &&
                    d2.plusDays(1).toDate().compareTo((w.scheduled_time.toDate())) > 0 &&
                    !(apiWalks.contains(w)) &&
                    !w.status.equals("offline")) {
                dbWrapper.deleteWalk(w);
            }
        }
        // The API list is written back in full only after the stale rows have been removed.
        dbWrapper.insertWalks(apiWalks, true);
    }

    private void refreshTabFragment() {
        if (mWalkTabFragment != null) {
            mWalkTabFragment.refreshViews();

        }
    }

    @Override
    protected void refreshData(Walk oldWalk, Walk newWalk) {
        refreshTabFragment();
    }

    @Override
    protected void onPostCreate(Bundle savedInstanceState) {
        super.onPostCreate(savedInstanceState);
        // Sync the toggle state after onRestoreInstanceState has occurred.
        mDrawerToggle.syncState();
    }

    private void initializeActionBar() {
        mMenuOptions = getResources().getStringArray(R.array.menu_list);

        mDrawerLayout = (DrawerLayout) findViewById(R.id.drawer_layout);
        mDrawerList = (ListView) findViewById(R.id.left_drawer);

        //Set the drawer shadow
        mDrawerLayout.setDrawerShadow(R.drawable.drawer_shadow, GravityCompat.START);

        // Set up the menu adapter
        MenuAdapter adapter =  new MenuAdapter(this, Arrays.asList(mMenuOptions));

        // Set the adapter for the list view
        mDrawerList.setAdapter(adapter);
        // Set the list's click listener
        mDrawerList.setOnItemClickListener(new DrawerItemClickListener());

        mTitle = mDrawerTitle = getTitle();

        // enabling action bar app icon and behaving it as toggle button
        mDrawerToggle = new ActionBarDrawerToggle(this, mDrawerLayout,
                R.drawable.ic_drawer,  R.string.drawer_open, R.string.drawer_close) {

            // Opening or closing the drawer rebuilds the options menu, which re-reads
            // mShowRefreshButton.
            public void onDrawerClosed(View view) {
                supportInvalidateOptionsMenu();
            }

            public void onDrawerOpened(View drawerView) {
                supportInvalidateOptionsMenu();
            }
        };
        mDrawerToggle.setDrawerIndicatorEnabled(true);
        mDrawerLayout.setDrawerListener(mDrawerToggle);

        getSupportActionBar().setDisplayHomeAsUpEnabled(true);
        getSupportActionBar().setHomeButtonEnabled(true);

    }

    private class DrawerItemClickListener implements ListView.OnItemClickListener {
        @Override
        public void onItemClick(AdapterView parent, View view, int position, long id) {
            // The choice is keyed on the row's content description, not its position. A string
            // that matches none of the constants in selectItem only closes the drawer.
            selectItem(view.getContentDescription().toString());
        }
    }
    /** Handles a drawer menu selection */
    private void selectItem(String item) {

        Log.d(TAG, "Position: " + item);

        // Logout drops the stored walker, the DatabaseWrapper instance and the database file
        // before opening login. finish then removes this screen, so back does not return to it.
        if (item.equals(LOGOUT)){
            Walker.removeWalker(this);
            DatabaseWrapper.destroyInstance();
            this.getApplicationContext().deleteDatabase("petcheck.db");

            Intent i = new Intent(CalendarActivity.this, LoginActivity.class);
            startActivity(i);
            finish();

        } else if (item.equals(MY_ACCOUNT)){

            getSupportActionBar().setTitle(TITLE_MY_ACCOUNT);
            getSupportFragmentManager()
                    .beginTransaction()
                    .replace(R.id.content_frame, new MyAccountFragment()).commit();
            mShowRefreshButton = false;
            invalidateOptionsMenu();

        } else if (item.equals(SCHEDULE)){

            // The existing schedule fragment is reused when there is one, whereas
            // onResumeFragments always builds a new one.
            if (mWalkTabFragment == null) {
                mWalkTabFragment = new WalkTabFragment();
            }

            getSupportActionBar().setTitle(TITLE_SCHEDULE);
            getSupportFragmentManager()
                    .beginTransaction()
                    .replace(R.id.content_frame, mWalkTabFragment).commit();
            mShowRefreshButton = true;
            invalidateOptionsMenu();

        } else if (item.equals(SCAN_OVERRIDE)){

            getSupportActionBar().setTitle(TITLE_SCAN_OVERRIDE);
            getSupportFragmentManager()
                    .beginTransaction()
                    .replace(R.id.content_frame, new GlobalPasswordFragment()).commit();
            mShowRefreshButton = false;
            invalidateOptionsMenu();

        } else if (item.equals(SCAN_IN)){
            // The three scan entries differ only in the tag handed to launchBarCodeScanner.
            launchBarCodeScanner("none");

        } else if (item.equals(UNSCHEDULED_APPT)){
            launchBarCodeScanner("unscheduled");

        } else if (item.equals(COVER_APPT)){
            launchBarCodeScanner("substitute");

        }
        // close the drawer
        mDrawerLayout.closeDrawer(mDrawerList);
    }

    private void setUpWalkTabFragment() {
        FragmentTransaction tx = getSupportFragmentManager().beginTransaction();
        // Always a new instance, replacing whatever the content frame held, and kept in
        // mWalkTabFragment so later refreshes reach it.
        mWalkTabFragment = new WalkTabFragment();
        tx.replace(R.id.content_frame, mWalkTabFragment);
        tx.commit();

    }

    @Override
    public boolean onCreateOptionsMenu(Menu menu) {
        // Inflate the menu; this adds items to the action bar if it is present.
        getSupportMenuInflater().inflate(R.menu.calendar, menu);
        MenuItem refreshItem = menu.findItem(R.id.action_bar_refresh);
        // Visibility follows mShowRefreshButton, which is why every change to that flag is paired
        // with invalidateOptionsMenu.
        refreshItem.setVisible(mShowRefreshButton);
        return true;
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        int id = item.getItemId();
        // The home icon toggles the drawer by hand instead of navigating up.
        if (id == android.R.id.home) {
            if (mDrawerLayout.isDrawerOpen(mDrawerList)) {
                mDrawerLayout.closeDrawer(mDrawerList);
            } else {
                mDrawerLayout.openDrawer(mDrawerList);
            }
        } else if (id == R.id.action_bar_refresh) {
            // The button stays hidden while the request runs and is re-shown by any of the three
            // result branches. This path fetches three days on either side without flagging the
            // range first.
            setProgressBarIndeterminateVisibility(true);
            mShowRefreshButton = false;
            invalidateOptionsMenu();
            final LocalDate d1 = new DateTime().toLocalDate().minusDays(3);
            final LocalDate d2 = new DateTime().toLocalDate().plusDays(3);
            PetCheckApi.walks(this, walksResultReceiver, Walker.getWalker(this).walker_id, d1, d2);
        }
        return super.onOptionsItemSelected(item);
    }

    /**
     * Built on the thread that creates the activity, so results arrive through that thread's
     * Handler. The three status checks are separate ifs. Any other code leaves the range flagged,
     * the spinner unchanged and the refresh button hidden if it was hidden.
     */
    public ResultReceiver walksResultReceiver = new ResultReceiver(new Handler()) {
        @Override
        public void onReceiveResult(int resultCode, Bundle resultData) {
            Log.d(TAG, "resultCode: " + resultCode);
            if (resultCode == AbstractAction.STATUS_SUCCESS) {
                // On success the range comes back as LocalDate objects under start and end. The
                // failure and timeout branches instead parse strings from the PARAMS bundle.
                final LocalDate d1 = (LocalDate) resultData.getSerializable("start");
                final LocalDate d2 = (LocalDate) resultData.getSerializable("end");
                ApiHelper.setIsCallingWalks(CalendarActivity.this, false, d1, d2);

                setProgressBarIndeterminateVisibility(true);
                // The range is recorded with WalksApiHelper on every success code, including a
                // response that carries an error.
                WalksApiHelper.getInstance().addDates(d1, d2);
                PetCheckApiResponse<ArrayList<Walk>> response = (PetCheckApiResponse<ArrayList<Walk>>) resultData
                                                    .getSerializable("EXTRA_RESPONSE");
                if (response.hasError()) {
                    if (mIsRunning) {
                        DialogFragmentHelper.showAlertFragment(CalendarActivity.this,
                                "Error", "Failed to get walks");
                    }
                } else  {
                    cleanWalks(response.getData(), d1, d2);
                    // Outside the span from onResumeFragments to onPause, the database is updated
                    // but the fragment is left for the next resume to rebuild.
                    if (mIsFragmentSafe) {
                        refreshTabFragment();
                    }
                }
                setProgressBarIndeterminateVisibility(false);
                mShowRefreshButton = true;
                invalidateOptionsMenu();

            }

            if (AbstractAction.STATUS_FAILURE == resultCode) {
                if (mIsRunning) {
                    DialogFragmentHelper.showAlertFragment(CalendarActivity.this, "Error",
                                "Failed to get walks");
                }
                // The dialog is skipped while the screen is stopped, but the flag, spinner and
                // refresh button are reset either way.
                Bundle params = resultData.getBundle("PARAMS");
                ApiHelper.setIsCallingWalks(CalendarActivity.this, false,
                        new LocalDate(params.getString("start")), new LocalDate(params.getString("end")));
                setProgressBarIndeterminateVisibility(false);
                mShowRefreshButton = true;
                invalidateOptionsMenu();
            }

            if (AbstractAction.STATUS_TIMEOUT == resultCode) {
                if (mIsRunning) {
                    DialogFragmentHelper.showAlertFragment(CalendarActivity.this, "Network Issues",
                        "Experiencing network issues, could not update walks");
                }

                Bundle params = resultData.getBundle("PARAMS");
                LocalDate d1 = new LocalDate( params.getString("start") );
                LocalDate d2 = new LocalDate( params.getString("end"));
                ApiHelper.setIsCallingWalks(CalendarActivity.this, false, d1, d2);

                setProgressBarIndeterminateVisibility(false);
                mShowRefreshButton = true;
                invalidateOptionsMenu();
                // Unlike the success branch, a timeout redraws the tab fragment without checking
                // mIsFragmentSafe, showing whatever the database already holds.
                refreshTabFragment();
            }

        }
    };
 }
