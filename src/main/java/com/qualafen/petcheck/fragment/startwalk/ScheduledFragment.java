/*
 * Shows a scheduled walk's details in the shared walk-item layout and starts the walk through the
 * host activity when the button is tapped. onCreateView takes the walk and two flags from the
 * arguments on first creation, or from saved state after recreation. onSaveInstanceState stores
 * them under the same keys. When the walk belongs to another walker, or isn't scheduled, the
 * button asks for confirmation and a filler text is shown. If both flags are set, the
 * different-walker case wins. Walks started here are always started as online.
 */
package com.qualafen.petcheck.fragment.startwalk;

import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.TextView;

import com.actionbarsherlock.app.SherlockFragment;
import com.qualafen.petcheck.BaseActivity;
import com.qualafen.petcheck.ChooseWalkActivity;
import com.qualafen.petcheck.R;
import com.qualafen.petcheck.model.Walk;
import com.qualafen.petcheck.util.ProgressViews;
import com.qualafen.petcheck.util.ViewHolder;
import com.qualafen.petcheck.util.WalkItemUtils;

public class ScheduledFragment extends SherlockFragment {

    Button mStartButton;
    View mView;
    Walk mWalk;
    Boolean mDifferentWalker = false;
    Boolean mUnscheduled = false;
    ProgressViews mProgressViews;

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        mView = inflater.inflate(R.layout.fragment_scheduled, null);

        if (savedInstanceState == null) {
            mWalk = (Walk) getArguments().getSerializable("walk");
            mDifferentWalker = getArguments().getBoolean("different_walker", false);
            mUnscheduled = getArguments().getBoolean("unscheduled", false);
        } else {
            mWalk = (Walk)savedInstanceState.getSerializable("walk");
            mDifferentWalker = savedInstanceState.getBoolean("different_walker", false);
            mUnscheduled = savedInstanceState.getBoolean("unscheduled", false);
        }

        ViewHolder viewHolder = new ViewHolder(mView.findViewById(R.id.parent_view));
        // The helper gets the view holder and the walk, and the ProgressViews it returns is kept
        // in mProgressViews.
        mProgressViews = WalkItemUtils.getPopulatedViewHolder(
                getActivity(), viewHolder, mWalk, false);

        mStartButton = (Button)mView.findViewById(R.id.start_walk_button);
        mStartButton.setOnClickListener(startWalk);

        // In the different-walker case the filler text keeps its layout text. Only the unscheduled
        // case replaces it with the not-scheduled question.
        if (mDifferentWalker) {
            mStartButton.setText("Start Appointment Anyway?");
            mView.findViewById(R.id.filler_text).setVisibility(View.VISIBLE);
        }
        else if (mUnscheduled) {
            mStartButton.setText("Start Appointment Anyway?");
            TextView fillerText = (TextView) mView.findViewById(R.id.filler_text);
            fillerText.setVisibility(View.VISIBLE);
            fillerText.setText(R.string.not_scheduled_question);
        }

        return mView;
    }

    @Override
    public void onSaveInstanceState(Bundle outState) {
        outState.putSerializable("walk", mWalk);
        outState.putBoolean("different_walker", mDifferentWalker);
        outState.putBoolean("unscheduled", mUnscheduled);
        super.onSaveInstanceState(outState);
    }


    private View.OnClickListener startWalk = new View.OnClickListener() {

        @Override
        public void onClick(View v) {
            // A ChooseWalkActivity host is told to clean up first. The offline flag is always
            // false here, unlike the not-scheduled screen.
            if (getActivity() instanceof ChooseWalkActivity) {
                ((ChooseWalkActivity) getActivity()).startWalkCleanup(mWalk);
            }
            ((BaseActivity) getActivity()).startWalk(mWalk, false);
        }
    };
}
