/*
 * Shows walks as day pages in a ViewPager with sliding tabs, builds the pages from all walks
 * stored in the local database, and asks the server for more days when the user swipes near either
 * end of the loaded date range. Each page selection goes through makeWalksCall, which compares the
 * page's date with the loaded range held by WalksApiHelper and marks a request as in flight before
 * sending it. Rows hand their progress views to this fragment through ReceivedProgressView, and a
 * once-per-second Runnable on the Handler refreshes their timer overlays until the fragment
 * pauses. refreshViews rebuilds the adapter from the database while keeping the current page.
 */
package com.qualafen.petcheck.fragment;

import android.os.Bundle;
import android.os.Handler;
import android.support.v4.view.ViewPager;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;

import com.actionbarsherlock.app.SherlockFragment;
import com.qualafen.petcheck.CalendarActivity;
import com.qualafen.petcheck.R;
import com.qualafen.petcheck.adapter.WalkPagerAdapter;
import com.qualafen.petcheck.api.PetCheckApi;
import com.qualafen.petcheck.api.WalksApiHelper;
import com.qualafen.petcheck.db.DatabaseWrapper;
import com.qualafen.petcheck.model.Walker;
import com.qualafen.petcheck.util.ApiHelper;
import com.qualafen.petcheck.util.ProgressViewTracker;
import com.qualafen.petcheck.util.ProgressViews;
import com.qualafen.petcheck.util.WalkItemUtils;
import com.qualafen.petcheck.view.SlidingTabLayout;

import java.util.ArrayList;
import java.util.List;

import org.joda.time.LocalDate;

public class WalkTabFragment extends SherlockFragment implements ProgressViewTracker {
    private static final String TAG = WalkTabFragment.class.getSimpleName();
    private ViewPager mViewPager;
    private SlidingTabLayout mSlidingTabLayout;
    private WalkPagerAdapter mWalkPagerAdapter;
    private DatabaseWrapper dbWrapper;
    /**
     * Progress views received from the adapter's rows; each tick of updateProgress redraws every
     * entry.
     */
    private List<ProgressViews> mProgressViews = new ArrayList<ProgressViews>();
    /**
     * Created without a Looper argument, so it posts to the thread that creates the fragment.
     */
    private Handler handler = new Handler();
    /**
     * Guards ReceivedProgressView so that only one self-reposting timer chain is started.
     */
    private boolean mStartedTimer = false;

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container,
                             Bundle savedInstanceState) {

        View view = inflater.inflate(R.layout.fragment_walk, null);

        dbWrapper = DatabaseWrapper.getInstance(getActivity());
        mWalkPagerAdapter = new WalkPagerAdapter(getActivity(), dbWrapper.getAllWalks(), this);

        mViewPager = (ViewPager) view.findViewById(R.id.viewpager);
        mViewPager.setAdapter(mWalkPagerAdapter);
        // Opens on page index 15 rather than the first page, leaving earlier pages to swipe back
        // to.
        mViewPager.setCurrentItem(15);
        mViewPager.setOnPageChangeListener(pagerListener);

        mSlidingTabLayout = (SlidingTabLayout) view.findViewById(R.id.sliding_tabs);
        mSlidingTabLayout.setDividerColors(android.R.color.transparent);
        mSlidingTabLayout.setSelectedIndicatorColors(android.R.color.transparent);
        mSlidingTabLayout.setCustomTabView(R.layout.tab_layout, R.id.day_text, R.id.date_text);
        mSlidingTabLayout.setViewPager(mViewPager);
        return view;
    }

    /**
     * Requests six more days from the server when the selected page is within two days of either
     * end of the loaded range. Example: if the latest loaded date is day 20 and the page shows day
     * 18 or later, days 21 to 26 are requested; otherwise, if the earliest is day 10 and the page
     * shows day 12 or earlier, days 4 to 9 are requested. The backward check runs only when the
     * forward one fails.
     */
    private void makeWalksCall(final int position) {
        LocalDate currentCallDate = mWalkPagerAdapter.getDate(position);
        LocalDate maxDate = WalksApiHelper.getInstance().getMaxDate();
        //Selected day is near the latest loaded date: load the days after it
        if (maxDate.minusDays(2).compareTo(currentCallDate) <= 0) {
            LocalDate start = maxDate.plusDays(1);
            LocalDate end = maxDate.plusDays(6);
            // Skips the call if a request covering start is already running or start is already
            // loaded, so repeated swipes near the edge do not send duplicates.
            if (!ApiHelper.isCallingWalks(getActivity(), start) && !WalksApiHelper.getInstance().containsDate(start)) {
                Log.d(TAG, "sending: "+position);
                // Marked as in flight before sending so the check above sees it on the next page
                // change; results arrive through the activity's walksResultReceiver.
                ApiHelper.setIsCallingWalks(getActivity(), true, start, end);
                PetCheckApi.walks(getActivity(), ((CalendarActivity) getActivity()).walksResultReceiver,
                        Walker.getWalker(getActivity()).walker_id, start, end);
            }
        } else {
            LocalDate minDate = WalksApiHelper.getInstance().getMinimumDate();
            //Selected day is near the earliest loaded date: load the days before it
            if (minDate.plusDays(2).compareTo(currentCallDate)>=0) {
                LocalDate start = minDate.minusDays(6);
                LocalDate end = minDate.minusDays(1);
                // Checks end, the day next to the loaded range, against in-flight and loaded
                // dates.
                if (!ApiHelper.isCallingWalks(getActivity(), end) && !WalksApiHelper.getInstance().containsDate(end)) {
                    Log.d(TAG, "sending: " + position);
                    ApiHelper.setIsCallingWalks(getActivity(), true, start, end);
                    PetCheckApi.walks(getActivity(), ((CalendarActivity) getActivity()).walksResultReceiver,
                            Walker.getWalker(getActivity()).walker_id, start, end);
                }
            }
        }
    }

    /**
     * Only page selection triggers loading; scroll events are ignored.
     */
    private ViewPager.OnPageChangeListener pagerListener = new ViewPager.OnPageChangeListener() {
        @Override
        public void onPageScrolled(final int position, final float positionOffset,
                final int positionOffsetPixels) {

        }

        @Override
        public void onPageScrollStateChanged(int state) {
        }

        @Override
        public void onPageSelected(int position) {
            Log.d(TAG, "makeWalksCall: "+position);
            makeWalksCall(position);
        }

    };

    /**
     * Redraws every tracked timer overlay, then reposts itself one second later, so it repeats
     * until stopUpdateTimer removes it from the handler.
     */
    Runnable updateProgress = new Runnable() {
        @Override
        public void run() {
            for (ProgressViews progressView : mProgressViews) {
                WalkItemUtils.setTimerOverlay(getActivity(), progressView, mViewPager);
            }
            handler.postDelayed(updateProgress, 1000);
        }
    };

    /**
     * Runs the first tick at once on the calling thread rather than waiting a second.
     */
    void startUpdateTimer() {
        mStartedTimer = true;
        updateProgress.run();
    }

    void stopUpdateTimer() {
        mStartedTimer = false;
        handler.removeCallbacks(updateProgress);
    }

    @Override
    public void onViewCreated(View view, Bundle savedInstanceState) {
    }

    @Override
    public void onPause() {
        super.onPause();
        // Removing the pending tick here means no overlay updates run while the fragment is
        // paused.
        stopUpdateTimer();
    }

    @Override
    public void ReceivedProgressView(ProgressViews view) {
        // Views are added here and dropped only when refreshViews rebuilds the adapter, so every
        // received view is refreshed on each tick.
        mProgressViews.add(view);
        // Only the first view received after a stop starts the timer; later ones join the running
        // loop.
        if (!mStartedTimer) {
            startUpdateTimer();
        }
    }
    
    public void refreshViews()
    {
    	Log.d(TAG, "refreshing views");
    	// Does nothing before the view is created or when the fragment is detached from its
    	// activity.
    	if(mViewPager != null && dbWrapper != null && getActivity() != null)
    	{
    		// Saved before swapping adapters and restored afterwards so the user stays on the same
    		// page.
    		int pageLocation = mViewPager.getCurrentItem();
    		// The new adapter's rows hand in their own progress views; the old ones are dropped.
    		mProgressViews.clear();
    		mWalkPagerAdapter = new WalkPagerAdapter(getActivity(), dbWrapper.getAllWalks(), this);
    		mViewPager.setAdapter(mWalkPagerAdapter);
    		mViewPager.setCurrentItem(pageLocation);
    	}
    }

}
