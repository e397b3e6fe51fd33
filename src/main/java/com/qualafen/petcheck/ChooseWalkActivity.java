/*
 * Lets the user pick one walk from a list handed in by the caller. With option substitute it shows
 * a single list fragment, with option override three swipeable tabs, and with any other option
 * neither view. The incoming walks are written to the database and replaced by their stored
 * copies, and the list and option are saved across recreation. Walks not marked from_walks_call
 * are treated as temporary: startWalkCleanup removes all but the chosen one, and leaving through
 * back or home removes them all, rejecting the unscheduled ones through the API.
 */
package com.qualafen.petcheck;

import android.os.Bundle;
import android.support.v4.app.FragmentManager;
import android.support.v4.app.FragmentTransaction;
import android.support.v4.view.ViewPager;
import android.view.View;
import android.widget.FrameLayout;

import com.actionbarsherlock.app.ActionBar;
import com.qualafen.petcheck.adapter.ChooseWalkAdapter;
import com.qualafen.petcheck.api.PetCheckApi;
import com.qualafen.petcheck.db.DatabaseWrapper;
import com.qualafen.petcheck.fragment.choosewalk.ChooseWalkFragment;
import com.qualafen.petcheck.model.Walk;

import java.util.ArrayList;

public class ChooseWalkActivity extends BaseActivity {
    private static final String TAG = ChooseWalkActivity.class.getSimpleName();

    public static final String WALK_LIST = "walk_list";
    public static final String OPTION = "option";

    private ViewPager mViewPager;
    private FrameLayout mContentFrame;
    private ChooseWalkFragment mCoveredFragment;

    private ArrayList<Walk> mWalks = new ArrayList<>();
    private String mOption = "none";

    private ChooseWalkAdapter mChooseWalkAdapter;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_choose_walk);

        if (savedInstanceState == null) {
            mWalks = (ArrayList<Walk>)getIntent().getSerializableExtra(WALK_LIST);
            mOption = getIntent().getStringExtra(OPTION);
            // A missing option falls back to none, which builds neither the covered fragment nor
            // the tabs.
            if (mOption == null)
                mOption = "none";

        } else {
            mWalks = (ArrayList<Walk>)savedInstanceState.getSerializable(WALK_LIST);
            mOption = savedInstanceState.getString(OPTION);
            if (mOption == null)
                mOption = "none";

        }

        dbWrapper = DatabaseWrapper.getInstance(this);
        // The walks are stored first so that the loop below can reload each one by walk_id. After
        // it, mWalks holds the database copies.
        dbWrapper.createWalks(mWalks);

        ArrayList<Walk> realWalks = new ArrayList<>();
        for(Walk w : mWalks)
            realWalks.add(dbWrapper.getWalk(w.walk_id));

        // startWalkCleanup compares walks by walk_id, so a list restored with its own copies works
        // too.
        mWalks = realWalks;
        mViewPager = (ViewPager)findViewById(R.id.viewpager);
        mContentFrame = (FrameLayout)findViewById(R.id.content_frame);

        getSupportActionBar().setDisplayHomeAsUpEnabled(true);

        if (mOption.equals("substitute")) {
            //Set up for covered check in option

            mViewPager.setVisibility(View.GONE);
            mContentFrame.setVisibility(View.VISIBLE);

            setUpCoveredFragment();
        } else if (mOption.equals("override")) {
            //Set up for global password override
            mViewPager.setVisibility(View.VISIBLE);
            mContentFrame.setVisibility(View.GONE);

            setUpOverrideTabs();
        }
    }

    private void setUpCoveredFragment() {

        FragmentManager fm = getSupportFragmentManager();

        // A recreated screen gets its list back from the fragment manager, with the walks it saved.
        mCoveredFragment = (ChooseWalkFragment) fm.findFragmentById(R.id.content_frame);
        if (mCoveredFragment != null)
            return;
        mCoveredFragment = new ChooseWalkFragment();
        // The walk list is handed over only when the fragment is new.
        mCoveredFragment.setWalks(mWalks);

        FragmentTransaction ft = fm.beginTransaction();
        ft.add(R.id.content_frame, mCoveredFragment);
        ft.commit();
    }

    private void setUpOverrideTabs() {
        mChooseWalkAdapter = new ChooseWalkAdapter(getSupportFragmentManager(), mWalks, this);
        mViewPager.setAdapter(mChooseWalkAdapter);

        // When swiping between different app sections, select the corresponding tab.
        // We can also use ActionBar.Tab#select() to do this if we have a reference to the
        // Tab.
        mViewPager.setOnPageChangeListener(new ViewPager.SimpleOnPageChangeListener() {
            @Override
            public void onPageSelected(int position) {
                // Swiping selects the tab at the same index, and selecting a tab moves the pager
                // there, so page i and tab i stay paired.
                getSupportActionBar().setSelectedNavigationItem(position);
            }
        });

        // For each of the sections in the app, add a tab to the action bar.
        final ActionBar bar = getSupportActionBar();
        bar.setNavigationMode(ActionBar.NAVIGATION_MODE_TABS);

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

        // Tabs are matched to pages by position, so this order has to line up with the adapter's
        // page order.
        bar.addTab(bar.newTab().setText("SCHEDULED").setTabListener(tabListener));
        bar.addTab(bar.newTab().setText("COVERING").setTabListener(tabListener));
        bar.addTab(bar.newTab().setText("UNSCHEDULED").setTabListener(tabListener));

    }

    @Override
    public void onSaveInstanceState(Bundle outState)
    {
        // Saves the database copies built in onCreate; on recreation they are stored again and
        // reloaded.
        outState.putSerializable(WALK_LIST, mWalks);
        outState.putString(OPTION, mOption);

        super.onSaveInstanceState(outState);
    }


    @Override
    public boolean onCreateOptionsMenu(com.actionbarsherlock.view.Menu menu) {
        getSupportMenuInflater().inflate(R.menu.choose_walk, menu);
        return true;
    }

    @Override
    public boolean onOptionsItemSelected(com.actionbarsherlock.view.MenuItem item) {

        if (item.getItemId() == android.R.id.home) {
            // Home goes through onBackPressed, so the temporary walks are cleaned up exactly as
            // with the back key.
            onBackPressed();
        }

        return super.onOptionsItemSelected(item);
    }

    public void startWalkCleanup(Walk walk) {

        // Example: with A from the walks call, B temporary and unscheduled, and C temporary and
        // scheduled, choosing A deletes B and C and rejects B. Walks from the walks call always
        // stay. Each reject passes a null receiver, so its result is not handled here.
        for (Walk w : mWalks) {
            if (!w.equals(walk)) {
                if (!w.from_walks_call) {
                    dbWrapper.deleteWalk(w);

                    if (w.status.equals("unscheduled"))
                        PetCheckApi.rejectWalk(this, null, w.walk_id);
                }
            }
        }
    }


    @Override
    public void onBackPressed() {
        // Nothing was chosen, so every temporary walk is deleted, and the unscheduled ones are
        // rejected.
        for (Walk w : mWalks) {
            if (!w.from_walks_call) {
                dbWrapper.deleteWalk(w);

                if (w.status.equals("unscheduled"))
                    PetCheckApi.rejectWalk(this, null, w.walk_id);
            }
        }
        super.onBackPressed();
    }
}
