/*
 * Shows the start screen for a walk that isn't on the schedule, or for an offline walk, and hands
 * the walk to the host activity when the start button is tapped. onCreateView reads the walk and
 * the offline flag from the fragment arguments on first creation, or from the saved state after
 * recreation. onSaveInstanceState writes both back under the same keys, so the two paths read the
 * same values. In offline mode the name, address, title and body texts are swapped for offline
 * wording and the walk's service name.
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
import com.qualafen.petcheck.model.Customer;
import com.qualafen.petcheck.model.Walk;

public class NotScheduledFragment extends SherlockFragment {

    View mView;
    Walk mWalk;
    Customer mCustomer;
    Button mStartButton;
    Boolean mIsOffline = false;

    /**
     * Bundle key for the offline flag, used both in the fragment arguments and in the saved state.
     */
    public static final String OFFLINE = "offline";

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        mView = inflater.inflate(R.layout.fragment_not_scheduled, null);

        if (savedInstanceState == null) {
            mWalk = (Walk) getArguments().getSerializable("walk");
            mIsOffline = getArguments().getBoolean(OFFLINE);
        } else {
            mWalk = (Walk) savedInstanceState.getSerializable("walk");
            mIsOffline = savedInstanceState.getBoolean(OFFLINE);
        }

        mStartButton = (Button) mView.findViewById(R.id.start_button);
        mStartButton.setOnClickListener(startWalk);

        TextView name = (TextView) mView.findViewById(R.id.name);
        // Offline walks show a fixed label instead of the customer's first name, and the service
        // name in place of the address.
        if (mIsOffline) {
            name.setText("Offline Walk");
        } else {
            name.setText(mWalk.customer_first_name);
        }
        TextView address = (TextView) mView.findViewById(R.id.address);
        if (mIsOffline) {
            address.setText(mWalk.service_name);
        } else {
            address.setText(mWalk.getFullAddress());
        }

        // Only offline mode replaces the title and body; otherwise they keep the text from the
        // layout.
        if (mIsOffline) {
            TextView title = (TextView) mView.findViewById(R.id.not_scheduled_title);
            title.setText(
                    getActivity().getText(R.string.offline_title));
            TextView body = (TextView) mView.findViewById(R.id.not_schedule_body);
            body.setText(
                    getActivity().getText(R.string.offline_body));
        }

        return mView;
    }

    @Override
    public void onSaveInstanceState(Bundle outState) {
        outState.putSerializable("walk", mWalk);
        outState.putBoolean(OFFLINE, mIsOffline);
        super.onSaveInstanceState(outState);
    }


    public void setCustomer(Customer customer) {
        mCustomer = customer;
    }

    private View.OnClickListener startWalk = new View.OnClickListener() {

        @Override
        public void onClick(View v) {

            // A ChooseWalkActivity host gets its cleanup call before the walk starts. Every host
            // must be a BaseActivity, or the cast below throws ClassCastException.
            if (getActivity() instanceof ChooseWalkActivity) {
                ((ChooseWalkActivity) getActivity()).startWalkCleanup(mWalk);
            }
            ((BaseActivity) getActivity()).startWalk(mWalk, mIsOffline);
        }
    };
}
