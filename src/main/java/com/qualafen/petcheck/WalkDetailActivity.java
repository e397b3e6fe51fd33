/*
 * Shows one stored walk, looked up by an integer id, as a header with a live timer plus a two-tab
 * ViewPager whose pages come from WalkDetailPagerAdapter. The walk is reread from the database on
 * each resume. If it has been deleted, the screen closes; if it has ended but not been submitted,
 * the user is offered a jump to SubmitWalkActivity. Tabs and pager pages stay in step through
 * listeners on both sides. Menu items and barcode results depend on walk_status: a scan goes to
 * checkQrCode for an "approved" walk and to endWalk for an "in_process" one.
 */
package com.qualafen.petcheck;

import android.content.DialogInterface;
import android.content.Intent;
import android.os.Bundle;
import android.os.Handler;
import android.support.v4.app.FragmentTransaction;
import android.support.v4.view.ViewPager;

import com.actionbarsherlock.app.ActionBar;
import com.actionbarsherlock.view.Menu;
import com.actionbarsherlock.view.MenuItem;
import com.google.zxing.integration.android.IntentIntegrator;
import com.google.zxing.integration.android.IntentResult;
import com.qualafen.petcheck.adapter.WalkDetailPagerAdapter;
import com.qualafen.petcheck.db.DatabaseWrapper;
import com.qualafen.petcheck.model.Walk;
import com.qualafen.petcheck.util.DialogFragmentHelper;
import com.qualafen.petcheck.util.ProgressViews;
import com.qualafen.petcheck.util.ViewHolder;
import com.qualafen.petcheck.util.WalkItemUtils;

import org.joda.time.format.DateTimeFormat;
import org.joda.time.format.DateTimeFormatter;

public class WalkDetailActivity extends BaseActivity  {

    private WalkDetailPagerAdapter mPagerAdapter;
    private ViewPager mViewPager;
    /**
     * Stops the two tabs from being added again on later onResumeFragments calls.
     */
    private boolean mHasSetUpActionBar = false;
    public static final String WALK_ID = "walk_id";
    private Integer mWalkId;
    private Walk mWalk;
    /**
     * A separate wrapper field, obtained with the application context in onCreate.
     */
    private DatabaseWrapper dbWrapper;
    private static final String TAG = WalkDetailActivity.class.getSimpleName();
    private Handler handler;
    private ProgressViews mProgressViews;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_walk_detail);
        if (savedInstanceState == null) {
            Intent intent = getIntent();
            // -1 is the fallback when no id was passed; getWalk is then asked for that id, and a
            // null result finishes the screen.
            mWalkId = intent.getIntExtra(WALK_ID, -1);
        } else {
            mWalkId = savedInstanceState.getInt(WALK_ID, -1);
        }
        dbWrapper = DatabaseWrapper.getInstance(getApplicationContext());
        mWalk = dbWrapper.getWalk(mWalkId);
        if (mWalk == null) {
            // finish() does not return from onCreate, so the handler below is still created.
            finish();
        }


        handler = new Handler();

    }

    @Override
    public void onResumeFragments() {
        super.onResumeFragments();
        // The adapter is rebuilt on every fragment resume, while the tabs are added only the first
        // time.
        setUpViewPager();
        if (!mHasSetUpActionBar) {
            setUpActionBar();
        }
    }


    @Override
    public void onResume() {
        super.onResume();
        if (mWalk != null) {
            // Reloads by id so changes made on other screens show up; a walk removed in the
            // meantime closes this screen before the header is rebuilt.
            mWalk = dbWrapper.getWalk(mWalk.walk_id);
            if (mWalk == null) {
                finish();
                return;
            }
        }

        // The listener passed to the dialog opens SubmitWalkActivity with the freshly loaded walk
        // and finishes this screen.
        if (mWalk.has_ended && mWalk.has_submitted != true) {
            DialogFragmentHelper.showAlertWithOption(this, "Need Action", "You haven't submitted this walk. Do that now?", "No", "Yes",  new DialogInterface.OnClickListener() {
                @Override
                public void onClick(DialogInterface dialog, int which) {
                    Intent intent = new Intent(WalkDetailActivity.this, SubmitWalkActivity.class);
                    intent.putExtra(SubmitWalkActivity.WALK, mWalk);
                    startActivity(intent);
                    finish();
                }
            }).show();
        }

        setUpTopPage();
    }

    @Override
    public void onPause() {
        super.onPause();
        stopUpdateTimer();
    }

    private void setUpTopPage() {
        ViewHolder viewHolder = new ViewHolder(findViewById(R.id.parent_view));
        // The timer is started only when the helper returns views to update.
        mProgressViews = WalkItemUtils.getPopulatedViewHolder(this, viewHolder, mWalk, false);

        if(mProgressViews != null) {
            startUpdateTimer();
        }
    }

    private void startUpdateTimer() {
        // Runs once immediately, then the runnable reschedules itself. onPause removes it, so each
        // resume starts a single chain.
        mUpdateTimer.run();
    }

    // Refreshes the timer overlay and reschedules itself every second
    Runnable mUpdateTimer = new Runnable() {
        @Override
        public void run() {
            if (mProgressViews != null) {
                WalkItemUtils.setTimerOverlay(WalkDetailActivity.this, mProgressViews, findViewById(R.id.parent_view));
            }
            // Rescheduling happens even when mProgressViews is null, so the loop runs until
            // stopUpdateTimer removes it.
            handler.postDelayed(mUpdateTimer, 1000);
        }
    };

    private void stopUpdateTimer() {
        handler.removeCallbacks(mUpdateTimer);
    }


    @Override
    public void onSaveInstanceState(Bundle savedInstanceState) {
        // Only the id is saved; onCreate uses it to reload the walk from the database.
        savedInstanceState.putInt(WALK_ID, mWalkId);
        super.onSaveInstanceState(savedInstanceState);
    }


    private void setUpViewPager() {
        mPagerAdapter = new WalkDetailPagerAdapter(getSupportFragmentManager(), mWalkId, this);


        // Set up the ViewPager with the sections adapter.
        mViewPager = (ViewPager) findViewById(R.id.viewpager);
        mViewPager.setAdapter(mPagerAdapter);
        // Page swipes select the matching tab, and the tab listener sets the pager page, so the
        // tab order must match the adapter's page order.
        mViewPager.setOnPageChangeListener(new ViewPager.SimpleOnPageChangeListener() {
            @Override
            public void onPageSelected(int position) {
                // When swiping between pages, select the
                // corresponding tab.
                getSupportActionBar().setSelectedNavigationItem(position);
            }
        });
    }

    private void setUpActionBar() {

        // Set up the action bar.
        final ActionBar actionBar = getSupportActionBar();
        actionBar.setNavigationMode(ActionBar.NAVIGATION_MODE_TABS);

        ActionBar.TabListener tabListener = new ActionBar.TabListener() {
            @Override
            public void onTabSelected(ActionBar.Tab tab, FragmentTransaction fragmentTransaction) {
                mViewPager.setCurrentItem(tab.getPosition());
            }

            @Override
            public void onTabUnselected(ActionBar.Tab tab, FragmentTransaction fragmentTransaction) {

            }

            @Override
            public void onTabReselected(ActionBar.Tab tab, FragmentTransaction fragmentTransaction) {

            }
        };

        // Add 2 tabs, specifying the tab's icon and TabListener
        actionBar.addTab(actionBar.newTab()
                .setIcon(getResources().getDrawable(R.drawable.tab_customer))
                .setText("")
                .setTabListener(tabListener));
        actionBar.addTab(actionBar.newTab()
                .setIcon(getResources().getDrawable(R.drawable.tab_dog))
                .setText("")
                .setTabListener(tabListener));
        actionBar.setDisplayHomeAsUpEnabled(true);
        // The title shows the scheduled date as the full weekday name, the full month name and the
        // day of the month.
        DateTimeFormatter dateTimeFormatter = DateTimeFormat.forPattern("EEEE, MMMM d");
        actionBar.setTitle(mWalk.scheduled_time.toString(dateTimeFormatter));
        mHasSetUpActionBar = true;
    }

    @Override
    public boolean onCreateOptionsMenu(Menu menu) {
        // Inflate the menu; this adds items to the action bar if it is present.
        getSupportMenuInflater().inflate(R.menu.walk_detail, menu);
        // The camera shows only for "in_process" walks; the scanner is hidden only for "completed"
        // ones.
        if (mWalk.walk_status.equals("completed")) {
            menu.findItem(R.id.action_bar_code_scanner).setVisible(false);
            menu.findItem(R.id.action_camera).setVisible(false);
        }
        if (!mWalk.walk_status.equals("in_process")) {
            menu.findItem(R.id.action_camera).setVisible(false);
        }
        return super.onCreateOptionsMenu(menu);
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        int id = item.getItemId();

        if (id == R.id.action_bar_code_scanner) {
            launchBarCodeScanner("none");
        }
        if (id == R.id.action_camera) {
            Intent intent = new Intent(this, AddPhotosActivity.class);
            intent.putExtra(SubmitWalkActivity.WALK, mWalk);
            startActivity(intent);
            overridePendingTransition(R.anim.slide_up, R.anim.no_change);
        }
        if (id == android.R.id.home) {
           finish();
        }
        return super.onOptionsItemSelected(item);
    }

    @Override
    public void onActivityResult(int requestCode, int resultCode, Intent data) {
        // Handles only a successful ZXing scan; other results, and walks in any other status, are
        // ignored.
        if (IntentIntegrator.REQUEST_CODE == requestCode && resultCode == RESULT_OK) {
            IntentResult result = IntentIntegrator.parseActivityResult(requestCode, resultCode, data);
            if (mWalk.walk_status.equals("approved")) {
                checkQrCode(result.getContents(), mWalk.walk_id);
            } else if (mWalk.walk_status.equals("in_process")) {
                endWalk(mWalk, result.getContents());
            }
        }

    }


}
