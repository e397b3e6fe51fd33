/*
 * Feeds a three-page pager from one day's walks. The constructor calls splitWalks once to sort the
 * walks into three holders, so getItem only reads them. Page 0 lists the walks assigned to the
 * current walker, and page 1 lists the assigned walks of other walkers. Any other position shows a
 * ScheduledFragment for the unscheduled walk. A walk is matched to the current walker by comparing
 * both first and last name with those from Walker.getWalker.
 */
package com.qualafen.petcheck.adapter;

import android.content.Context;
import android.os.Bundle;
import android.support.v4.app.Fragment;
import android.support.v4.app.FragmentManager;
import android.support.v4.app.FragmentPagerAdapter;

import com.actionbarsherlock.app.SherlockFragment;
import com.qualafen.petcheck.db.DatabaseWrapper;
import com.qualafen.petcheck.fragment.choosewalk.ChooseWalkFragment;
import com.qualafen.petcheck.fragment.startwalk.ScheduledFragment;
import com.qualafen.petcheck.model.Walk;
import com.qualafen.petcheck.model.Walker;

import java.util.ArrayList;

public class ChooseWalkAdapter extends FragmentPagerAdapter 
{
	private static final String TAG = ChooseWalkAdapter.class.getSimpleName();
	
	private ArrayList<Walk> mScheduledWalks = new ArrayList<Walk>();
	private ArrayList<Walk> mCoveredWalks = new ArrayList<Walk>();
	/**
	 * Holds one walk only. If several walks are "unscheduled", the last one in the list is kept;
	 * if none are, it stays null.
	 */
	private Walk mUnscheduledWalk;
	
	private DatabaseWrapper dbWrapper;

	public ChooseWalkAdapter(FragmentManager fm, ArrayList<Walk> allDayWalks, Context context) 
	{
		super(fm);
		
		dbWrapper = DatabaseWrapper.getInstance(context);
		
		splitWalks(allDayWalks, context);
	}

	private void splitWalks(ArrayList<Walk> allDayWalks, Context context) 
	{
		Walker currentWalker = Walker.getWalker(context);
		
		// split the allDayWalks based on unscheduled vs assigned
		for(Walk walk : allDayWalks)
		{
			// Any status other than "unscheduled" counts as assigned, and such a walk then goes to
			// the scheduled or the covered list.
			if(walk.status.equals("unscheduled"))
			{
				mUnscheduledWalk = walk;
			}
			else
			{
				// and split assigned based on walker
				if(walk.walker_first_name.equals(currentWalker.walker_first_name) && walk.walker_last_name.equals(currentWalker.walker_last_name))
				{
					mScheduledWalks.add(walk);
				}
				else
				{
					// this is a covered walk
					mCoveredWalks.add(walk);
				}
			}
		}

	}

	@Override
	public Fragment getItem(int position) 
	{
		SherlockFragment fragment;
		if(position == 0)
		{ 
			ChooseWalkFragment walkFrag = new ChooseWalkFragment();
			walkFrag.setWalks(mScheduledWalks);
			fragment = walkFrag;		
		}
		else if(position == 1)
		{
			ChooseWalkFragment walkFrag = new ChooseWalkFragment(); 
			walkFrag.setWalks(mCoveredWalks);
			fragment = walkFrag;
			
		}
		else
		{
			// mUnscheduledWalk stays null when no walk in the day is "unscheduled", and that null is
			// passed on as the "walk" argument.
			ScheduledFragment frag = new ScheduledFragment();
			
			Bundle bundle = new Bundle();
			bundle.putSerializable("walk", mUnscheduledWalk);
			bundle.putBoolean("unscheduled", true);
			frag.setArguments(bundle);
			fragment = frag;
		}
		return fragment;
	}

	@Override
	public int getCount() 
	{
		// Fixed at three pages, matching the three branches in getItem. Position 2 and above all
		// fall to the unscheduled page.
		return 3;
	}
}
