package com.qualafen.petcheck.adapter;

import android.content.Context;
import android.support.v4.app.Fragment;
import android.support.v4.app.FragmentManager;
import android.support.v4.app.FragmentPagerAdapter;

import com.actionbarsherlock.app.SherlockFragment;
import com.crashlytics.android.Crashlytics;
import com.qualafen.petcheck.db.DatabaseWrapper;
import com.qualafen.petcheck.fragment.walkdetail.CustomerFragment;
import com.qualafen.petcheck.fragment.walkdetail.DogFragment;
import com.qualafen.petcheck.model.Pet;
import com.qualafen.petcheck.model.Walk;

import java.util.ArrayList;
import java.util.List;

// Swipe View Pager 
public class WalkDetailPagerAdapter extends FragmentPagerAdapter 
{
	private static final String TAG = WalkDetailPagerAdapter.class.getSimpleName();
	
	private List<Pet> mPets = new ArrayList<Pet>();

	private Integer mWalkId;
	private Walk mWalk;
	
	private DatabaseWrapper dbWrapper;

	public WalkDetailPagerAdapter(FragmentManager fm, Integer walkId, Context context) 
	{
		super(fm);
		mWalkId = walkId;
		
		dbWrapper = DatabaseWrapper.getInstance(context);
		// Pets are loaded once here, so pets added to the walk later are not picked up by this
		// adapter.
		mPets = dbWrapper.getPetsForWalk(dbWrapper.getWalk(walkId));
		mWalk = dbWrapper.getWalk(mWalkId);
		// Tags crash reports with the walk id. A null walkId throws when it is unboxed.
		Crashlytics.setInt("walk_id", mWalkId);
	}

	// * On each view pager fragment, set the walk data bundles
	@Override
	public Fragment getItem(int position) 
	{
		SherlockFragment fragment;
		if(position == 0)
		{ 
			CustomerFragment fragCust = new CustomerFragment();
			fragCust.setWalkId(mWalkId);
			fragment = fragCust;		
		}
		else
		{
			DogFragment fragDog = new DogFragment();
			// The dog page lists every pet of the walk; a walk with no pets gets an empty list.
			fragDog.setParams(mWalkId, mPets.isEmpty() ? -1 : mPets.get(position-1).id);
			fragment = fragDog;
		}
		return fragment;
	}

	@Override
	public int getCount() 
	{
		// Fixed at two pages: the customer page and the dog page.
		return 2;
	}
}
