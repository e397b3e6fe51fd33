/*
 * Lists walks in a ListView, sorted once by Walk's natural order in the constructor. getView
 * reuses row views through a ViewHolder kept in the view's tag and passes the filling to
 * WalkItemUtils.getPopulatedViewHolder. Any non-null ProgressViews returned are handed to the
 * ProgressViewTracker given to the constructor. replaceAll swaps the data and notifies the list.
 */
package com.qualafen.petcheck.adapter;

import android.content.Context;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;

import com.qualafen.petcheck.R;
import com.qualafen.petcheck.model.Walk;
import com.qualafen.petcheck.util.ProgressViewTracker;
import com.qualafen.petcheck.util.ProgressViews;
import com.qualafen.petcheck.util.ViewHolder;
import com.qualafen.petcheck.util.WalkItemUtils;

import java.util.ArrayList;
import java.util.Collections;
import java.util.List;

// WalkAdapter class *** defines View for each row of a ListView of walks ***
public class WalkAdapter extends BaseAdapter
{
	private static final String TAG = WalkAdapter.class.getSimpleName();
	
	private static final int mResource = R.layout.walk_list_item;
	
	private LayoutInflater mInflater;
	private List<Walk> mWalkData;
	public List<ProgressViews> mProgressViews = new ArrayList<ProgressViews>();
	private ProgressViewTracker mViewTracker;
	private Context mContext;
	
	// * WalkAdapter constructor
	public WalkAdapter(Context c, List<Walk> walkData, 
						ProgressViewTracker pv) 
	{
		// Copies the caller's list before sorting, so the caller's own order is left untouched.
		mWalkData = new ArrayList<Walk>(walkData);
		Collections.sort(mWalkData);
		mViewTracker = pv;
		mContext = c;
		mInflater = LayoutInflater.from(mContext);

	}

	@Override
	public int getCount() 
	{
		return mWalkData.size();
	}

	@Override
	public Object getItem(int position)
	{
		return this.mWalkData.get(position);
	}

	@Override
	public long getItemId(int position) 
	{
		return position;
	}
	
	// * WalkAdapter getView (populates Layout with Walk Data)
	@Override
	public View getView(int position, View convertView, ViewGroup parent) 
	{
		ViewHolder holder;
		
		// Inflates only when the list has no recycled row. A recycled row already carries its
		// ViewHolder in its tag.
		if (convertView == null) 
		{
			convertView = mInflater.inflate(mResource, null);
			holder = new ViewHolder(convertView);
			convertView.setTag(holder);
		}
		else
		{
			holder = (ViewHolder) convertView.getTag();
		}
		
		Walk walk = (Walk) getItem(position);
		ProgressViews pv = WalkItemUtils.getPopulatedViewHolder(mContext, holder, walk, true);
		
		// The tracker is told each time a row is bound, so a recycled or redrawn row can be
		// reported more than once.
		if (pv != null)
			mViewTracker.ReceivedProgressView(pv);
		
		return convertView;
	}
	
	public void replaceAll(List<Walk> data)
	{
		// Clear and replace
		mWalkData.clear();
		// Unlike the constructor, this does not sort the new data, so rows appear in the order
		// given.
		mWalkData.addAll(data);
		
		// Notify data has been refreshed
		this.notifyDataSetChanged();
	}

}
