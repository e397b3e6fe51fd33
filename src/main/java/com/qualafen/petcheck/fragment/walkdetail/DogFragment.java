/*
 * Lists the pets for a walk in a ListView through DogListAdapter. setParams supplies the walk and
 * pet ids before the view is created. onCreateView restores the walk id from saved state when
 * there is one and loads the walk and pet from the database. setUpInfo then builds the adapter
 * from the walk and the pets the database returns for it.
 */
package com.qualafen.petcheck.fragment.walkdetail;

import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ListView;

import com.actionbarsherlock.app.SherlockFragment;
import com.qualafen.petcheck.R;
import com.qualafen.petcheck.adapter.DogListAdapter;
import com.qualafen.petcheck.db.DatabaseWrapper;
import com.qualafen.petcheck.model.Pet;
import com.qualafen.petcheck.model.Walk;

public class DogFragment extends SherlockFragment {

    private ListView mDogListView;
    private Integer mWalkId;
    private int mPetId;
    private Walk mWalk;
    private Pet mPet;
    private DatabaseWrapper dbWrapper;
    private View mView;
    private DogListAdapter mDogListAdapter;

    @Override
    public void onSaveInstanceState(Bundle savedInstanceState) {
        savedInstanceState.putInt("walk_id", mWalkId);
        super.onSaveInstanceState(savedInstanceState);
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container,
                             Bundle savedInstanceState) {

        mView = inflater.inflate(R.layout.fragment_dog, null);

        if (savedInstanceState != null) {
            mWalkId = savedInstanceState.getInt("walk_id", -1);
        }

        dbWrapper = DatabaseWrapper.getInstance(getActivity());
        mWalk = dbWrapper.getWalk(mWalkId);
        mPet = dbWrapper.getPet(mPetId);

        mDogListView = (ListView) mView.findViewById(R.id.dog_list);

        setUpInfo();

        return mView;
    }

    /**
     * Must be called before the view is first created, since onCreateView reads both ids when
     * there is no saved state.
     */
    public void setParams(Integer walkId, Integer petId) {
        mWalkId = walkId;
        mPetId = petId;
    }

    private void setUpInfo() {
        // A new adapter is made on each view creation, given both the walk and its pets as read
        // from the database.
        mDogListAdapter = new DogListAdapter(getActivity(), mWalk, dbWrapper.getPetsForWalk(mWalk));
        mDogListView.setAdapter(mDogListAdapter);

    }
}
