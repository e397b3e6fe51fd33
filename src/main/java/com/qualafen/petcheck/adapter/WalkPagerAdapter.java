/*
 * Supplies a swipeable set of 29 day pages, each filled on demand with that day's walks read from
 * the local database. The date list is fixed once in the constructor, so each page position maps
 * to a date relative to the day the adapter was built. instantiateItem looks up the page's date,
 * queries its walks and picks one of three states: a progress bar while a walk request for that
 * date is pending, a clickable list, or an empty-state text. Progress-view callbacks are passed on
 * to the tracker given at construction.
 */
package com.qualafen.petcheck.adapter;

import android.content.Context;
import android.content.Intent;
import android.support.v4.view.PagerAdapter;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.ListView;
import android.widget.ProgressBar;
import android.widget.TextView;

import com.qualafen.petcheck.R;
import com.qualafen.petcheck.WalkDetailActivity;
import com.qualafen.petcheck.db.DatabaseWrapper;
import com.qualafen.petcheck.model.Walk;
import com.qualafen.petcheck.util.ApiHelper;
import com.qualafen.petcheck.util.DateConverter;
import com.qualafen.petcheck.util.Log;
import com.qualafen.petcheck.util.ProgressViewTracker;
import com.qualafen.petcheck.util.ProgressViews;

import java.util.ArrayList;
import java.util.List;

import org.joda.time.LocalDate;

public class WalkPagerAdapter extends PagerAdapter implements ProgressViewTracker {
    private static final String TAG = WalkPagerAdapter.class.getSimpleName();
    private LayoutInflater mInflater;
    private Context mContext;
    private List<LocalDate> mDateList;
    private ProgressViewTracker mViewTracker;
    private DatabaseWrapper dbWrapper;
    private List<Walk> mWalkList;

    public WalkPagerAdapter(Context context, List<Walk> walks, ProgressViewTracker viewTracker) {
        dbWrapper = DatabaseWrapper.getInstance(context.getApplicationContext());
        mContext = context;
        mViewTracker = viewTracker;
        mInflater = LayoutInflater.from(mContext);
        mWalkList = walks;
        mDateList = new ArrayList<LocalDate>();
        // one page per day, from 15 days ago through 13 days ahead
        for (int i = 0; i < 29; i++) {
            // For i = 0 the offset is 15, giving today minus 15 days; position 15 maps to today
            // because 15 - 15 = 0, and position 28 gives today plus 13.
            LocalDate localDate = LocalDate.now().minusDays(15 - i);
            mDateList.add(localDate);
        }
    }

    @Override
    public int getCount() {
        return mDateList.size();
    }


    /**
     * Valid positions are 0 to 28; anything outside throws from the list lookup.
     */
    public LocalDate getDate(int position) {
        return mDateList.get(position);
    }

    @Override
    public boolean isViewFromObject(View view, Object o) {
        // Pages are keyed by their root view, which instantiateItem returns as the page object.
        return o == view;
    }

    @Override
    public CharSequence getPageTitle(int position) {
        int date = mDateList.get(position).dayOfMonth().get();
        int day = mDateList.get(position).getDayOfWeek();
        // Joins DateConverter's text for the ISO weekday (1 = Monday to 7 = Sunday) with the day
        // of month, so a page dated the 7th ends in "=7".
        return DateConverter.getDateFromInt(day) + "=" + date;
    }

    @Override
    public Object instantiateItem(ViewGroup container, int position) {
        View view = mInflater.inflate(R.layout.walk_list, container, false);
        // attachToRoot is false above, so the inflated root is returned and added here; that same
        // view is what destroyItem later removes.
        container.addView(view);

        LocalDate date = mDateList.get(position);

        // Walks are read from the database every time a page is created, so new rows appear only
        // when the pager recreates the page.
        List<Walk> walks = dbWrapper.getWalks(date);

        ListView walkListView = (ListView) view.findViewById(R.id.walk_list_view);
        TextView noWalkText = (TextView) view.findViewById(R.id.no_walks_text);
        ProgressBar progressBar = (ProgressBar) view.findViewById(R.id.progress_bar);

        // A pending walk request for this date takes priority: only the progress bar shows, even
        // when cached walks were found.
        if (ApiHelper.isCallingWalks(mContext, date)) {
            progressBar.setVisibility(View.VISIBLE);
            walkListView.setVisibility(View.GONE);
            noWalkText.setVisibility(View.GONE);
        } else {
            progressBar.setVisibility(View.GONE);
            if (walks != null && walks.size() > 0) {
                walkListView.setVisibility(View.VISIBLE);
                noWalkText.setVisibility(View.GONE);
                // Row views get the same tracker, so the progress views they report reach the
                // outer tracker.
                WalkAdapter walkAdapter = new WalkAdapter(mContext, walks, mViewTracker);
                walkListView.setAdapter(walkAdapter);
                walkListView.setOnItemClickListener(new AdapterView.OnItemClickListener() {
                    @Override
                    public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
                        Walk walk = (Walk) parent.getItemAtPosition(position);
                        Intent intent = new Intent(mContext, WalkDetailActivity.class);
                        // Only the walk id is sent to the detail screen, under the key "walk_id".
                        intent.putExtra("walk_id", walk.walk_id);
                        mContext.startActivity(intent);
                    }
                });

            } else {
                walkListView.setVisibility(View.GONE);
                noWalkText.setVisibility(View.VISIBLE);
            }
        }
        Log.i(TAG, "instantiateItem() [position: " + position + "]");
        return view;
    }

    @Override
    public void destroyItem(ViewGroup container, int position, Object object) {
        // Removes the view that instantiateItem returned for this position.
        container.removeView((View) object);
        Log.i(TAG, "destroyItem() [position: " + position + "]");
    }

    @Override
    public void ReceivedProgressView(ProgressViews views) {
        // Forwards unchanged to the tracker passed to the constructor.
        mViewTracker.ReceivedProgressView(views);
    }
}
