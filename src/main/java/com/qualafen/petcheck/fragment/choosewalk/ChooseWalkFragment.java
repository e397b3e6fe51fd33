/*
 * Lists walks for the user to pick one, then starts the chosen walk. The list comes from setWalks
 * before the view is created, or from the saved instance state after recreation; an empty list
 * hides the ListView and shows the no-walks text instead. Choosing a row stores the walk in the
 * local database and hands it to the hosting activity, which must be both a ChooseWalkActivity and
 * a BaseActivity.
 */
package com.qualafen.petcheck.fragment.choosewalk;

import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.ListView;
import android.widget.TextView;

import com.actionbarsherlock.app.SherlockFragment;
import com.qualafen.petcheck.BaseActivity;
import com.qualafen.petcheck.ChooseWalkActivity;
import com.qualafen.petcheck.R;
import com.qualafen.petcheck.adapter.WalkAdapter;
import com.qualafen.petcheck.db.DatabaseWrapper;
import com.qualafen.petcheck.model.Walk;
import com.qualafen.petcheck.util.ProgressViewTracker;
import com.qualafen.petcheck.util.ProgressViews;

import java.util.ArrayList;

public class ChooseWalkFragment extends SherlockFragment {
    private ListView mWalkListView;
    private TextView mNoWalkText;
    private WalkAdapter mWalkAdapter;
    private View mView;
    private DatabaseWrapper dbWrapper;

    private ArrayList<Walk> mWalks = new ArrayList<Walk>();
    public static final String WALK_LIST = "walk_list";

    @Override
    public void onSaveInstanceState(Bundle outState)
    {
        // The list is saved as a Serializable, so Walk objects must be serializable for the state
        // to be restored.
        outState.putSerializable(WALK_LIST, mWalks);
        super.onSaveInstanceState(outState);
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        mView = inflater.inflate(R.layout.fragment_choose_walk, null);

        if(savedInstanceState != null)
        {
            // A restored list replaces any list passed in through setWalks.
            mWalks = (ArrayList<Walk>)savedInstanceState.getSerializable(WALK_LIST);
        }

        dbWrapper = DatabaseWrapper.getInstance(getActivity());
        mWalkListView = (ListView) mView.findViewById(R.id.walk_list);
        mNoWalkText = (TextView) mView.findViewById(R.id.no_walks_text);

        if(mWalks.size() == 0)
        {
            mWalkListView.setVisibility(View.GONE);
            mNoWalkText.setVisibility(View.VISIBLE);
        }
        else
        {
            setUpInfo();
        }

        return mView;
    }

    /**
     * Must be called before onCreateView to affect the display, since the list is read only when
     * the view is built.
     */
    public void setWalks(final ArrayList<Walk> walks)
    {
        mWalks = walks;
    }

    private void setUpInfo()
    {
        // The adapter needs a tracker, but progress views are not refreshed on this screen, so a
        // no-op one is passed.
        final ProgressViewTracker listener = new ProgressViewTracker() {
            @Override
            public void ReceivedProgressView(final ProgressViews view) {
                //Progress views are not tracked in this list
            }
        };
        mWalkAdapter = new WalkAdapter(getActivity(), mWalks, listener);
        mWalkListView.setAdapter(mWalkAdapter);

        mWalkListView.setOnItemClickListener(new AdapterView.OnItemClickListener()
        {
            @Override
            public void onItemClick(AdapterView<?> parent, final View view, final int position, final long id)
            {
                final Walk walk = (Walk) parent.getItemAtPosition(position);

                // The walk is saved locally first, then the activity runs its cleanup and launches
                // the walk screen, in that order.
                dbWrapper.insertWalk(walk);
                ((ChooseWalkActivity)getActivity()).startWalkCleanup(walk);
                ((BaseActivity)getActivity()).launchStartWalk(walk);
            }
        });
    }
}
