/*
 * Shows the start-walk screen for the walk passed in the launching intent, choosing a fragment by
 * the walk's status and handing that walk to it as a serialized argument. The statuses
 * "scheduled", "approved", the different-walker value and the unscheduled value use
 * ScheduledFragment, the last two with an extra true flag, while "offline" uses
 * NotScheduledFragment. Any other status leaves the content area empty. Leaving by Back or Up
 * rejects and removes the walk unless its walk_status is "approved".
 */
package com.qualafen.petcheck;

import android.os.Bundle;
import android.support.v4.app.FragmentTransaction;

import com.actionbarsherlock.view.MenuItem;
import com.qualafen.petcheck.api.PetCheckApi;
import com.qualafen.petcheck.fragment.startwalk.NotScheduledFragment;
import com.qualafen.petcheck.fragment.startwalk.ScheduledFragment;
import com.qualafen.petcheck.model.Walk;
import com.qualafen.petcheck.util.CachedNetworkCalls;

public class StartWalkActivity extends BaseActivity {

    public static final String WALK = "walk";
    public static final String DIFFERENT_WALKER = "different_walker";
    public static final String UNSCHEDULED = "unscheduled";
    /**
     * Static, so one walk is shared by every instance of this activity; onCreate overwrites it
     * each time.
     */
    private static Walk mWalk;
    private NotScheduledFragment mNotScheduledFragment;
    private ScheduledFragment mScheduledFragment;
    private static final String TAG = StartWalkActivity.class.getSimpleName();


    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_start_walk);

        getSupportActionBar().setDisplayHomeAsUpEnabled(true);
        if (savedInstanceState == null) {
            // Both branches take the walk from the launching intent, which is delivered again when
            // the activity is recreated.
            mWalk = (Walk)getIntent().getSerializableExtra(WALK);
        } else {
            mWalk = (Walk)getIntent().getSerializableExtra(WALK);
        }

        // replace() removes whatever fragment already sits in R.id.content, so a recreated
        // activity does not stack a second copy on top of a restored one.
        if (mWalk.status.equals("scheduled") || mWalk.status.equals("approved")) {
            mScheduledFragment  = new ScheduledFragment();
            Bundle args = new Bundle();
            args.putSerializable(WALK, mWalk);
            mScheduledFragment.setArguments(args);
            FragmentTransaction ft = getSupportFragmentManager().beginTransaction();
            ft.replace(R.id.content, mScheduledFragment).commit();
        } else if (mWalk.status.equals(DIFFERENT_WALKER)) {
            mScheduledFragment  = new ScheduledFragment();
            Bundle args = new Bundle();
            args.putSerializable(WALK, mWalk);
            args.putBoolean(DIFFERENT_WALKER, true);
            mScheduledFragment.setArguments(args);
            FragmentTransaction ft = getSupportFragmentManager().beginTransaction();
            ft.replace(R.id.content, mScheduledFragment).commit();
        } else if (mWalk.status.equals(UNSCHEDULED)) {
            mScheduledFragment = new ScheduledFragment();
            Bundle args = new Bundle();
            args.putSerializable(WALK, mWalk);
            args.putBoolean(UNSCHEDULED, true);
            mScheduledFragment.setArguments(args);
            FragmentTransaction ft = getSupportFragmentManager().beginTransaction();
            ft.replace(R.id.content, mScheduledFragment).commit();
        } else if (mWalk.status.equals("offline")) {
            mNotScheduledFragment = new NotScheduledFragment();
            Bundle args = new Bundle();
            args.putSerializable(WALK, mWalk);
            args.putBoolean("offline", true);
            mNotScheduledFragment.setArguments(args);
            FragmentTransaction ft = getSupportFragmentManager().beginTransaction();
            ft.replace(R.id.content, mNotScheduledFragment).commit();
        }


    }

    @Override
    public void onSaveInstanceState(Bundle savedInstanceState) {
        savedInstanceState.putSerializable(WALK, mWalk);
        super.onSaveInstanceState(savedInstanceState);
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem menuItem) {
        if (menuItem.getItemId() == android.R.id.home) {
            // Up goes through onBackPressed, so it takes the same reject-or-finish path as the
            // Back key.
            onBackPressed();
        }
        return super.onOptionsItemSelected(menuItem);
    }

    @Override
    public void onBackPressed() {
        // Checks walk_status, not the status field used in onCreate. For anything other than
        // "approved", the server is told to reject the walk, then its database row and cached
        // network calls are dropped; mWalk stays in memory, so its walk_id is still readable after
        // the delete.
        if (mWalk.walk_status.equals("approved")) {
            finish();
        } else {
            PetCheckApi.rejectWalk(this, null, mWalk.walk_id);
            dbWrapper.deleteWalk(mWalk);
            CachedNetworkCalls.clearCachedCalls(this, mWalk.walk_id);
            finish();
        }
    }
}
