/*
 * Supplies views for a menu list of plain strings. Entries listed in TITLES are drawn as bold,
 * disabled headings at the menu title size, and all other entries use the action bar title text
 * size. Entries in DOUBLE_SIZE_LIST also get a fixed row height of four times the action bar title
 * text size. Each entry's text is also set as the view's content description.
 */
package com.qualafen.petcheck.adapter;

import android.content.Context;
import android.graphics.Typeface;
import android.util.TypedValue;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AbsListView;
import android.widget.BaseAdapter;
import android.widget.TextView;

import com.qualafen.petcheck.R;
import com.qualafen.petcheck.util.Log;

import java.util.Arrays;
import java.util.List;

public class MenuAdapter extends BaseAdapter 
{
	private static final String TAG = MenuAdapter.class.getSimpleName();
	
	private static final List<String> TITLES = Arrays.asList("APPOINTMENTS", "SETTINGS");
	/**
	 * "SETTINGS" is in TITLES as well, so that heading is both bold and taller.
	 */
	private static final List<String> DOUBLE_SIZE_LIST = Arrays.asList("SETTINGS");
	private static final int mResource = R.layout.menu_list_item;
	
	private List<String> mMenuItems;
	
	private LayoutInflater mInflater;
	private Context mContext;
	
	public MenuAdapter(Context context, List<String> menuItems)
	{
		mMenuItems = menuItems;
		mContext = context;
		mInflater = LayoutInflater.from(context);
	}
	
	@Override
	public int getCount() 
	{
		return mMenuItems.size();
	}

	@Override
	public Object getItem(int position) 
	{
		return mMenuItems.get(position);
	}

	@Override
	public long getItemId(int position) 
	{
		return position;
	}

	@Override
	public View getView(int position, View convertView, ViewGroup parent) 
	{
		String text = mMenuItems.get(position);
		
		// A new view is inflated on each call; convertView is not reused.
		View view = mInflater.inflate(R.layout.menu_list_item, null);
		
		TextView title = (TextView) view.findViewById(R.id.menu_item);
		
		if (TITLES.contains(text))
		{
			title.setTypeface(null, Typeface.BOLD);
			float textSize = mContext.getResources().getDimension(R.dimen.menu_title_size);
			title.setTextSize(TypedValue.COMPLEX_UNIT_PX, textSize);
			view.setEnabled(false);
			view.setOnClickListener(null);
		}
		else
		{
			float textSize = mContext.getResources().getDimension(R.dimen.abs__action_bar_title_text_size);
			title.setTextSize(TypedValue.COMPLEX_UNIT_PX, textSize);
		}
		
		if (DOUBLE_SIZE_LIST.contains(text))
		{
			int titleTextSize = (int) mContext.getResources().getDimension(R.dimen.abs__action_bar_title_text_size);
			// The height is derived from the text size. For example, a 20 px title size gives an
			// 80 px row.
			int height = titleTextSize * 4;
			
			Log.d(TAG, "height: " + height);
			AbsListView.LayoutParams params = new AbsListView.LayoutParams(AbsListView.LayoutParams.MATCH_PARENT, height);
			view.setLayoutParams(params);
			
		}
		
		title.setText(text);
		view.setContentDescription(text);
		
		return view;
	}
	
	

}
